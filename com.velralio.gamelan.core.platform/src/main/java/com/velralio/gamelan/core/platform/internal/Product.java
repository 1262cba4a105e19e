/*
 * Reads a Setup.ini-style file line by line and keeps the key=value pairs found under the
 * [Product] header in the map that getProperties returns. Each header line switches collection on
 * or off, so pairs in other sections are skipped. An IOException is only logged to the console,
 * and the map keeps any pairs read before it.
 */
package com.velralio.gamelan.core.platform.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 製品情報（Setup.ini の [Product] セクション）
 * 
 */
public class Product {
	/** 製品セクション名 */
	private static final String PRODUCT_SECTION = "[Product]";

	/** 製品プロパティ（例：ProductName） */
	private final Map<String, String> properties = new HashMap<String, String>();

	/**
	 * コンストラクタ
	 * 
	 * 読み込めない場合はログを出力し、プロパティは空のままとする。
	 * 
	 * @param setupIni
	 *            Setup.ini ファイル
	 */
	public Product(File setupIni) {
		// 製品更新と同じくプラットフォーム既定の文字コードで読む
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(setupIni)))) {
			boolean productSection = false;
			String line;
			while ((line = reader.readLine()) != null) {
				// Removes every byte order mark character in the line, then trims it, so a BOM at
				// the start of the file does not stop the first header from matching.
				line = line.replace("\uFEFF", "").trim();
				if (line.startsWith("[")) {
					// Any line starting with [ is a header. The comparison ignores case, so
					// [product] also opens the section, and every other header closes it.
					productSection = PRODUCT_SECTION.equalsIgnoreCase(line);
					continue;
				}
				int index = line.indexOf('=');
				// index > 0 skips lines with no = and lines that start with =, which would give an
				// empty key. Only the first = splits, so Name = A=B gives key Name and value A=B.
				if (productSection && index > 0) {
					// A key that appears again later in the section replaces the earlier value.
					properties.put(line.substring(0, index).trim(),
							line.substring(index + 1).trim());
				}
			}
		} catch (IOException e) {
			Logger.console(getClass(), "Product", e.getMessage());
		}
	}

	/**
	 * 製品プロパティを取得
	 * 
	 * @return 製品プロパティ（key=value）
	 */
	public Map<String, String> getProperties() {
		// The internal HashMap itself is returned, so a caller's changes alter this object's
		// properties.
		return properties;
	}
}
