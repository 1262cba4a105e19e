/*
 * Writes a small annotated object with XmlWriter and reads it back with XmlReader. The tests check
 * that missing folders are created, that markup characters survive the round trip, and that an
 * unwritable path gives false instead of an exception.
 */
package com.velralio.gamelan.core.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

class XmlWriterTest {

    @Root(name = "option")
    public static class Option {
        @Attribute(name = "id")
        String id;

        @Element(name = "printer")
        String printer;
    }

    @Test
    void writtenFileIsReadBackAndParentFolderIsCreated(@TempDir Path tempDir) {
        Option option = new Option();
        option.id = "eco";
        // "<" and "&" must be escaped on write and restored on read.
        option.printer = "Printer <1> & 2";
        // Neither rule nor sub exists yet, so writeToFile has to create both folders.
        String path = tempDir.resolve("rule").resolve("sub").resolve("Option.xml").toString();

        assertTrue(new XmlWriter().writeToFile(option, path));

        Option read = new XmlReader().loadFromFile(Option.class, new File(path).getPath());
        assertEquals("eco", read.id);
        assertEquals("Printer <1> & 2", read.printer);
    }

    /** 書き出せない場所（親フォルダの代わりにファイルがある）では false を返し、呼び出し側が失敗を知れる。 */
    @Test
    void unwritableFileIsReportedAsFailure(@TempDir Path tempDir) throws Exception {
        Option option = new Option();
        option.id = "eco";
        option.printer = "Printer";
        // rule is a regular file, so exists() is true and mkdirs never runs; the write then fails,
        // and the caught exception turns into false.
        Path rule = Files.createFile(tempDir.resolve("rule"));

        assertFalse(new XmlWriter().writeToFile(option, rule.resolve("Option.xml").toString()));
    }
}
