/*
 * Reads XML into an object of a caller-chosen class with the Simple XML Persister, from either a
 * file path or an in-memory string; any failure is printed and returns null.
 */
package com.velralio.gamelan.core.util.xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlReader {
    public <T> T loadFromFile(Class<T> clazz, String filename) {
        Serializer serializer = new Persister();

        // Try-with-resources closes the file even when read throws.
        try (FileInputStream stream = new FileInputStream(filename)) {
            return serializer.read(clazz, stream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public <T> T loadFromString(Class<T> clazz, String xml) {
        Serializer serializer = new Persister();

        try {
            // Encodes the string as UTF-8 bytes before parsing.
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));

            return serializer.read(clazz, stream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
