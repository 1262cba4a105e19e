package com.velralio.gamelan.core.pluginmanager.internal;

/**
 * A URL with its note, as a plugin manifest gives it (copyright, description, license).
 */
public class URLData {

    /**
     * Both fields stay null until set, and the setters accept any value.
     */
    private String note;
    private String url;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
