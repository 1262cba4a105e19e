/*
 * Builds the path to a native library inside this plugin's install folder from what
 * LocationService reports, then binds two of its functions through JNA.
 */
package com.velralio.gamelan.core.util.win32;

import com.velralio.gamelan.core.platform.LocationService;
import com.velralio.gamelan.core.platform.ServiceReference;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.io.File;

public class Config {

	public static final String PLUGIN_ID = "com.velralio.gamelan.core";

	public static LocationService locationService = (LocationService) ServiceReference.getService(LocationService.class);

	/**
	 * Static fields run in source order, so locationService is already set when this path is
	 * built.
	 */
	public static String dllPath = locationService.getPluginsPath(PLUGIN_ID) + File.separator + "com.velralio.gamelan.core.util.win32" + File.separator + "NativeApi";

	public interface UtilsWin32 extends Library {
		/**
		 * Loaded once, on first use of the interface, from the path in dllPath.
		 */
		UtilsWin32 INSTANCE = Native.loadLibrary(dllPath, UtilsWin32.class);

		Pointer GetHostAddress(WString querry);

		void ReleaseHandle(Pointer ptr);
	}
}
