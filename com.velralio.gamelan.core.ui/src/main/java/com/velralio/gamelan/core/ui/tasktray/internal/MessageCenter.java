/*
 * Shows a resizable, always-on-top popup that lists the messages held by an InformationManager. It
 * has a summary row (status icon, count text, clear-all button), a scrolling list with one row per
 * message, and a footer link to the message preferences. createDialogArea builds these three areas
 * and then calls update(). update() brings the tray icon's image and tooltip, the summary text and
 * icon, and the clear-all image in line with the manager. It runs again after every clear, removal
 * and refresh, so it needs the widgets to exist first. Rows are built in reverse order of
 * getObjects(), and the dialog closes itself whenever its shell loses activation.
 */
package com.velralio.gamelan.core.ui.tasktray.internal;

import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.internal.MessagePreferencePage;
import com.velralio.gamelan.core.ui.preference.internal.PreferenceDialogLauncherImpl;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionEvent;
import com.velralio.gamelan.core.ui.tasktray.MessageSelectionResult;
import com.velralio.gamelan.core.ui.tasktray.Status;
import com.velralio.gamelan.core.ui.tasktray.TrayIcon;
import com.velralio.gamelan.core.ui.util.ResourceManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MessageCenter extends Dialog {

    private static final String FUNCTION_NAME = "MessageCenter";

    /**
     * Lets the anonymous listeners below refer to the dialog, because inside them this refers to
     * the listener object.
     */
    private final MessageCenter thisDialog = this;

    /**
     * Tray icon whose image and tooltip update() rewrites to match the manager's count and status.
     */
    protected TrayIcon trayIcon;

    private Label closeAllButton = null;

    /**
     * Composite inside scrolledComposite that holds the message rows; the local variables named
     * container in createContents and createDialogArea shadow it.
     */
    private Composite container = null;

    private Composite detailArea = null;

    /**
     * Viewport for container; update() and its resize listener reset its minimum size from
     * container's computed size.
     */
    private ScrolledComposite scrolledComposite = null;

    /**
     * Count text in the summary row, rewritten by update().
     */
    private Label summeryLabel = null;

    private Label summeryIcon = null;

    /**
     * Where the shell opens; null leaves placement to Dialog's default, as getInitialLocation
     * shows.
     */
    private Point initialLocation = null;

    /**
     * Shared source of the messages: rows, counts and status all read from it, and the clear-all
     * button, close buttons and link clicks remove from it.
     */
    private InformationManager informationManager = null;

    /**
     * With DEFAULT_HEIGHT, sizes the detail area: its height hint is 300 - 50 - 50 = 200 pixels,
     * what remains after the summary and footer rows.
     */
    private static final int DEFAULT_WIDTH = 300;

    private static final int DEFAULT_HEIGHT = 300;

    private static final int SUMMERY_AREA_HEIGHT = 50;

    private static final int SUMMERY_AREA_MARGIN_LEFT = 12;

    private static final int SUMMERY_AREA_MARGIN_RIGHT = 6;

    /**
     * Width of the summary icon and clear-all cells; getSummeryLabelWidth counts it twice.
     */
    private static final int SUMMERY_ICON_WIDTH = 36;

    private static final int FOOTER_AREA_HEIGHT = 50;

    private static final int FOOTER_AREA_MARGIN_WIDTH = 5;

    /**
     * All four colors come from ResourceManager and this class does not dispose them.
     */
    private final Color backgroundColor = ResourceManager.getColor(new RGB(
            255, 255, 255));

    private final Color footerBackgroundColor = ResourceManager
            .getColor(new RGB(245, 245, 255));

    private final Color labelColor = ResourceManager.getColor(new RGB(0, 102,
            204));

    private final Color disabledLabelColor = ResourceManager.getColor(new RGB(
            120, 120, 120));

    /**
     * Only stores its collaborators and logs the use; no widgets exist until open() calls
     * createContents.
     */
    protected MessageCenter(Shell parentShell, Point initialLocation,
            TrayIcon trayIcon, InformationManager informationManager) {
        super(parentShell);
        this.initialLocation = initialLocation;

        this.trayIcon = trayIcon;

        this.informationManager = informationManager;

        // Replaces the inherited shell style rather than adding to it, so the shell is resizable
        // and on top but carries no modal flag.
        setShellStyle(SWT.RESIZE | SWT.ON_TOP);
        Logger.writeUsageLog(FUNCTION_NAME, "");
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Lets Dialog build its bar, which stays empty because createButtonsForButtonBar adds
        // nothing, and returns a separate empty composite.
        super.createButtonBar(parent);

        return new Composite(parent, SWT.NONE);
    }

    /**
     * Adds no OK or Cancel buttons.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        if (initialLocation != null) {
            return initialLocation;
        } else {
            return super.getInitialLocation(initialSize);
        }
    }

    @Override
    protected Control createContents(Composite parent) {
        // Builds the dialog area alone with no button bar, in a grid with zero margins and spacing
        // so the coloured areas reach the shell edges.
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout containerGL = new GridLayout();
        containerGL.marginHeight = 0;
        containerGL.marginWidth = 0;
        containerGL.verticalSpacing = 0;
        container.setLayout(containerGL);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Font and dialog units are set up before createDialogArea so child code that measures in
        // dialog units gets valid values; the result goes into the inherited dialogArea field.
        applyDialogFont(container);
        initializeDialogUnits(container);
        dialogArea = createDialogArea(container);

        // Closing on deactivation makes the dialog act as a popup: clicking outside it, or another
        // window taking focus, dismisses it.
        getShell().addShellListener(new ShellAdapter() {
            @Override
            public void shellDeactivated(ShellEvent e) {
                thisDialog.close();
            }
        });

        return container;
    }

    /**
     * Creates the summary, detail and footer areas of the dialog.
     *
     * @param parent
     *            the parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // The cast relies on Dialog's dialog area having a GridLayout; its margins are zeroed so
        // the summary, detail and footer areas span edge to edge.
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout containerGL = (GridLayout) container.getLayout();
        containerGL.marginWidth = 0;
        containerGL.marginHeight = 0;
        containerGL.verticalSpacing = 0;

        createSummeryArea(container);

        createDetailArea(container);

        createFooterArea(container);
        // update() reads summeryLabel, closeAllButton, container and scrolledComposite, so it can
        // only run after all three areas are built.
        update();

        return container;
    }

    private void createSummeryArea(Composite parent) {
        Composite summeryArea = new Composite(parent, SWT.NONE);
        // Three columns: summary icon, count label, clear-all button.
        GridLayout summeryAreaGL = new GridLayout(3, false);
        summeryAreaGL.marginLeft = SUMMERY_AREA_MARGIN_LEFT;
        summeryAreaGL.marginRight = SUMMERY_AREA_MARGIN_RIGHT;
        summeryAreaGL.marginHeight = 0;
        summeryAreaGL.verticalSpacing = 0;
        summeryAreaGL.horizontalSpacing = 6;
        summeryArea.setLayout(summeryAreaGL);
        GridData summeryAreaGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        summeryAreaGD.heightHint = SUMMERY_AREA_HEIGHT;
        summeryArea.setLayoutData(summeryAreaGD);
        summeryArea.setBackground(backgroundColor);

        summeryIcon = getSummeryIcon(summeryArea);
        summeryLabel = getSummeryLabel(summeryArea);
        closeAllButton = getCloseAllButton(summeryArea);
    }

    private Label getSummeryIcon(Composite parent) {
        Label icon = new Label(parent, SWT.NONE);
        // Starting image only; updateSummeryImage swaps it for one that matches the manager's
        // status.
        icon.setImage(ResourceManager.getImage("images/M_Info.png"));

        icon.setBackground(backgroundColor);
        GridData labelGrid = new GridData(SWT.CENTER, SWT.CENTER, false, true);
        labelGrid.widthHint = SUMMERY_ICON_WIDTH;
        labelGrid.minimumWidth = SUMMERY_ICON_WIDTH;
        icon.setLayoutData(labelGrid);

        return icon;
    }

    private Label getSummeryLabel(Composite parent) {
        // The label sits in its own filling composite so it can be centred within the middle
        // column.
        Composite labelArea = new Composite(parent, SWT.NONE);
        labelArea.setBackground(backgroundColor);
        labelArea.setLayout(new GridLayout(1, false));
        labelArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Label label = new Label(labelArea, SWT.CENTER);
        // Same text choice as update(); the count goes in as a string argument to the message
        // pattern.
        if (!informationManager.has()) {
            label.setText(Messages.getString("MessageCenter.noMessages"));
        } else {
            label.setText(Messages.getString("MessageCenter.messages",
                    Integer.toString(informationManager.getCount())));
        }

        label.setBackground(backgroundColor);
        label.setForeground(labelColor);
        GridData labelGrid = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        // A fixed minimum width from getSummeryLabelWidth stops the column from resizing when the
        // text switches between "no messages" and a count.
        labelGrid.minimumWidth = getSummeryLabelWidth(label);
        label.setLayoutData(labelGrid);

        return label;
    }

    /**
     * Takes the wider of the no-messages text and the count text with 100 as a sample count,
     * measured with a GC that is disposed before returning. If the footer link text would be wider
     * than the whole summary row, the label width is raised so the row fits the link.
     */
    private int getSummeryLabelWidth(Drawable parent) {
        GC gc = new GC(parent);
        Point pSize = gc.stringExtent(Messages
                .getString("MessageCenter.noMessages"));
        int noMessageSize = pSize.x;

        pSize = gc.stringExtent(Messages.getString("MessageCenter.messages",
                Integer.toString(100)));
        int messageSize = pSize.x;

        pSize = gc.stringExtent(Messages.getString("MessageCenter.configuration"));
        int linkSize = pSize.x;
        gc.dispose();

        int size = noMessageSize;
        if (messageSize > size) {
            size = messageSize;
        }

        // Widen the label when the footer link needs more room than the summary row offers
        if ((linkSize + 10) > (size + 2 * SUMMERY_ICON_WIDTH
                + SUMMERY_AREA_MARGIN_LEFT + SUMMERY_AREA_MARGIN_RIGHT)) {
            // Example: a 250 pixel link and a 100 pixel label give 260 > 100 + 72 + 12 + 6 = 190,
            // so the width becomes 260 - 72 - 18 = 170.
            size = linkSize + 10 - 2 * SUMMERY_ICON_WIDTH - 3 * 6;
        }
        return size;
    }

    /**
     * A Label acting as a button: its image follows hover and press, and shows the _d image
     * whenever the manager has no messages.
     */
    private Label getCloseAllButton(Composite parent) {
        final Label closeAllButton = new Label(parent, SWT.NONE);
        closeAllButton.setImage(ResourceManager
                .getImage("images/M_DelAll_n.png"));

        GridData iconGD = new GridData(SWT.CENTER, SWT.CENTER, false, true);
        iconGD.widthHint = SUMMERY_ICON_WIDTH;
        iconGD.minimumWidth = SUMMERY_ICON_WIDTH;
        closeAllButton.setLayoutData(iconGD);
        closeAllButton.setBackground(backgroundColor);

        closeAllButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // The image is chosen from the state before clearing; update() below sets it again
                // from the state after informationManager.clear().
                if (informationManager.has()) {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_n.png"));
                } else {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_d.png"));
                }

                // Order matters: the manager is emptied first so update() sees no messages,
                // clearMessage disposes the rows, and update() then refreshes counts, icons and
                // the empty placeholder.
                informationManager.clear();
                clearMessage();
                update();
            }

            @Override
            public void mouseDown(MouseEvent e) {
                // Shows the _s image on press only while there is something to clear.
                if (informationManager.has()) {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_s.png"));
                } else {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_d.png"));
                }
            }
        });

        closeAllButton.addMouseTrackListener(new MouseTrackListener() {

            @Override
            public void mouseHover(MouseEvent e) {
                if (informationManager.has()) {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_r.png"));
                } else {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_d.png"));
                }
            }

            @Override
            public void mouseExit(MouseEvent e) {
                if (informationManager.has()) {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_n.png"));
                } else {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_d.png"));
                }
            }

            @Override
            public void mouseEnter(MouseEvent e) {
                // mouseEnter and mouseHover set the same image, so whichever event comes first
                // shows the hover state.
                if (informationManager.has()) {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_r.png"));
                } else {
                    closeAllButton.setImage(ResourceManager
                            .getImage("images/M_DelAll_d.png"));
                }
            }
        });

        return closeAllButton;
    }

    private void createDetailArea(Composite parent) {
        // Fills the space between summary and footer; the 200 pixel height hint and 300 pixel
        // width hint set the dialog's initial size.
        detailArea = new Composite(parent, SWT.NONE);
        GridLayout detailAreaLG = new GridLayout(1, false);
        detailAreaLG.marginWidth = 0;
        detailAreaLG.marginHeight = 0;
        detailArea.setLayout(detailAreaLG);
        GridData labelGrid = new GridData(SWT.FILL, SWT.FILL, true, true);
        labelGrid.heightHint = DEFAULT_HEIGHT - SUMMERY_AREA_HEIGHT
                - FOOTER_AREA_HEIGHT;
        labelGrid.widthHint = DEFAULT_WIDTH;
        detailArea.setLayoutData(labelGrid);

        createScrolledComposite(detailArea);
    }

    /**
     * Label styled as a link; releasing the mouse on it opens the preference dialog at the message
     * preference page, named by that page class's name.
     */
    private Label getPreferenceLink(Composite parent) {
        final Label link = new Label(parent, SWT.NONE);
        link.setText(Messages.getString("MessageCenter.configuration"));
        GridData linkGD = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        link.setLayoutData(linkGD);
        link.setBackground(footerBackgroundColor);
        link.setForeground(labelColor);

        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                PreferenceDialogLauncherImpl.getInstance().launch(
                        MessagePreferencePage.class.getName());
            }
        });

        link.addMouseTrackListener(new MouseTrackListener() {
            @Override
            public void mouseHover(MouseEvent event) {
                // The cursor is set on the whole shell, not on the label, and goes back to the
                // arrow on exit.
                getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            }

            @Override
            public void mouseExit(MouseEvent event) {
                getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            }

            @Override
            public void mouseEnter(MouseEvent event) {
                getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            }
        });

        return link;
    }

    private void createFooterArea(Composite parent) {
        Composite footerArea = new Composite(parent, SWT.NONE);
        GridLayout footerAreaGL = new GridLayout(2, false);
        footerAreaGL.marginWidth = FOOTER_AREA_MARGIN_WIDTH;
        footerAreaGL.marginHeight = 0;
        footerAreaGL.verticalSpacing = 0;
        footerArea.setLayout(footerAreaGL);
        GridData footerAreaGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        footerAreaGD.heightHint = FOOTER_AREA_HEIGHT;
        footerArea.setLayoutData(footerAreaGD);
        footerArea.setBackground(footerBackgroundColor);
        // The returned link is not kept; its listeners carry all its behaviour.
        getPreferenceLink(footerArea);
    }

    private void createScrolledComposite(Composite parent) {
        // Scrolls vertically only; with both expand flags set, the content width follows the
        // viewport and minSize decides when vertical scrolling starts.
        this.scrolledComposite = new ScrolledComposite(parent, SWT.BORDER
                | SWT.V_SCROLL);
        GridLayout spGL = new GridLayout(1, false);
        spGL.marginLeft = 5;
        spGL.marginHeight = 0;
        this.scrolledComposite.setLayout(spGL);
        this.scrolledComposite.setExpandHorizontal(true);
        this.scrolledComposite.setExpandVertical(true);
        GridData spGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        this.scrolledComposite.setLayoutData(spGD);

        // container gets the same spGD and spGL objects passed to scrolledComposite above, so the
        // marginHeight of 7 set next lands on that shared layout object.
        this.container = new Composite(this.scrolledComposite, SWT.NONE);
        container.setLayoutData(spGD);
        spGL.marginHeight = 7;
        this.container.setLayout(spGL);
        container.setBackground(ResourceManager.getColor(new RGB(255, 255, 255)));

        // Rows are added from index getCount() - 1 down to 0, so the last element of getObjects()
        // appears first; getObjects() must hold at least getCount() entries.
        Information[] objects = informationManager.getObjects();
        for (int i = informationManager.getCount() - 1; i >= 0; i--) {
            createLine(container, objects[i]);
        }

        this.scrolledComposite.setContent(this.container);

        // On each resize the content height is recomputed for the new client width, because
        // wrapping labels grow taller as the width shrinks.
        this.scrolledComposite.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent controlevent) {
                Rectangle rect = scrolledComposite.getClientArea();
                Point size = container.computeSize(rect.width, SWT.DEFAULT);
                scrolledComposite.setMinSize(size);
            }
        });
    }

    /**
     * Builds one row: a status icon, a text column with the bold title above the message, and a
     * close button. The row composite is what clearMessage and the close button dispose.
     */
    private void createLine(final Composite parent,
            final Information information) {
        Composite childComposite = new Composite(parent, SWT.NONE);
        GridLayout childGL = new GridLayout(4, false);
        childGL.marginWidth = 0;
        childGL.marginHeight = 0;
        childGL.horizontalSpacing = 4;
        childGL.verticalSpacing = 2;

        childComposite.setLayout(childGL);
        GridData childGD = new GridData(GridData.FILL_HORIZONTAL);
        childComposite.setLayoutData(childGD);
        childComposite.setBackground(ResourceManager.getColor(new RGB(255, 255,
                255)));

        getStatusIcon(childComposite, information);

        // Title and message stack in a single column inside the row's second cell.
        Composite textArea = new Composite(childComposite, SWT.WRAP);
        textArea.setBackground(ResourceManager.getColor(new RGB(255, 255, 255)));
        GridLayout textGL = new GridLayout(1, false);
        textGL.marginHeight = 0;
        textGL.verticalSpacing = 0;
        textArea.setLayout(textGL);
        GridData textGD = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        textArea.setLayoutData(textGD);

        getLineTitle(textArea, information);

        getLineMessage(textArea, information);

        getCloseButton(childComposite, information);
    }

    /**
     * The message is link-coloured and clickable only when the Information has a selection
     * listener; otherwise it is grey and ignores clicks.
     */
    private Label getLineMessage(Composite parent,
            final Information information) {
        Label messageLabel = new Label(parent, SWT.WRAP);
        GridData labelGD = new GridData(SWT.LEFT, SWT.CENTER, true,
                true);
        messageLabel.setLayoutData(labelGD);
        messageLabel.setBackground(ResourceManager
                .getColor(new RGB(255, 255, 255)));
        String message = information.getMessage();
        messageLabel.setText(message);

        if (information.getMessageSelectionListener() != null) {
            messageLabel.setForeground(this.labelColor);
            messageLabel.addMouseListener(getMouseListenerForLink(information));
            messageLabel.addMouseTrackListener(getMouseTrackListenerForLink());
        } else {
            messageLabel.setForeground(this.disabledLabelColor);
        }

        return messageLabel;
    }

    /**
     * Builds the bold title label, which is link-coloured and clickable under the same listener
     * rule as the message.
     */
    private Label getLineTitle(Composite parent, final Information information) {
        Label titleLabel = new Label(parent, SWT.WRAP);
        GridData labelGD = new GridData(SWT.LEFT, SWT.CENTER, true,
                true);
        titleLabel.setLayoutData(labelGD);
        titleLabel.setBackground(ResourceManager
                .getColor(new RGB(255, 255, 255)));
        // getFontData returns copies, so setting BOLD on them leaves the label's current font
        // unchanged; a new Font is built from them.
        FontData[] newFontData = titleLabel.getFont().getFontData();
        Device dv = titleLabel.getFont().getDevice();

        for (FontData fontData : newFontData) {
            fontData.setStyle(SWT.BOLD);
        }

        Font boldFont = new Font(dv, newFontData);
        titleLabel.setFont(boldFont);
        // The Font made here belongs to the label, and disposing it with the label frees the
        // native resource when the row or the dialog is disposed.
        titleLabel.addDisposeListener(e -> boldFont.dispose());
        String title = information.getTitle();
        titleLabel.setText(title);

        if (information.getMessageSelectionListener() != null) {
            titleLabel.setForeground(this.labelColor);
            titleLabel.addMouseListener(getMouseListenerForLink(information));
            titleLabel.addMouseTrackListener(getMouseTrackListenerForLink());
        } else {
            titleLabel.setForeground(this.disabledLabelColor);
        }

        return titleLabel;
    }

    private Label getStatusIcon(Composite parent,
            final Information information) {
        Label statusIcon = new Label(parent, SWT.CENTER);

        // equals is called on the constant, so a null status does not throw and falls through to
        // the final else with its info image.
        if (Status.ERROR.equals(information.getStatus())) {
            statusIcon.setImage(ResourceManager.getImage("images/M_Err_s.png"));
        } else if (Status.INFO.equals(information.getStatus())) {
            statusIcon
                    .setImage(ResourceManager.getImage("images/M_Info_s.png"));
        } else if (Status.WARNING.equals(information.getStatus())) {
            statusIcon
                    .setImage(ResourceManager.getImage("images/M_Warn_s.png"));
        } else {
            statusIcon
                    .setImage(ResourceManager.getImage("images/M_Info_s.png"));
        }

        GridData iconGD = new GridData(SWT.CENTER, SWT.CENTER, false, true);
        iconGD.widthHint = 18;
        iconGD.minimumWidth = 18;
        statusIcon.setLayoutData(iconGD);
        statusIcon.setBackground(ResourceManager.getColor(new RGB(255, 255,
                255)));

        return statusIcon;
    }

    /**
     * On release the Information is removed from the manager, the whole row (parent) is disposed,
     * and update() refreshes counts, icons and scroll size. If it was the last message, update()
     * also adds the empty placeholder.
     */
    private Label getCloseButton(final Composite parent, final Information information) {
        final Label closeButton = new Label(parent, SWT.CENTER);
        closeButton.setImage(ResourceManager.getImage("images/M_sDels_n.png"));
        closeButton.setBackground(ResourceManager
                .getColor(new RGB(255, 255, 255)));
        GridData iconGD = new GridData(SWT.END,
                SWT.CENTER, true, true);
        iconGD.widthHint = 18;
        iconGD.minimumWidth = 18;
        closeButton.setLayoutData(iconGD);

        closeButton.addMouseTrackListener(new MouseTrackListener() {

            @Override
            public void mouseHover(MouseEvent e) {
                closeButton
                        .setImage(ResourceManager.getImage("images/M_sDels_r.png"));
            }

            @Override
            public void mouseExit(MouseEvent e) {
                closeButton
                        .setImage(ResourceManager.getImage("images/M_sDels_n.png"));
            }

            @Override
            public void mouseEnter(MouseEvent e) {
                closeButton
                        .setImage(ResourceManager.getImage("images/M_sDels_r.png"));
            }
        });

        closeButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                closeButton
                        .setImage(ResourceManager.getImage("images/M_sDels_n.png"));
                informationManager.remove(information);
                parent.dispose();
                update();
            }

            @Override
            public void mouseDown(MouseEvent e) {
                closeButton
                        .setImage(ResourceManager.getImage("images/M_sDels_s.png"));
            }
        });
        return closeButton;
    }

    private void clearMessage() {
        // Disposes every Composite child of container, which covers message rows and the empty
        // placeholder alike; children of other types stay.
        Control children[] = container.getChildren();

        for (Control child : children) {
            if (child instanceof Composite) {
                child.dispose();
            }
        }
    }

    /**
     * Rebuilds the list from the manager's current contents in the same reverse order as
     * createScrolledComposite, for callers whose manager changed while the dialog is open.
     */
    public void refresh() {
        clearMessage();
        Information[] objects = informationManager.getObjects();
        for (int i = informationManager.getCount() - 1; i >= 0; i--) {
            createLine(container, objects[i]);
        }
        update();
    }

    /**
     * Placeholder row shown in the list when the manager has no messages; update() adds it and
     * clearMessage removes it.
     */
    private void createEmptyMessage() {
        Composite noMessageComposite = new Composite(container, SWT.NONE);
        GridLayout noMessageGL = new GridLayout(1, false);
        noMessageGL.marginWidth = 0;
        noMessageGL.marginHeight = 4;
        noMessageGL.horizontalSpacing = 8;
        noMessageComposite.setLayout(noMessageGL);
        GridData noMessageGD = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        noMessageComposite.setLayoutData(noMessageGD);
        noMessageComposite.setBackground(backgroundColor);

        Label noMessageLabel = new Label(noMessageComposite, SWT.CENTER);
        noMessageLabel.setText(Messages.getString("MessageCenter.noMessages"));
        noMessageLabel.setBackground(backgroundColor);
        noMessageLabel.setForeground(labelColor);
    }

    private void updateSummeryImage(Status status) {
        // A null status, like any value other than ERROR or WARNING, shows the info image.
        if (status == null) {
            summeryIcon.setImage(ResourceManager.getImage("images/M_Info.png"));
        } else if (status == Status.ERROR) {
            summeryIcon.setImage(ResourceManager.getImage("images/M_Err.png"));
        } else if (status == Status.WARNING) {
            summeryIcon.setImage(ResourceManager.getImage("images/M_Warn.png"));
        } else if (status == Status.INFO) {
            summeryIcon.setImage(ResourceManager.getImage("images/M_Info.png"));
        } else {
            summeryIcon.setImage(ResourceManager.getImage("images/M_Info.png"));
        }
    }

    private void updateTrayIconImage(Status status) {
        // A null status, or any value not listed, shows the normal tray image. INFO has its own
        // image here, whereas the summary icon shows the same image for INFO and null.
        if (status == null) {
            trayIcon.setImage(ResourceManager.getImage("images/Tsk_Nomal.png"));
        } else if (status == Status.ERROR) {
            trayIcon.setImage(ResourceManager.getImage("images/Tsk_Err.png"));
        } else if (status == Status.WARNING) {
            trayIcon.setImage(ResourceManager.getImage("images/Tsk_Warn.png"));
        } else if (status == Status.INFO) {
            trayIcon.setImage(ResourceManager.getImage("images/Tsk_Info.png"));
        } else {
            trayIcon.setImage(ResourceManager.getImage("images/Tsk_Nomal.png"));
        }
    }

    /**
     * Brings everything that depends on the manager up to date, then lays out the list and resets
     * the scroll minimum size. It is public, and it runs after every clear, removal and refresh.
     */
    public void update() {

        if (!informationManager.has()) {
            // The tooltip puts the product name and the count text on two lines, joined by CR LF.
            trayIcon.setToolTipText(Messages.getString("productName")
                    + "\r\n" + Messages.getString("MessageCenter.noMessages"));
            summeryLabel.setText(Messages
                    .getString("MessageCenter.noMessages"));
            closeAllButton.setImage(ResourceManager
                    .getImage("images/M_DelAll_d.png"));
            createEmptyMessage();
        } else {
            trayIcon.setToolTipText(Messages.getString("productName")
                    + "\r\n"
                    + Messages.getString("MessageCenter.messages", Integer
                            .toString(informationManager.getCount())));
            summeryLabel.setText(Messages.getString("MessageCenter.messages",
                    Integer.toString(informationManager.getCount())));
            closeAllButton.setImage(ResourceManager
                    .getImage("images/M_DelAll_n.png"));
        }

        // The manager's status drives both icons; null selects their default images.
        Status status = informationManager.getStatus();
        updateTrayIconImage(status);

        updateSummeryImage(status);

        // layout() followed by setMinSize at the current client width keeps the scrollable height
        // in line with rows just added or disposed.
        container.layout();

        Rectangle rect = scrolledComposite.getClientArea();
        Point size = container.computeSize(rect.width, SWT.DEFAULT);
        scrolledComposite.setMinSize(size);
    }

    /**
     * Click handler for a message's title and message: it removes the Information from the manager
     * and updates the tray icon before the selection listener runs. The dialog closes unless the
     * listener returns a result with focus gained; a null result closes it too.
     */
    private MouseListener getMouseListenerForLink(final Information information) {
        return new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                informationManager.remove(information);
                trayIcon.update();

                if (information.getMessageSelectionListener() != null) {
                    MessageSelectionResult result = information
                            .getMessageSelectionListener().eventSelected(
                                    new MessageSelectionEvent());
                    if (result == null || !result.isFocusGained()) {
                        thisDialog.close();
                    }
                }
            }
        };
    }

    /**
     * Shows the hand cursor over link-styled labels and restores the arrow on exit; the title and
     * message labels share it.
     */
    private MouseTrackListener getMouseTrackListenerForLink() {
        return new MouseTrackListener() {
            @Override
            public void mouseHover(MouseEvent event) {
                getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            }

            @Override
            public void mouseExit(MouseEvent event) {
                getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            }

            @Override
            public void mouseEnter(MouseEvent event) {
                getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            }
        };
    }
}
