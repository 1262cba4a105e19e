/*
 * Shows a preference page whose field editors read and write a per-plugin user store layered over
 * install, default, distributed-default and forced stores, all fetched from the PreferenceService
 * in the constructor. initialize binds each editor to the user store. Forced values are copied
 * into that store and lock the editor. The other layers' values are registered as defaults, and
 * performOk persists each editor's store under the page id. A static map from export type to
 * plugin id to Properties is shared by every page: makeNewExportPreferences or importPreferences
 * must fill it before performExport, performImport or saveExportProperties touch it. Export writes
 * files under data/<plugin id>, hex-encrypting values whose names contain "password".
 */
package com.velralio.gamelan.core.ui.preference;

import com.velralio.gamelan.core.platform.PreferenceService;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.Logger;
import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.util.Help;
import com.velralio.gamelan.core.util.Cryptographer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractPreferencePage extends FieldEditorPreferencePage {

    /**
     * Extra pixels added to the widest measured label width when createContents widens labels.
     */
    private static final int MARGIN_RIGHT_LABEL = 10;

    /**
     * Keys of the outer exportProperties map; getExportFilePath maps EXPORT_DEFAULT to the default
     * file and any other type to the force file.
     */
    private static final String EXPORT_DEFAULT = "DEFAULT";
    private static final String EXPORT_FORCED = "FORCED";
    @SuppressWarnings("unused")
    private static final String EXPORT_NONE = "NONE";

    private static final String DEFAULT_PROPERTY_FILE_NAME = "default-preferences.properties";
    private static final String FORCE_PROPERTY_FILE_NAME = "force-preferences.properties";

    /**
     * Per-plugin stores fetched in the constructor; hasValue and setDefault treat a null store as
     * holding no keys.
     */
    private PreferenceStore installPreferenceStore = null;
    private PreferenceStore defaultPreferenceStore = null;
    private PreferenceStore distributedDefaultPreferenceStore = null;
    

    /**
     * initialize gives every editor this store; any key present in forcePreferenceStore overrides
     * it and disables the editor.
     */
    private PreferenceStore userPreferenceStore = null;
    private PreferenceStore forcePreferenceStore = null;

    private PreferenceService preferenceService = null;

    private final List<FieldEditor> fieldEditors = new ArrayList<>();

    /**
     * Static, so one copy is shared by all page instances; it stays null until
     * makeNewExportPreferences or importPreferences runs, and clearProperties sets it back to
     * null.
     */
    private static Map<String, Map<String , Properties>> exportProperties = null;

    /**
     * Reset at the start of performExport and set once any editor's combo selects default or
     * forced export; read through hasExportValue.
     */
    protected boolean doExport = false;

    /**
     * getTitle and getID are called here, before subclass field initializers run, so
     * implementations must not rely on subclass instance fields.
     */
    protected AbstractPreferencePage() {
        setTitle(getTitle());
        String pluginId = getID();
        preferenceService = Activator.getPreferenceService();
        installPreferenceStore = preferenceService.getPreferenceStore("INSTALL_PROPERTY", pluginId);
        defaultPreferenceStore = preferenceService.getPreferenceStore("DEFAULT_PROPERTY", pluginId);
        distributedDefaultPreferenceStore = preferenceService.getPreferenceStore("DISTRIBUTED_DEFAULT_PROPERTY",
                pluginId);
        userPreferenceStore = preferenceService.getPreferenceStore("USER_PROPERTY", pluginId);
        forcePreferenceStore = preferenceService.getPreferenceStore("FORCE_PROPERTY", pluginId);
    }

    /**
     * Records each editor in insertion order so initialize, export, import and layout code can
     * walk the same list.
     */
    @Override
    protected void addField(FieldEditor editor) {
        super.addField(editor);
        fieldEditors.add(editor);
    }

    /**
     * Two passes: the first measures the widest label among editors asking for adjustment, the
     * second applies one shared width to all of them.
     */
    @Override
    protected Control createContents(Composite parent) {

        Composite control = (Composite) super.createContents(parent);

        ((GridLayout) control.getLayout()).verticalSpacing = 0;

        // Widest label text, in pixels, among CommonFieldEditors whose needAdjustLayout returns
        // true.
        int widthMax = 0;

        for (FieldEditor editor : fieldEditors) {

            if (!(editor instanceof CommonFieldEditor)) {
                continue;
            }

            if (!((CommonFieldEditor) editor).needAdjustLayout()) {
                continue;
            }

            // A throwaway label supplies a GC with the parent's font for measuring; the GC and
            // label are disposed at once so no widgets leak into the page.
            final Label dummyLabel = new Label(parent, SWT.NONE);
            GC gc = new GC(dummyLabel);
            Point p = gc.textExtent(editor.getLabelText());
            gc.dispose();
            if (widthMax < p.x) {
                widthMax = p.x;
            }
            dummyLabel.dispose();
        }

        for (FieldEditor editor : fieldEditors) {

            if (!(editor instanceof CommonFieldEditor)) {
                continue;
            }

            if (!((CommonFieldEditor) editor).needAdjustLayout()) {
                continue;
            }

            CommonFieldEditor commonEditor = (CommonFieldEditor) editor;
            // Example: a widest label of 120 pixels above LABEL_WIDTH gives adjustLayout(130); if
            // the widest label fits within LABEL_WIDTH, every adjusted editor gets the fixed width
            // 85.
            if (widthMax > CommonFieldEditor.LABEL_WIDTH) {
                commonEditor.adjustLayout(widthMax + MARGIN_RIGHT_LABEL);
            }
            else {
                commonEditor.adjustLayout(85);
            }
        }

        return control;
    }

    @Override
    protected void initialize() {
        for (FieldEditor editor : fieldEditors) {
            editor.setPage(this);
            editor.setPropertyChangeListener(this);
            editor.setPreferenceStore(userPreferenceStore);
            // A forced value is written into the user store and also set as its default, so both
            // load and loadDefault show it, and the editor is disabled.
            if (hasValue(forcePreferenceStore, editor)) {
                userPreferenceStore.setValue(editor.getPreferenceName(),
                    forcePreferenceStore.getString(editor.getPreferenceName()));
                setDefault(forcePreferenceStore, userPreferenceStore, editor);
                if (editor instanceof CommonFieldEditor) {
                    ((CommonFieldEditor) editor).setForced(true);
                }
                editor.load();
            }
            else {

                // Each setDefault overwrites the previous default, so when several layers hold a
                // key the distributed default wins over install, which wins over default.
                setDefault(defaultPreferenceStore, userPreferenceStore, editor);
                setDefault(installPreferenceStore, userPreferenceStore, editor);
                setDefault(distributedDefaultPreferenceStore, userPreferenceStore, editor);
                if (!hasValue(userPreferenceStore, editor)) {
                    if (hasValue(installPreferenceStore, editor) || hasValue(defaultPreferenceStore, editor)
                            || hasValue(distributedDefaultPreferenceStore, editor)) {
                        editor.loadDefault();
                    }
                    else {
                        editor.load();
                    }

                }
                else {
                    editor.load();
                }
            }
        }

        // In admin mode, export data already loaded overrides the values just loaded and sets each
        // editor's export combo.
        if (Activator.ADMIN_MODE) {
            if (exportProperties != null) {
                performImport();
            }
        }

        // Runs after loading so editors with forced keys end up disabled.
        updatePartsStatus();
    }

    public abstract String getTitle();

    public abstract String getID();

    @Override
    public boolean performOk() {
        // super.performOk stores editor values into their stores first; each store is then
        // persisted under this page's id, and the cast needs it to be a JFace PreferenceStore, as
        // the one set in initialize is.
        boolean ok = super.performOk();

        for (FieldEditor editor : fieldEditors) {
            PreferenceStore store = (PreferenceStore) editor.getPreferenceStore();
            preferenceService.persistPreference(store, getID());
        }
        return ok;
    }

    public boolean performOkAfter() {
        return true;
    }

    @Override
    protected void performDefaults() {
        // Restoring defaults may touch forced editors, so disabling is applied again afterwards.
        super.performDefaults();
        updatePartsStatus();
    }

    /**
     * For each entry under <exportTempPath>/data, only the two property files and version.txt are
     * removed; other files and folders stay.
     */
    public static void resetExportPreferences(final String exportTempPath) {
        File dataDir = new File(exportTempPath, "data");
        if (dataDir.isDirectory()) {
            for (File file : dataDir.listFiles()) {
                deleteOldExportFiles(file.getAbsolutePath());
            }
        }
    }

    /**
     * Needs exportProperties to be non-null. For each CommonFieldEditor, the localized combo text
     * picks which export set the key goes into, and the key is removed from the other set.
     */
    public boolean performExport(final String exportPath, final String version) {
        doExport = false;
        String exportValue = null;
        FieldEditor editor = null;
        String pluginId = getID();

        for (Iterator<FieldEditor> fields = fieldEditors.iterator(); fields.hasNext();) {

            editor = fields.next();

            if (!(editor instanceof CommonFieldEditor)) {
                continue;
            }

            exportValue = ((CommonFieldEditor) editor).getExportComboText();

            // defaultProp is the set the value is written to and forceProp the opposite set,
            // whatever their names; the forced branch swaps them.
            Properties defaultProp = null;
            Properties forceProp = null;
            if (exportValue.equals(Messages.getString("PreferencePage.defaultValue"))) {
                defaultProp = getExportProperties(pluginId, EXPORT_DEFAULT);
                forceProp = getExportProperties(pluginId, EXPORT_FORCED);
            }
            else if (exportValue.equals(Messages.getString("PreferencePage.forceSet"))) {
                defaultProp = getExportProperties(pluginId, EXPORT_FORCED);
                forceProp = getExportProperties(pluginId, EXPORT_DEFAULT);
            }
            else {
                // Neither default nor forced was chosen, so the key is dropped from both sets and
                // nothing is written for it.
                defaultProp = getExportProperties(pluginId, EXPORT_FORCED);
                forceProp = getExportProperties(pluginId, EXPORT_DEFAULT);

                String preferenceName = editor.getPreferenceName();
                if (defaultProp.containsKey(preferenceName)) {
                    defaultProp.remove(preferenceName);
                }
                if (forceProp.containsKey(preferenceName)) {
                    forceProp.remove(preferenceName);
                }
                continue;
            }

            // Reached only for the default or forced choice, so hasExportValue reports that
            // something was marked.
            doExport = true;

            String preferenceName = editor.getPreferenceName();

            // The on-screen value is preferred, so an unsaved edit is exported; the store is read
            // only when the editor returns null.
            String value = null;
            if (editor instanceof CommonFieldEditor) {
                value = ((CommonFieldEditor) editor).getValueString();
            }
            
            if (value == null) {
                value = (editor.getPreferenceStore()).getString(preferenceName);
            }

            if (value != null) {
                // Removing the key from the opposite set keeps a preference from being exported as
                // both default and forced.
                if (forceProp.containsKey(preferenceName)) {
                    forceProp.remove(preferenceName);
                }
                // Password-named values are encrypted here; an encryption failure throws
                // IllegalStateException out of performExport.
                defaultProp.put(preferenceName, encryptPreference(preferenceName, value));
            }
        }
        return true;
    }

    /**
     * Needs exportProperties to be non-null. Each plugin's non-empty Properties is written to
     * exportPath/data/<id>/ with the file matching its type. It returns true only if at least one
     * file was written; the first IOException is logged and returns false, leaving the remaining
     * files unwritten.
     */
    public static boolean saveExportProperties(final String exportPath) {
        FileOutputStream fos = null;
        File f = null;
        boolean isHandled = false;
        String appID = null;

        final String[] doExports = { EXPORT_DEFAULT, EXPORT_FORCED };
        for (String export : doExports) {
            Map<String, Properties> exportProp = exportProperties.get(export);
            for (Iterator<String> pIds = exportProp.keySet().iterator(); pIds.hasNext();) {
                appID = pIds.next();
                Properties props = exportProp.get(appID);
                if ((props == null) || (props.isEmpty())) {
                    continue;
                }
                isHandled |= true;

                // getExportFilePath also creates the plugin folder when it does not exist yet.
                f = new File(getExportFilePath(appID, exportPath, export));
                try {
                    fos = new FileOutputStream(f);
                    props.store(fos, null);
                }
                catch (IOException e) {
                    Logger.getLogger().error("Unable save ExportPreference : " + export, e);
                    return false;
                }
                finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        }
                        catch (IOException e) {
                        }
                    }
                }
            }
        }
        return isHandled;
    }

    public boolean hasExportValue() {
        return doExport;
    }

    /**
     * Creates the map only when it is null, so data already imported or exported is kept across
     * pages.
     */
    public static void makeNewExportPreferences() {
        if (exportProperties == null) {
            Logger.getLogger().debug("makeNewExportPreferences()");
            exportProperties = new HashMap<>();
            exportProperties.put(EXPORT_DEFAULT, new HashMap<String, Properties>());
            exportProperties.put(EXPORT_FORCED, new HashMap<String, Properties>());
        }
    }

    public static void clearProperties() {
        exportProperties = null;
    }

    /**
     * Lazily creates and registers an empty Properties per plugin and type; empty ones are skipped
     * by saveExportProperties.
     */
    private Properties getExportProperties(final String pluginId, final String typeName) {

        Properties property;
        if ((property = exportProperties.get(typeName).get(pluginId)) == null) {
            property = new Properties();
            exportProperties.get(typeName).put(pluginId, property);
        }
        return property;
    }

    /**
     * Example: id "a", path "/tmp/x", type FORCED gives /tmp/x/data/a/force-preferences.properties
     * with the platform separator, and /tmp/x/data/a is created if missing.
     */
    private static String getExportFilePath(final String id, final String path, final String type) {

        String fileName;

        if (type.equals(EXPORT_DEFAULT)) {
            fileName = DEFAULT_PROPERTY_FILE_NAME;
        }
        else {
            fileName = FORCE_PROPERTY_FILE_NAME;
        }

        String pluginPath = new StringBuffer().append(path).append(File.separator).append("data").append(
                File.separator).append(id).toString();

        String filePath = pluginPath + File.separator + fileName;

        File file = new File(pluginPath);
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        return filePath;
    }

    private static void deleteOldExportFiles(final String exportPath) {
        String[] fileNames = {DEFAULT_PROPERTY_FILE_NAME,FORCE_PROPERTY_FILE_NAME,"version.txt"};
        
        for (String fileName:fileNames) {
        
            File file = new File(exportPath, fileName);
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Discards any earlier export data and rebuilds the map from importFolder, which must be an
     * existing directory since listFiles returns null otherwise. Each subfolder name is taken as a
     * plugin id. The result is true if any properties file was found, or a keystore file sits in
     * this plugin's own subfolder.
     */
    public static boolean importPreferences(File importFolder) {
        boolean isImported = false;
        String subFolderName = null;

        exportProperties = null;
        makeNewExportPreferences();

        for (File subFolder : importFolder.listFiles()) {
            if (subFolder.isDirectory()) {
                subFolderName = subFolder.getName();
                
                File defaultFile = new File(subFolder, DEFAULT_PROPERTY_FILE_NAME);
                File forceFile = new File(subFolder, FORCE_PROPERTY_FILE_NAME);
                if (defaultFile.isFile()) {
                    isImported = true;
                    setProperties(subFolderName, defaultFile, EXPORT_DEFAULT);
                }
                if (forceFile.isFile()) {
                    isImported = true;
                    setProperties(subFolderName, forceFile, EXPORT_FORCED);
                }
                if (subFolder.getName().equals(Activator.PLUGIN_ID)) {
                    if (new File(subFolder, "keystore").isFile()) {
                        isImported = true;
                    }
                }
            }
        }
        return isImported;
    }

    /**
     * A file that cannot be read is logged and leaves no entry, so that plugin simply has no
     * properties of this type.
     */
    private static void setProperties(String id, File propertiesFile, String type) {
        Logger.getLogger().debug("setProperties :(File) " + propertiesFile.getAbsolutePath());
        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(propertiesFile);
            prop.load(fis);
            exportProperties.get(type).put(id, prop);
            Logger.getLogger().debug("Prop Num: " + exportProperties.get(type).get(id).size());
        }
        catch (FileNotFoundException e) {
            Logger.getLogger().error("setProperties()", "properties file not found.", e);
        }
        catch (IOException e) {
            Logger.getLogger().error("setProperties()", "Unable load a properties file.", e);
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    public void performImport(final String importPath) {
        performImport();
    }

    protected void performImport() {
        // Needs exportProperties to be non-null; a missing entry for this page's id yields null,
        // which hasValue treats as no keys.
        Properties forcedProperties = exportProperties.get(EXPORT_FORCED).get(getID());
        Properties defaultProperties = exportProperties.get(EXPORT_DEFAULT).get(getID());

        for (FieldEditor editor : fieldEditors) {
            String value = null;

            if (editor instanceof CommonFieldEditor) {
                CommonFieldEditor commonEditor = (CommonFieldEditor) editor;
                // Every combo starts at none, so editors whose key is absent from both sets show
                // no export choice; their values are left unchanged.
                commonEditor.setExportCombo(CommonFieldEditor.EXPORT_COMBO_NONE);

                // A forced entry takes precedence over a default entry for the same key; a null
                // decrypted value leaves the editor and combo untouched.
                if (hasValue(forcedProperties, editor)) {
                    value = decryptPreference(editor.getPreferenceName(), 
                                              forcedProperties.getProperty(editor.getPreferenceName()));
                    if (value != null) {
                        commonEditor.setValue(value);
                        commonEditor.setExportCombo(CommonFieldEditor.EXPORT_COMBO_FORCE);
                    }
                }
                else if (hasValue(defaultProperties, editor)) {
                    value = decryptPreference(editor.getPreferenceName(), 
                                              defaultProperties.getProperty(editor.getPreferenceName()));
                    if (value != null) {
                        commonEditor.setValue(value);
                        commonEditor.setExportCombo(CommonFieldEditor.EXPORT_COMBO_DEFAULT);
                    }
                }
            }
        }
    }

    /**
     * Single-column grid container that stretches horizontally within the parent.
     */
    public Composite createContainer(final Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        container.setLayout(gridLayout);
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return container;
    }

    /**
     * Replaces the field editor parent's layout with a one-column GridLayout on every call, then
     * nests a titled group and an inner container; editors should be added to the returned
     * container.
     */
    public Composite createGroupContainer(final String text) {
        Composite fieldEditorParent = this.getFieldEditorParent();

        fieldEditorParent.setLayout(new GridLayout());

        Group group = new Group(fieldEditorParent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginBottom = 2;
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(text);

        Composite container = new Composite(group, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return container;
    }

    public Image getNodeImage() {
        return null;
    }

    /**
     * Any focus on the button clears the page's error message.
     */
    protected Button getButton(final Composite parent, final int style) {
        Button button = new Button(parent, style);
        button.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent event) {
                setErrorMessage(null);
            }
        });
        return button;
    }

    /**
     * Only disables editors with a forced key and never re-enables any, so enabling is left to the
     * editors themselves.
     */
    protected void updatePartsStatus() {
        for (Iterator<FieldEditor> itr = fieldEditors.iterator(); itr.hasNext();) {
            FieldEditor editor = itr.next();
            if (editor instanceof CommonFieldEditor) {
                CommonFieldEditor commonEditor = (CommonFieldEditor) editor;
                if (hasValue(forcePreferenceStore, editor)) {
                    commonEditor.setEnabled(false);
                }
            }
        }

        checkState();
    }

    /**
     * A null store counts as lacking the key; JFace's PreferenceStore.contains also reports keys
     * that only have a default.
     */
    private boolean hasValue(final PreferenceStore store, final FieldEditor editor) {
        if (store == null) {
            return false;
        }
        return store.contains(editor.getPreferenceName());
    }

    private boolean hasValue(final Properties targetProperties, final FieldEditor editor) {
        if (targetProperties == null) {
            return false;
        }
        return targetProperties.containsKey(editor.getPreferenceName());
    }

    /**
     * Copies the source's string value as the target's default, replacing any default set before;
     * a null store on either side does nothing.
     */
    private void setDefault(final PreferenceStore sourceStore, final PreferenceStore targetStore,
            final FieldEditor editor) {
        if ((sourceStore == null) || (targetStore == null)) {
            return;
        }

        if (hasValue(sourceStore, editor)) {
            targetStore.setDefault(editor.getPreferenceName(), sourceStore.getString(editor.getPreferenceName()));
        }
    }

    protected void showHelp(String helpId,boolean sync,String helpFileName) {
        Help.show(getShell(), helpId,sync,helpFileName);
    }

    public List<FieldEditor> getFieldEditors() {
        return fieldEditors;
    }
    
    /**
     * Only names containing "password" (case-sensitive) with non-empty values are turned into a
     * hex string; for example "db.password" is encrypted but "Password" is not. Failure is logged
     * and rethrown as IllegalStateException.
     */
    private String encryptPreference(String name, String raw) {
        String output = raw;
        if (name.contains("password")) {
            if ((raw != null) && !(raw.isEmpty())) { 
                Cryptographer cryptographer = new Cryptographer(null );
                try {
                    output = cryptographer.encryptToHexString(raw);
                } catch (Exception e) {
                    Logger.getLogger().error("encryptPreference", "Cryptographer#encryptToHexString failed.", e);
                    throw new IllegalStateException(e);
                }
            }
        }
        return output;
    }
    
    /**
     * Mirrors encryptPreference, but a failed decryption is only logged and the stored text is
     * returned unchanged.
     */
    private String decryptPreference(String name, String encrypted) {
        String output = encrypted;
        if (name.contains("password")) {
            if ((encrypted != null) && !(encrypted.isEmpty())) { 
                Cryptographer cryptographer = new Cryptographer(null );
                try {
                    output = cryptographer.decryptByHexString(encrypted);
                } catch (Exception e) {
                    Logger.getLogger().error("decryptPreference", "Cryptographer#decryptByHexString failed.", e);
                }
            }
        }
        return output;
    }
}
