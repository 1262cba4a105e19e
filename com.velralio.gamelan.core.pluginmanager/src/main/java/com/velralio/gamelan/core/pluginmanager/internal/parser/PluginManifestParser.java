package com.velralio.gamelan.core.pluginmanager.internal.parser;

import com.velralio.gamelan.core.pluginmanager.Plugin;
import com.velralio.gamelan.core.pluginmanager.implement.PluginEntryImpl;
import com.velralio.gamelan.core.pluginmanager.implement.PluginImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parse plugin manifest file. This class is sax parser.
 * 
 * 
 */
public class PluginManifestParser extends DefaultHandler {

    /**
     * One factory is shared by every instance; each constructor sets it to namespace-aware before
     * creating its own parser.
     */
    private final static SAXParserFactory parserFactory = SAXParserFactory.newInstance();

    /**
     * Per-instance parser; parse calls on one instance also share the handler state below, so one
     * instance handles one document at a time.
     */
    private SAXParser parser;

    // collected text of the current description, copyright or license element
    private StringBuffer characters = null;

    // import element detected
    private final boolean hasImport = false;

    /**
     * plugin object
     */
    private Plugin plugin;

    /**
     * keys of localized messages
     */
    private final List<String> messageKeys = new ArrayList<String>();

    /**
     * constructor.
     */
    public PluginManifestParser() {
        try {
            // With namespace awareness on, SAX passes the local name as elementName, so a prefixed
            // tag such as x:feature still matches the plain names checked in startElement.
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newSAXParser();
            // external entities and DTDs are not loaded
            XMLReader reader = parser.getXMLReader();
            // Turning these features off keeps the parser from fetching external entities or an
            // external DTD named by the manifest.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // Should never happen
        } catch (SAXException e) {
            // Should never happen
        }
    }

    /**
     * Parse plugin feature information from inputstream
     * 
     * @param manifestStream
     * @return Plugin object.
     * @throws SAXException
     * @throws IOException
     */
    public Plugin parse(final InputStream manifestStream) throws SAXException, IOException {
        // Cleared first so that a document without a valid feature element returns null rather
        // than the plugin of the previous call.
        plugin = null;
        parser.parse(new InputSource(manifestStream), this);
        return plugin;
    }

    /**
     * get characters
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        if (characters == null) {
            return;
        }
        characters.append(ch, start, length);
    }

    /**
     * start element
     */
    @Override
    public void startElement(final String namespaceURI, final String elementName,
            final String qualifiedName, final Attributes attributes) throws SAXException {

        // The feature element is checked before the null test because it is what creates the
        // plugin; until then every other element is ignored. Elements with other names, such as
        // requires, fall through every branch.
        if ("feature".equals(elementName)) {
            processFeature(attributes);
        } else if (plugin == null) {
            // no valid feature element
        } else if ("description".equals(elementName)) {
            processDescription(attributes);
        } else if ("copyright".equals(elementName)) {
            processCopyright(attributes);
        } else if ("license".equals(elementName)) {
            processLicense(attributes);
        }else if ("import".equals(elementName)) {
            processImport(attributes);
        } else if ("plugin".equals(elementName)) {
            processPlugin(attributes);
        } else if ("data".equals(elementName)) {
            processData(attributes);
        } else if ("executable".equals(elementName)) {
            processExecutable(attributes);
        }
    }

    /**
     * end element
     */
    @Override
    public void endElement(final String namespaceURI, final String elementName,
            final String qualifiedName) throws SAXException {

        if ("requires".equals(elementName)) {
        }

        // No text is stored while there is no plugin; the buffer is still cleared at the end.
        if (plugin == null) {
            // no valid feature element
        } else if ("description".equals(elementName)) {
            // Whitespace is trimmed before localizing, so the text "  %desc  " records the key
            // desc.
            plugin.setDescriptionText(localize(characters.toString().trim()));

        } else if ("copyright".equals(elementName)) {
            plugin.setCopyrightText(localize(characters.toString().trim()));

        } else if ("license".equals(elementName)) {
            plugin.setLicenseText(localize(characters.toString().trim()));
        }

        characters = null;
    }

    /**
     * feature process.
     * 
     * @param attributes
     *            attributes
     */
    protected void processFeature(final Attributes attributes) {
        String id = attributes.getValue("id");
        String version = attributes.getValue("version");

        // A missing or blank id or version leaves plugin as it was, which in a fresh parse is
        // null, so the rest of the document is then ignored.
        if (id == null || id.trim().isEmpty() || version == null || version.trim().isEmpty()) {
            return;
        }

        // A later valid feature element replaces the plugin built so far.
        plugin = new PluginImpl(id, version);

        // Label and provider may be %key references and are recorded as such; image and os are
        // stored verbatim.
        plugin.setLabel(localize(attributes.getValue("label")));
        plugin.setProvider(localize(attributes.getValue("provider-name")));
        plugin.setImage(attributes.getValue("image"));
        plugin.setOs(attributes.getValue("os"));

        // core plugin
        String core = attributes.getValue("core");
        if(core != null) {
            // Boolean.valueOf gives true only for "true" in any case, so core="yes" sets false; an
            // absent attribute leaves setCore uncalled.
            plugin.setCore(Boolean.valueOf(core));
        }
        // silent plugin
        String silent = attributes.getValue("silent");
        if(silent != null) {
            plugin.setSilent(Boolean.valueOf(silent));
        }

    }

    // Handle description
    /**
     * Description process.
     * 
     * @param attributes
     *            attributes
     */
    protected void processDescription(final Attributes attributes) {
        plugin.setDescriptionUrl(attributes.getValue("url"));

        // A fresh buffer starts text collection for this element; endElement reads and then clears
        // it.
        characters = new StringBuffer();
    }

    // Handle Copyright
    /**
     * Copyright process.
     * 
     * @param attributes
     *            attributes
     */
    protected void processCopyright(final Attributes attributes) {
        plugin.setCopyrightUrl(attributes.getValue("url"));

        this.characters = new StringBuffer();
    }

    // Handle License
    /**
     * license process.
     * 
     * @param attributes
     *            attributes
     */
    protected void processLicense(final Attributes attributes) {
        plugin.setLicenseUrl(attributes.getValue("url"));

        this.characters = new StringBuffer();
    }

    // Handle Imports
    /**
     * import process.
     * 
     * @param attributes
     *            attributes
     */
    protected void processImport(final Attributes attributes) {
        // bundle id
        String id = attributes.getValue("feature");

        // use bundle import
        boolean isBundle = false;
        // An import names either a feature or a plugin; a blank feature attribute falls back to
        // the plugin attribute and marks the entry as a bundle import.
        if (id == null || id.trim().isEmpty()) {
            id = attributes.getValue("plugin");
            if (id == null || id.trim().isEmpty()) {
            }
            isBundle = true;
        }

        String version = attributes.getValue("version");

        // The third constructor argument is true here and false for plugin, data and executable
        // entries.
        PluginEntryImpl entry = new PluginEntryImpl(id, version, true);
        // set bundle flag
        entry.setBeBundle(isBundle);
        entry.setMatch(attributes.getValue("match"));
        plugin.addRequired(entry);
    }

    // Handle included bundle
    /**
     * bundle process.
     * 
     * @param attributes
     *            attributes
     */
    protected void processPlugin(final Attributes attributes) {

        // bundle id
        String id = attributes.getValue("id");
        // bundle version
        String version = attributes.getValue("version");
        // bundle not found
        if (id == null || id.trim().isEmpty() || version == null || version.trim().isEmpty()) {
            // need to throw exception
        }

        PluginEntryImpl entry = new PluginEntryImpl(id, version, false);
        entry.setOs(attributes.getValue("os"));
        entry.setDownloadSize(attributes.getValue("download-size"));
        entry.setInstallSize(attributes.getValue("install-size"));

        // start set
        String start = attributes.getValue("start");
        // Only a case-insensitive "false" turns start off; an absent or any other value, such as
        // "no", gives true.
        if (start != null && Boolean.FALSE.toString().equalsIgnoreCase(start)) {
            entry.setStart(false);
        } else {
            entry.setStart(true);
        }

        String orderStr = attributes.getValue("order");
        int order = -1;
        if(orderStr != null) {
            try {
                // An unparsable order such as "abc" keeps -1, and that value is still set; only an
                // absent attribute leaves setOrder uncalled.
                order = Integer.parseInt(orderStr);
            } catch (NumberFormatException e) {
                // not handling.
            }
            entry.setOrder(order);
        }
        // Included plugins always get the match rule "perfect"; no match attribute is read for
        // them.
        entry.setMatch("perfect");
        plugin.addBundle(entry);
    }

    // Handle included data
    /**
     * data process.
     * 
     * @param attributes
     *            attributes
     */
    protected void processData(final Attributes attributes) {

        // bundle id
        String id = attributes.getValue("id");

        // Only a missing id is skipped; an empty one still produces an entry. Data entries carry
        // no version.
        if (id == null) {
            // need to throw exception
            return;
        }

        PluginEntryImpl entry = new PluginEntryImpl(id, null, false);
        entry.setOs(attributes.getValue("os"));
        entry.setDownloadSize(attributes.getValue("download-size"));
        entry.setInstallSize(attributes.getValue("install-size"));

        plugin.addData(entry);
    }

    // Handle included executable
    /**
     * executable process.
     * 
     * @param attributes
     *            attributes
     */
    protected void processExecutable(final Attributes attributes) {

        // bundle id
        String id = attributes.getValue("id");
        if (id == null) { // need to throw exception
            return;
        }

        PluginEntryImpl entry = new PluginEntryImpl(id, null, false);
        entry.setOs(attributes.getValue("os"));
        String time = attributes.getValue("time");
        // Time is "before" only for that exact, case-sensitive value; anything else, including
        // "Before" or an absent attribute, becomes "after".
        if (time != null && time.equals("before")) {
            entry.setTime(time);
        } else {
            entry.setTime("after");
        }
        String phase = attributes.getValue("phase");
        // Phase keeps "uninstall" or "update"; every other value, or none, becomes "install".
        if (phase == null || !(phase.equals("uninstall") || phase.equals("update"))) {
            entry.setPhase("install");
        } else {
            entry.setPhase(phase);
        }
        String orders = attributes.getValue("order");
        // Same order rule as processPlugin: -1 for unparsable text, unset when the attribute is
        // absent.
        int order = -1;
        if(orders != null) {
            try {
                order = Integer.parseInt(orders);
            } catch (NumberFormatException e) {
                // not handling.
            }
            entry.setOrder(order);
        }

        plugin.addExecutable(entry);
    }

    /**
     * get localized message keys
     * 
     * @return localized message keys
     */
    public List<String> getMessageKeys() {
        // Returns the field itself, not a copy; no method here clears it, so keys gather across
        // every document parsed by this instance.
        return messageKeys;
    }

    /**
     * record the message key of a string starting with "%".
     * 
     * @param str
     * @return the given string
     */
    private String localize(String str) {
        // A value "%title" records the key title and is returned unchanged, percent sign included;
        // null and plain text pass straight through.
        if (str != null && str.startsWith("%")) {
            String key = str.substring("%".length());
            messageKeys.add(key);
        }
        return str;
    }
}
