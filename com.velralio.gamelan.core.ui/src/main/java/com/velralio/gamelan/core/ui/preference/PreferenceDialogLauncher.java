package com.velralio.gamelan.core.ui.preference;

/**
 * Launcher for preference dialog.
 */
public interface PreferenceDialogLauncher {
    void launch();

    /**
     * Overload that also receives a page id; implementations decide how it is used.
     */
    void launch(String pageId);
}
