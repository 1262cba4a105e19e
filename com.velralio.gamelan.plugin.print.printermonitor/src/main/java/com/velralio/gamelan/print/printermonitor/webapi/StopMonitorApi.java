/*
 * Stops a running monitor on a POST. It requires monitorId (400 without it) and looks up the
 * PrinterMonitor from Activator (500 if absent). It then calls stop with the id. No body is
 * written.
 */
package com.velralio.gamelan.print.printermonitor.webapi;

import com.velralio.gamelan.print.printermonitor.PrinterMonitor;
import com.velralio.gamelan.print.printermonitor.internal.Activator;
import com.velralio.gamelan.print.printermonitor.internal.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * STOP_MONITOR_API
 */
public class StopMonitorApi extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * doPost
     *
     * @param req  HttpServletRequest
     * @param resp HttpServletResponse
     * @throws ServletException ServletException
     * @throws IOException      IOException
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        Logger.getLogger().info("doPost", "");

        String monitorId = req.getParameter("monitorId");
        // Checked before the monitor lookup, so a request without an id gets 400 even when no
        // monitor is available.
        if (monitorId == null) {
            Logger.getLogger().error("doPost", "monitorId is null.");
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        PrinterMonitor printerMonitor = Activator.getPrinterMonitor();
        if (printerMonitor == null) {
            Logger.getLogger().error("doPost", "printerMonitor is null.");
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // Nothing returned by stop is inspected, so 200 only means the call came back without
        // throwing.
        printerMonitor.stop(monitorId);
        resp.setStatus(HttpServletResponse.SC_OK);
    }

}
