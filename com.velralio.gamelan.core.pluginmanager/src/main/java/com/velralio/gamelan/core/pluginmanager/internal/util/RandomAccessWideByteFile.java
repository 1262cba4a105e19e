/*
 * Reads and writes text on a RandomAccessFile as two-byte UTF-16 units, in either little- or
 * big-endian byte order. readLine collects units until a line break, and checkNext lets a CR
 * followed by LF or NUL count as one break. The retrying constructor opens a path in read-write
 * mode and sleeps between failed attempts.
 */
package com.velralio.gamelan.core.pluginmanager.internal.util;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class RandomAccessWideByteFile {
    public static final String UTF_16LE = "UTF-16LE";
    public static final String UTF_16BE = "UTF-16BE";

    private static final long wait = 100L;
    private RandomAccessFile baseFile;
    private String charSet;

	public RandomAccessWideByteFile(RandomAccessFile f, String charSet) {
		this.baseFile = f;
		setCharSet(charSet);
	}
	public RandomAccessWideByteFile(RandomAccessFile f) {
		this.baseFile = f;
		setCharSet(UTF_16LE);
	}
	public RandomAccessWideByteFile(String f, String charSet, int retry) throws FileNotFoundException {
		this.baseFile = null;
		System.out.println("Connect to "+f);
		for (int i=0;i<retry;i++) {
			try {
				baseFile = new RandomAccessFile(f, "rw");
				// Stored as given, unlike the other constructors, which go through setCharSet and
				// fall back to UTF-16LE.
				this.charSet = charSet;
				break;
			} catch(FileNotFoundException e) {
				if (i < retry) {
					try {
						System.out.println("Wait for Pipe Access. " + i);
						Thread.sleep(wait);
					} catch (InterruptedException e1) {
					}
				} else {
					throw e;
				}
			}
		}
		// Reached without a file when retry is zero or less, or when every attempt failed.
		if (baseFile == null) {
			throw new FileNotFoundException();
		}
	}
	public String readLine() throws IOException {
		boolean eob = false;
		List<Byte> b = new ArrayList<>();
		short s = -1;
		while(!eob) {
			try {
				s = baseFile.readShort();
				// readShort puts the first byte read in the high half, so bt keeps file byte order
				// and the chosen charset decodes the endianness.
				byte[] bt = {(byte)(s>>8), (byte)s};
				String ch = new String(bt, charSet);
				// A NUL before any text is skipped, but a NUL after text ends the line.
				if (ch.equals("\0")) {
					if (b.size()!=0) {
						eob=true;
					}
				} else if (ch.equals("\n")) {
					eob=true;
				} else if (ch.equals("\r")) {
					eob = true;
					// An EOFException thrown inside checkNext is caught below, so a CR at the very
					// end still ends the line.
					checkNext(baseFile);
				} else {
					b.add(bt[0]);
					b.add(bt[1]);
				}
			} catch(EOFException e) {
				break;
			}
		}
		// Null only at end of file with nothing read; an empty line gives "".
		if (s == -1 && b.size() == 0) {
			return null;
		}
		byte[] buf = new byte[b.size()];
		for (int idx = 0; idx < b.size(); idx++) {
			buf[idx] = b.get(idx);
		}
		return new String(buf, charSet);
	}

	public void writeString(String str) throws IOException {
		// No line terminator is added.
		baseFile.write(str.getBytes(charSet));
	}

	private boolean checkNext(RandomAccessFile f) throws IOException {
		boolean ret;
		long seek = f.getFilePointer();
		short c = f.readShort();
		byte[] b = {(byte)(c>>8), (byte)c};
		String ch = new String(b, charSet);
		if (ch.equals("\n") || ch.equals("\0")) {
			ret = true;
		} else {
			f.seek(seek);
			ret = false;
		}
		return ret;
	}

	public void close() throws IOException {
		baseFile.close();
	}

	/**
	 * Set the char set of file.
	 * @param charSet a character set
	 */
	public void setCharSet(String charSet) {
		// Any value other than UTF-16BE is stored as UTF-16LE.
		if (charSet.equals(UTF_16BE)) {
			this.charSet = charSet;
		} else {
			this.charSet = UTF_16LE;
		}
	}

	/**
	 * Get the char set of file.
	 * @return a character set
	 */
	public String getCharSet() {
		return this.charSet;
	}

	public void setRandomAccessFile(RandomAccessFile f) {
		this.baseFile = f;
	}

	public RandomAccessFile getRandomAccessFile() {
		return baseFile;
	}
}
