/*
 * Loads INI text with a section header and CRLF line ends, and checks that each value is kept
 * whole, whether it holds colons or a further equals sign after the first one.
 */
package com.velralio.gamelan.core.update.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * Setup.ini / Result.ini の読み込み: 値に : や = を含むプロパティも値ごと読む。
 */
class ProductPropertiesTest {

	@Test
	void valueWithColonOrEqualsSignIsKept() throws Exception {
		ProductProperties properties = new ProductProperties();
		properties.load(new ByteArrayInputStream(
				"[Product]\r\nProductName=Velralio Gamelan\r\nInstallDate=2024/01/02 03:04:05\r\nOption=a=b\r\n".getBytes()));

		assertEquals("Velralio Gamelan", properties.getProperty("ProductName"));
		assertEquals("2024/01/02 03:04:05", properties.getProperty("InstallDate"));
		assertEquals("a=b", properties.getProperty("Option"));
	}
}
