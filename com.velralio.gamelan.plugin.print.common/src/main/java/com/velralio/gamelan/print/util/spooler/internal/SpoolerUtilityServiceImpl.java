/*
 * Calls a native SpoolerUtil library through JNA to list printers, look up a printer's address,
 * port and driver type, count its jobs and follow a job to its end. Each query sends the printer
 * name as a wide string and gets back a pointer to a native record holding an int and a wide
 * string. That record is mapped onto Result, read, copied into Java values, and then handed back
 * with ReleaseHandle. The library path is built from the plugin's location when the class is
 * initialized, so Activator must already hold a location service.
 */
package com.velralio.gamelan.print.util.spooler.internal;

import com.velralio.gamelan.print.util.Activator;
import com.velralio.gamelan.print.util.spooler.EndJobCallback;
import com.velralio.gamelan.print.util.spooler.SpoolerUtilityService;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

import java.io.File;

/**
 * SpoolerUtilネイティブライブラリへのインタフェースを持つクラス
 */
public class SpoolerUtilityServiceImpl implements SpoolerUtilityService {

    /**
     * Evaluated when the class is initialized. If the location service is unset, this throws and
     * the class cannot be used.
     */
    private static final String RESOURCE_PATH = Activator.getLocationService().getPluginsPath(Activator.PLUGIN_ID);

    private static final String SPOOLER_UTIL = RESOURCE_PATH + File.separator + "bin" + File.separator + "SpoolerUtil";

    public interface SpoolerUtil extends Library {
        /**
         * The library is loaded once, when the nested interface is first used.
         */
        SpoolerUtil INSTANCE = Native.loadLibrary(SPOOLER_UTIL, SpoolerUtil.class);

        void ReleaseHandle(Pointer handle);

        Pointer GetHostAddress(WString printerName);

        Pointer EnumPrintersForClientPortal();

        Pointer GetJobCount(WString printerName);

        void TrackJobStatus(WString printerName, int jobId, EndJobCallback callback);

        Pointer GetPrinterPortName(WString printerName);

        Pointer GetDriverType(WString printerName);
    }

    /**
     * The field order must match the native record: an int, then a wide-string pointer.
     */
    @Structure.FieldOrder({ "ret", "result" })
    static public class Result extends Structure
    {
        public int     ret;
        public WString result;

        // Maps onto native memory that already exists instead of allocating new memory. read()
        // then copies the fields into Java.
        public Result( Pointer address )
        {
            super(address);
        }
    }

    public String[] getPrinterNames() {
        String printerNames = "";
        Pointer pointer = SpoolerUtil.INSTANCE.EnumPrintersForClientPortal();
        if (pointer != null) {
            Result result = new Result( pointer );
            result.read();
            if (result.result != null) {
                printerNames = result.result.toString();
            }
        }
        // The handle is released only after read() has copied the string into Java.
        SpoolerUtil.INSTANCE.ReleaseHandle(pointer);

        if (printerNames.isEmpty()) {
            return new String[0];
        }

        // The check above is needed because "".split(",") gives [""], not an empty array. "A,B"
        // gives ["A", "B"].
        return printerNames.split(",");
    }

    public String getHostAddress(String printerName) {
        WString _printerName = new WString(printerName);

        String sAddress = null;
        Pointer pointer = SpoolerUtil.INSTANCE.GetHostAddress(_printerName);
        if (pointer != null) {
            Result result = new Result( pointer );
            result.read();
            if (result.result != null) {
                sAddress = result.result.toString();
            }
        }
        SpoolerUtil.INSTANCE.ReleaseHandle(pointer);
        return sAddress;
    }

    public int getJobCount(String printerName) {
        WString _printerName = new WString(printerName);

        int ret = -1;
        Pointer pointer = SpoolerUtil.INSTANCE.GetJobCount(_printerName);
        if (pointer != null) {
            Result result = new Result( pointer );
            result.read();
            // The count comes from the int field, and -1 is returned when the library gives no
            // record.
            ret = result.ret;
        }
        SpoolerUtil.INSTANCE.ReleaseHandle(pointer);
        return ret;
    }

    public void trackJobStatus(String printerName, int jobId, EndJobCallback callback) {
        WString _printerName = new WString(printerName);
        // Nothing is returned. JNA requires the callback object to stay reachable for as long as
        // native code may call it.
        SpoolerUtil.INSTANCE.TrackJobStatus(_printerName, jobId, callback);
    }

    public String getPortName(String printerName) {
        WString _printerName = new WString(printerName);

        String portName = null;
        Pointer pointer = SpoolerUtil.INSTANCE.GetPrinterPortName(_printerName);
        if (pointer != null) {
            Result result = new Result( pointer );
            result.read();
            if (result.result != null) {
                portName = result.result.toString();
            }
        }
        SpoolerUtil.INSTANCE.ReleaseHandle(pointer);
        return portName;
    }

    public String getDriverType(String printerName) {

        WString _printerName = new WString(printerName);

        String driverType = null;
        Pointer pointer = SpoolerUtil.INSTANCE.GetDriverType(_printerName);
        if (pointer != null) {
            Result result = new Result( pointer );
            result.read();
            if (result.result != null) {
                driverType = result.result.toString();
            }
        }
        SpoolerUtil.INSTANCE.ReleaseHandle(pointer);
        return driverType;
    }

}
