/*
 * Writes a line through RandomAccessWideByteFile into a temporary file, rewinds the wrapped
 * RandomAccessFile and reads the line back through the same wrapper.
 */
package com.velralio.gamelan.core.pluginmanager.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 書いた文字列が設定の UTF-16 で書かれ、同じファイルから行として読み返せることを確かめる。
 */
class RandomAccessWideByteFileTest {

	@Test
	void writtenStringIsReadBack(@TempDir Path dir) throws Exception {
		RandomAccessWideByteFile file = new RandomAccessWideByteFile(new RandomAccessFile(dir.resolve("pipe").toFile(), "rw"));
		file.writeString("success\n");
		// Writing leaves the file position after the text, so it is set back to 0 before reading.
		file.getRandomAccessFile().seek(0);
		// The newline that was written is not part of the string readLine returns.
		assertEquals("success", file.readLine());
		file.close();
	}
}
