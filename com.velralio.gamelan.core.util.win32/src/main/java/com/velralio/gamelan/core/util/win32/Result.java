package com.velralio.gamelan.core.util.win32;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

@Structure.FieldOrder({ "ret", "result" })
public class Result extends Structure {
	// The structure uses the memory at p. The fields are filled only after read().
	public Result(Pointer p) {
		super(p);
	}

	// Field order mirrors the native struct layout.
	public int ret;
	public WString result;
}
