/*
 * Asks the native library for a host address and copies the wide string it returns into a Java
 * String.
 */
package com.velralio.gamelan.core.util.win32.net;

import com.velralio.gamelan.core.util.win32.Config;
import com.velralio.gamelan.core.util.win32.Result;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

public class NetworkUtils {

	public static String getHostAddress(String querry) {

		String ret = null;

		WString ws = new WString(querry);
		Pointer ptr = Config.UtilsWin32.INSTANCE.GetHostAddress(ws);
		if (ptr != null) {
			Result res = new Result(ptr);
			// Copies the native struct at ptr into ret and result; a null result leaves the method
			// returning null.
			res.read();
			if (res.result != null) {
				ret = res.result.toString();
			}
		}

		// Runs even when ptr is null, after the string has been copied out.
		Config.UtilsWin32.INSTANCE.ReleaseHandle(ptr);
		return ret;
	}
}
