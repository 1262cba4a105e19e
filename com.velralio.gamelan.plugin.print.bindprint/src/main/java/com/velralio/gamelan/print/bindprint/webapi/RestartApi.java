/*
 * Handles a POST by logging the servlet path, answering 200 and then asking the application
 * accessor from the plugin Activator to restart.
 */
package com.velralio.gamelan.print.bindprint.webapi;

import com.velralio.gamelan.print.bindprint.Activator;
import com.velralio.gamelan.print.bindprint.AppAccessor;
import com.velralio.gamelan.print.bindprint.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 再起動 API
 */
public class RestartApi extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Logger.getLogger().info("doPost", request.getServletPath());
        // The status is set before the restart is attempted, so the caller gets 200 whether or not
        // the restart succeeds.
        response.setStatus(HttpServletResponse.SC_OK);

        // アプリケーション再起動
        AppAccessor appAccessor = getAppAccessor();
        try {
            appAccessor.restart();
        } catch (Exception e) {
            // A restart failure is only logged; nothing is rethrown and the status stays 200.
            Logger.getLogger().error("doPost", "", e);
        }
    }

    private AppAccessor getAppAccessor() {
        return Activator.getAppAccessor();
    }
}
