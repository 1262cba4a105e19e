package com.velralio.gamelan.core.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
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
        option.printer = "Printer <1> & 2";
        String path = tempDir.resolve("rule").resolve("sub").resolve("Option.xml").toString();

        new XmlWriter().writeToFile(option, path);

        Option read = new XmlReader().loadFromFile(Option.class, new File(path).getPath());
        assertEquals("eco", read.id);
        assertEquals("Printer <1> & 2", read.printer);
    }
}
