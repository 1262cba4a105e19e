/*
 * Answers a POST with the capability of one printer, found either by an existing monitor id or by
 * a printer name and host address. The reply body is key=value pairs joined by '&'. doPost reads
 * the parameters and fetches the shared PrinterMonitor from Activator, then asks it for a
 * PrinterCapability. getResult formats that capability and write sends it. When Activator has no
 * monitor, the reply is status 500 with no body.
 */
package com.velralio.gamelan.print.printermonitor.webapi;

import com.velralio.gamelan.print.printermonitor.Printer;
import com.velralio.gamelan.print.printermonitor.PrinterCapability;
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
 * GET_CAPABILITY_API
 */
public class GetPrinterCapabilityApi extends HttpServlet {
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

        // When monitorId is present it decides the lookup, and printerName and hostAddress are
        // then ignored.
        String monitorId = req.getParameter("monitorId");
        String printerName = req.getParameter("printerName");
        String hostAddress = req.getParameter("hostAddress");

        PrinterMonitor printerMonitor = Activator.getPrinterMonitor();
        if (printerMonitor == null) {
            Logger.getLogger().error("doPost", "printerMonitor is null.");
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        PrinterCapability pc;
        // Without a monitorId, a Printer is built on the spot from the name and address. Either
        // may be null, and they are passed on without checks.
        if (monitorId == null) {
            Printer printer = new Printer();
            printer.setHostAddress(hostAddress);
            printer.setPrinterName(printerName);
            pc = printerMonitor.getCapability(printer);
        } else {
            pc = printerMonitor.getCapability(monitorId);
        }

        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("text/html; charset=UTF-8");
        try {
            write(resp.getOutputStream(), getResult(pc));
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
     * @param pc PrinterCapability
     * @return String
     */
    private String getResult(PrinterCapability pc) {
        // For options {1, 2, 3} this builds "color=C&option=1,2,3", where C is whatever getColor
        // returns. With null options only the color pair appears. An empty array gives a trailing
        // "option=" with no values.
        StringBuilder sb = new StringBuilder();
        // color
        sb.append("color=");
        sb.append(pc.getColor());
        // option
        Integer[] options = pc.getOptions();
        if (options != null) {
            sb.append("&");
            sb.append("option=");
            // The comma is appended only between values, so the last value has none after it.
            for (int i = 0; i < options.length; i++) {
                sb.append(options[i]);
                if (i != options.length - 1) {
                    sb.append(",");
                }
            }
        }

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
        // Closing the writer flushes the encoded text and also closes the response stream it
        // wraps.
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF8");
        osw.write(value);
        osw.close();
    }

}
