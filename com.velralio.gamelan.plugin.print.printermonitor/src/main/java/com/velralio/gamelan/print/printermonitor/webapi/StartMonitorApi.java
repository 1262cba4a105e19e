/*
 * Starts monitoring one printer on a POST and replies with the new monitor's id as
 * "monitorId=<id>". doPost requires printerName and accepts a missing hostAddress after only
 * logging it. It also reads an optional interval, then hands a fresh Printer and the interval to
 * PrinterMonitor.start. The id sent back is the value the status, capability and stop requests
 * accept as monitorId.
 */
package com.velralio.gamelan.print.printermonitor.webapi;

import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.PrinterMonitor;
import com.velralio.gamelan.print.printermonitor.internal.Activator;
import com.velralio.gamelan.print.printermonitor.internal.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * START_MONITER_API
 */
public class StartMonitorApi extends HttpServlet {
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

        String hostAddress = req.getParameter("hostAddress");
        // A missing address is allowed and logged only at info level. The Printer then carries a
        // null host address.
        if (hostAddress == null) {
            Logger.getLogger().info("doPost", "hostAddress is null.");
        }

        String printerName = req.getParameter("printerName");
        // printerName is the only mandatory parameter, and without it the request gets 400.
        if (printerName == null) {
            Logger.getLogger().error("doPost", "printerName is null.");
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        PrinterMonitor printerMonitor = Activator.getPrinterMonitor();
        if (printerMonitor == null) {
            Logger.getLogger().error("doPost", "printerMonitor is null.");
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // Integer.parseInt throws NumberFormatException both for a missing parameter (null) and
        // for text such as "5s". In either case interval stays 0 and the start still proceeds.
        int interval = 0;
        try {
            interval = Integer.parseInt(req.getParameter("interval"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        Printer printer = new Printer();
        printer.setHostAddress(hostAddress);
        printer.setPrinterName(printerName);
        String monitorId = printerMonitor.start(printer, interval);
        // start signals failure with a null id, which is answered with 500.
        if (monitorId == null) {
            Logger.getLogger().error("doPost", "Failed to start.");
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("text/html; charset=UTF-8");
        try {
            write(resp.getOutputStream(), "monitorId" + "=" + monitorId);
        } catch (IOException e) {
            Logger.getLogger().error("doPost", e.getMessage());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        resp.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * write
     *
     * @param os    OutputStream
     * @param value String
     * @throws IOException IOException
     */
    private void write(OutputStream os, String value) throws IOException {
        // Closing the writer flushes the text and closes the response stream it wraps.
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF8");
        osw.write(value);
        osw.close();
    }

}
