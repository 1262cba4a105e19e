/*
 * Answers a POST with the current status of one printer, chosen either by a monitor id or by
 * printer name and host address. The reply is message, status and iconPath pairs joined by '&'.
 * doPost reads the parameters, gets the PrinterMonitor through the overridable getPrinterMonitor
 * and asks it for a PrinterStatus. getResult formats the status and write sends it. A missing
 * monitor or a null status ends the request with 500 and no body.
 */
package com.velralio.gamelan.print.printermonitor.webapi;

import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.PrinterMonitor;
import com.velralio.gamelan.print.printermonitor.PrinterStatus;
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
 * GetPrinterStatusApi
 */
public class GetPrinterStatusApi extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * doPost
     *
     * @param req  HttpServletRequest
     * @param resp HttpServletResponse
     * @throws ServletException ServletException
     * @throws IOException      IOException
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Logger.getLogger().info("doPost", "");

        // A non-null monitorId takes precedence, and printerName and hostAddress are then unused.
        String monitorId = req.getParameter("monitorId");
        String printerName = req.getParameter("printerName");
        String hostAddress = req.getParameter("hostAddress");

        PrinterMonitor printerMonitor = getPrinterMonitor();
        if (printerMonitor == null) {
            Logger.getLogger().error("doPost", "printerMonitor is null.");
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        PrinterStatus printerStatus;
        // Without a monitorId, a throwaway Printer is built from the name and address, either of
        // which may be null.
        if (monitorId == null) {
            Printer printer = new Printer();
            printer.setHostAddress(hostAddress);
            printer.setPrinterName(printerName);
            printerStatus = printerMonitor.getStatus(printer);
        } else {
            printerStatus = printerMonitor.getStatus(monitorId);
        }
        // Rejecting null here means getResult, which dereferences its argument, always receives a
        // status.
        if (printerStatus == null) {
            Logger.getLogger().error("doPost", "printerStatus is null.");
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("text/html; charset=UTF-8");
        try {
            write(resp.getOutputStream(), getResult(printerStatus));
        } catch (IOException e) {
            Logger.getLogger().error("doPost", e.getMessage());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * getResult
     *
     * @param printerStatus PrinterStatus
     * @return String
     */
    private String getResult(PrinterStatus printerStatus) {
        // Always emits the three keys in this fixed order, for example
        // "message=M&status=S&iconPath=P". A null field value is appended by StringBuilder as the
        // text "null".
        StringBuilder sb = new StringBuilder();
        // message
        sb.append("message");
        sb.append("=");
        sb.append(printerStatus.getMessage());
        sb.append("&");
        // status
        sb.append("status");
        sb.append("=");
        sb.append(printerStatus.getStatus());
        sb.append("&");
        // iconPath
        sb.append("iconPath");
        sb.append("=");
        sb.append(printerStatus.getIconPath());

        return sb.toString();
    }

    /**
     * write
     *
     * @param os    OutputStream
     * @param value String
     * @throws IOException IOException
     */
    private void write(OutputStream os, String value) throws IOException {
        // Closing the writer flushes the UTF-8 bytes and also closes the wrapped response stream.
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF8");
        osw.write(value);
        osw.close();
    }

    /**
     * @return The instance of PrinterMonitor.
     */
    protected PrinterMonitor getPrinterMonitor() {
        // Protected so that a subclass can supply a different PrinterMonitor. By default it is the
        // one Activator holds, which may be null.
        return Activator.getPrinterMonitor();
    }

}
