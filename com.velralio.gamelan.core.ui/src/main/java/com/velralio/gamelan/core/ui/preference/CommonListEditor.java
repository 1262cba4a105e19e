package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Messages;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * <p>
 * Field editor that edits a comma-separated list of items chosen from a combo box.
 * </p>
 */
public class CommonListEditor extends FieldEditor implements CommonFieldEditor {
	/**
	 * ControlDecoration.
	 */
	protected CommonControlDecoration controlDecoration;

	/**
	 * ControlDecoration of a combo box.
	 */
	protected CommonControlDecoration controlDecorationCombo;

	/**
	 * Export Setting combo.
	 */
	protected Combo exportCombo;
	
	/**
	 * Description an item to be added.
	 */
	protected Label description;

	/**
	 * Display name.
	 */
	protected String labelText;

	/**
	 * List.
	 */
	protected List itemList;

	/**
	 * Combo box.
	 */
	protected Combo itemCombo;
	/**
	 * "Add" button.
	 */
	protected Button addButton;

	/**
	 * "Up" button.
	 */
	protected Button upButton;

	/**
	 * "Down" button.
	 */
	protected Button downButton;

	/**
	 * "Delete" button.
	 */
	protected Button deleteButton;

	/**
	 * Is valid or not.
	 */
	protected boolean isValid = true;

	/**
	 * Error message.
	 */
	protected String message = null;

	/**
	 * Current value (comma-separated).
	 */
	private String currentValue;

	/**
	 * Whether Empty is allowed or not.
	 */
	private boolean emptyAllowed = true;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            Field name.
	 * @param labelText
	 *            Display name.
	 * @param parent
	 *            composite
	 */
	public CommonListEditor(String name, String labelText, Composite parent) {
		super();
		// Stored before createControl, because getLabel reads it while the controls are built.
		this.labelText = labelText;
		init(name, labelText);
		createControl(parent);
	}

	/**
	 * Intentionally empty. needAdjustLayout returns false for this editor.
	 */
	@Override
	public void adjustLayout(int padding) {
		/*
		 * Nondevelop.
		 */
	}

	/**
	 * Sets the Composite's state to the inputed value.
	 * 
	 * @param enabled
	 *            the state to set. (true or false)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Valid only after doFillIntoGrid has created every control.
		description.setEnabled(enabled);
		itemList.setEnabled(enabled);
		itemCombo.setEnabled(enabled);
		addButton.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
	}

	/**
	 * Nondevelop.
	 * 
	 * @see org.eclipse.jface.preference.FieldEditor#adjustForNumColumns(int)
	 */
	@Override
	protected void adjustForNumColumns(int numColumns) {
		// Nothing to do
	}

	/**
	 * Fill layout.
	 * 
	 * @param composite
	 *            composite.
	 * @param numColumns
	 *            the number of window columns.
	 */
	@Override
	protected void doFillIntoGrid(Composite composite, int numColumns) {
		// Export Setting
		if (Activator.ADMIN_MODE) {
			// The export combo takes the first column of the first row. The label spans the
			// remaining two.
			exportCombo = PreferenceUtils.getExportCombo(composite);
		}

		// Label
		description = getLabel(composite);

		// Blank
		if (Activator.ADMIN_MODE) {
			// In ADMIN_MODE this empty container fills the export column, so the list stays under
			// the label.
			getContainer(composite);
		}

		// List
		itemList = getList(composite);

		// Buttons 
		Composite buttonArea = getContainer(composite);
		// The three buttons are stacked in one column beside the list.
		upButton = getUpButton(buttonArea);
		downButton = getDownButton(buttonArea);
		deleteButton = getDeleteButton(buttonArea);

		// Blank
		if (Activator.ADMIN_MODE) {
			getContainer(composite);
		}
		
		// Combo
		itemCombo = getCombo(composite);

		// "Add" button
		addButton = getAddButton(getContainer(composite));

	}

	/**
	 * Gets abnormality information.
	 */
	protected void refreshValidState() {
		// Validity is never computed here. It reflects the flag and message supplied through
		// setValid and setErrorMessage.
		if (isValid()) {
			clearErrorMessage();
		} else {
			showErrorMessage(message);
		}
	}

	/**
	 * Gets whether is ready to apply the button or not.
	 * 
	 * @return true: applicable.
	 */
	@Override
	public boolean isValid() {
		return isValid;
	}

	/**
	 * Sets whether is ready to apply the button or not.
	 * 
	 * @param isvalid
	 *            apply button status.
	 */
	public void setValid(boolean isvalid) {
		this.isValid = isvalid;
	}

	/**
	 * @param message
	 *            error message.
	 */
	public void setErrorMessage(String message) {
		// Only stores the message. It is shown the next time one of the controls gains focus while
		// the editor is invalid.
		this.message = message;
	}

	/**
	 * @return error message.
	 */
	public String getErrorMessage() {
		return message;
	}

	/**
	 * Loads value.
	 */
	@Override
	protected void doLoad() {
		// Does nothing before the list exists.
		if (itemList != null) {
			String value = getPreferenceStore().getString(getPreferenceName());
			String[] items = parseString(value);
			for (int i = 0; i < items.length; i++) {
				itemList.add(items[i]);
			}
			currentValue = value;
		}
	}

	/**
	 * Loads default value.
	 */
	@Override
	protected void doLoadDefault() {
		if (itemList != null) {
			// Cleared first so that the defaults replace the current items.
			itemList.removeAll();
			String value = getPreferenceStore().getDefaultString(
					getPreferenceName());
			String[] items = parseString(value);
			for (int i = 0; i < items.length; i++) {
				itemList.add(items[i]);
			}
			currentValue = value;
		}
	}

	/**
	 * Stores value.
	 */
	@Override
	protected void doStore() {
		// An empty list is stored as the empty string.
		String items = createList(itemList.getItems());
		if (items != null) {
			getPreferenceStore().setValue(getPreferenceName(), items);
		}
	}

	/**
	 * Splits a concatenated string at ','.
	 * 
	 * @param str
	 *            String to split.
	 * @return List of the split string.
	 */
	protected String[] parseString(String str) {
		// Null or "" gives no items. Items cannot contain commas. split drops trailing empty
		// parts, so "a,b," gives [a, b], but ",a" gives ["", a].
		if (str == null || str.isEmpty()) {
			return new String[0];
		}
		String splitMark = ",";
		return str.split(splitMark);
	}

	/**
	 * Concatenates strings in the string array with ','.
	 * 
	 * @param items
	 *            array to concatenates.
	 * @return Concatenated string.
	 */
	protected String createList(String[] items) {
		// For example, [a, b, c] becomes "a,b,c" and [] becomes "".
		String list = "";
		String delim = ",";
		for (int i = 0; i < items.length; i++) {
			list += items[i];
			if (i < items.length - 1) {
				list += delim;
			}
		}
		return list;
	}

	/**
	 * Returns the number of controls in the field editor's base class.
	 */
	@Override
	public int getNumberOfControls() {
		if (Activator.ADMIN_MODE) {
			// List and button column, plus the export column.
			return 3;
		} else {
			return 2;
		}
	}

	/**
	 * @return combo box.
	 */
	public Combo getCombo() {
		return itemCombo;
	}

	/**
	 * @return list.
	 */
	public List getList() {
		return itemList;
	}

	/**
	 *
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#getControlDecoration()
	 */
	@Override
	public CommonControlDecoration getControlDecoration() {
		return controlDecoration;
	}

	/**
	 * @return ControlDecoration of the combo box.
	 */
	public CommonControlDecoration getControlDecorationCombo() {
		return controlDecorationCombo;
	}

	/**
	 * @return empty allowed or not.
	 */
	public boolean isEmptyAllowed() {
		return emptyAllowed;
	}

	/**
	 * Sets the Empty allowed / unacceptable.
	 * 
	 * @param bAllowed
	 *            the Empty allowed / unacceptable
	 */
	public void setEmptyAllowed(boolean bAllowed) {
		this.emptyAllowed = bAllowed;
	}

	/**
	 * Updates the current value from the list and notifies listeners.
	 */
	private void fireValueChanged() {
		String oldValue = currentValue;
		// Recomputed from the list contents, so it always matches what is shown.
		currentValue = createList(itemList.getItems());
		setPresentsDefaultValue(false);
		fireValueChanged(VALUE, oldValue, currentValue);
	}

	/**
	 * Gets Label part of list.
	 * 
	 * @param parent
	 *            Composite.
	 * @return Label.
	 */
	private Label getLabel(Composite parent) {
		if (description == null) {
			description = new Label(parent, SWT.WRAP);
			description.setText(labelText);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// Spans the list column and the button column.
			gd.horizontalSpan = 2;
			gd.widthHint = 320;
			description.setLayoutData(gd);
		} else {
			checkParent(description, parent);
		}
		return description;
	}

	/**
	 * Gets list.
	 * 
	 * @param parent
	 *            Composite.
	 * @return list.
	 */
	private List getList(Composite parent) {
		if (itemList == null) {
			// Several items can be selected. Delete removes all of them, while Up and Down move
			// only the item at getSelectionIndex.
			itemList = new List(parent, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);

			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.widthHint = 200;
			gd.heightHint = 92;
			gd.horizontalIndent = 20;
			gd.horizontalSpan = 1;
			itemList.setLayoutData(gd);
			itemList.addFocusListener(getFocusListener());
			controlDecoration = PreferenceUtils.getControlDecoration(itemList,
					SWT.LEFT | SWT.TOP, parent);
		} else {
			checkParent(itemList, parent);
		}
		return itemList;
	}

	/**
	 * Gets "Up" button.
	 * 
	 * @param parent
	 *            Composite.
	 * @return 'Up" button.
	 */
	private Button getUpButton(Composite parent) {
		if (upButton == null) {
			upButton = getButton(parent, Messages.getString("up")); //$NON-NLS-1$
			upButton.addSelectionListener(new SelectionAdapter() {
				/**
				 * @param e
				 *            event.
				 */
				public void widgetSelected(SelectionEvent e) {
					int index = itemList.getSelectionIndex();
					// Nothing happens with no selection (-1) or with the top item selected.
					if (index != -1 && index != 0) {
						// A copy is inserted above, which pushes the original to index + 1, and
						// then the original is removed. For example, [a,b,c] with index 2 becomes
						// [a,c,b,c] and then [a,c,b], with index 1 selected.
						itemList.add(itemList.getItem(index), index - 1);
						itemList.remove(index + 1);
						itemList.select(index - 1);
						fireValueChanged();
					}
				}
			});
			upButton.addFocusListener(getFocusListener());
		}
		return upButton;
	}

	/**
	 * Gets "Down" button.
	 * 
	 * @param parent
	 *            Composite.
	 * @return "Down" button.
	 */
	private Button getDownButton(Composite parent) {
		if (downButton == null) {
			downButton = getButton(parent, Messages.getString("down")); //$NON-NLS-1$

			downButton.addSelectionListener(new SelectionAdapter() {
				/**
				 * @param e
				 *            event.
				 */
				public void widgetSelected(SelectionEvent e) {
					int index = itemList.getSelectionIndex();
					// Nothing happens with no selection or with the last item selected.
					if (index != -1 && index != itemList.getItemCount() - 1) {
						// The next item is copied in front, and its old copy at index + 2 is
						// removed. For example, [a,b,c] with index 0 becomes [b,a,b,c] and then
						// [b,a,c], with index 1 selected.
						itemList.add(itemList.getItem(index + 1), index);
						itemList.remove(index + 2);
						itemList.select(index + 1);
						fireValueChanged();
					}
				}
			});
			downButton.addFocusListener(getFocusListener());
		}
		return downButton;
	}

	/**
	 * Gets "Delete" button.
	 * 
	 * @param parent
	 *            Composite.
	 * @return "Delete" button.
	 */
	private Button getDeleteButton(Composite parent) {
		if (deleteButton == null) {
			deleteButton = getButton(parent, Messages.getString("delete")); //$NON-NLS-1$

			deleteButton.addSelectionListener(new SelectionAdapter() {
				/**
				 * @param e
				 *            event.
				 */
				public void widgetSelected(SelectionEvent e) {
					// Removes every selected item. Listeners are notified even when nothing was
					// selected.
					itemList.remove(itemList.getSelectionIndices());
					fireValueChanged();
				}
			});
			deleteButton.addFocusListener(getFocusListener());
		}
		return deleteButton;
	}

	/**
	 * Gets "Add" button.
	 * 
	 * @param parent
	 *            Composite.
	 * @return "Add" button.
	 */
	private Button getAddButton(Composite parent) {
		if (addButton == null) {
			addButton = getButton(parent, Messages.getString("add")); //$NON-NLS-1$
			addButton.addSelectionListener(new SelectionAdapter() {
				/**
				 * @param e
				 *            event.
				 */
				public void widgetSelected(SelectionEvent e) {
					int index = itemCombo.getSelectionIndex();
					// Combo index 0 is never added to the list. Items already in the list can be
					// added again.
					if (index != 0) {
						itemList.add(itemCombo.getItem(index));
						// Deselect combo box
						itemCombo.select(0);
						fireValueChanged();
					}
				}
			});
			addButton.addFocusListener(getFocusListener());
		}
		return addButton;
	}

	/**
	 * Gets container.
	 * 
	 * @param parent
	 *            Composite.
	 * @return container.
	 */
	private Composite getContainer(Composite parent) {
		// Creates a new composite on every call. Callers also use it as a blank filler cell.
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		// No vertical margin, so the buttons line up with the top of the list.
		layout.marginHeight = 0;
        container.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, true);
		container.setLayoutData(gd);
		return container;
	}

	/**
	 * Gets button.
	 * 
	 * @param parent
	 *            Composite.
	 * @param text
	 *            Button name.
	 * @return button.
	 */
	private Button getButton(Composite parent, String text) {
		final Button button = new Button(parent, SWT.NONE);
		button.setText(text);

		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, true);
		button.setLayoutData(gd);
		return button;
	}

	/**
	 * Gets combobox. When first called, builds combobox and returns it. Otherwise only returns combobox.
	 * 
	 * @param parent
	 *            the parent composite.
	 * @return combo.
	 */
	private Combo getCombo(Composite parent) {
		if (itemCombo == null) {
			itemCombo = new Combo(parent, SWT.READ_ONLY);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.widthHint = 200;
			gd.horizontalIndent = 20;
			gd.horizontalSpan = 1;
			itemCombo.setLayoutData(gd);
			itemCombo.addFocusListener(getFocusListener());
			controlDecorationCombo = PreferenceUtils.getControlDecoration(itemCombo,
					SWT.LEFT, parent);
		} else {
			checkParent(itemCombo, parent);
		}
		return itemCombo;
	}

	/**
	 * Obtains focus listener.
	 * 
	 * @return focus listener.
	 */
	private FocusListener getFocusListener() {
		// Each control gets its own listener. Losing focus clears the message, and gaining focus
		// shows it again if the editor is invalid.
		return new FocusListener() {
			/**
			 * Validation when focus is lost.
			 */
			@Override
			public void focusLost(FocusEvent event) {
				clearErrorMessage();
			}

			/**
			 * Validation when focus is received.
			 */
			@Override
			public void focusGained(FocusEvent event) {
				refreshValidState();
			}
		};
	}

	/**
	 *
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#getExportComboText()
	 */
	@Override
	public String getExportComboText() {
		return exportCombo.getText();
	}

	/**
	 *
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#setExportCombo(int)
	 */
	@Override
	public void setExportCombo(int index) {
		exportCombo.select(index);
	}

	/**
	 *
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#getValueString()
	 */
	@Override
	public String getValueString() {
		// Built from the live list, which may differ from the stored preference until doStore
		// runs.
		return createList(itemList.getItems());
	}

	/**
	 * 
	 * @see com.velralio.gamelan.core.ui.preference.CommonFieldEditor#setValue(java.lang.String)
	 */
	@Override
	public void setValue(String value) {
		if (itemList != null) {
			// Replaces the list contents without notifying listeners. currentValue keeps the raw
			// string as given.
			itemList.removeAll();
			String[] items = parseString(value);
			for (int i = 0; i < items.length; i++) {
				itemList.add(items[i]);
			}
			currentValue = value;
		}
	}

	@Override
	public void setForced(boolean forced) {
		// A forced setting disables every control, including the label.
		setEnabled(!forced);
	}

	@Override
	public boolean needAdjustLayout() {
		return false;
	}
}
