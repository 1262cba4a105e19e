/*
 * Covers Version parsing, round trips, ordering and the contains rules, all measured against one
 * required version, 1.2.3.
 */
package com.velralio.gamelan.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionTest {

    private static final Version REQUIRED = new Version("1.2.3");

    private static boolean matches(String candidate, String rule) {
        return REQUIRED.contains(new Version(candidate), rule);
    }

    @Test
    void matchRules() {
        assertTrue(matches("1.2.3", "perfect"));
        assertFalse(matches("1.2.4", "perfect"));

        assertTrue(matches("1.2.9", "equivalent"));
        assertFalse(matches("1.3.0", "equivalent"));
        // Same major and minor is not enough, because 1.2.2 is below 1.2.3.
        assertFalse(matches("1.2.2", "equivalent"));

        assertTrue(matches("1.9.0", "compatible"));
        assertFalse(matches("2.0.0", "compatible"));
        assertFalse(matches("1.2.2", "compatible"));

        assertTrue(matches("2.0.0", "greaterorequal"));
        // Micro is compared before the qualifier, so 1.2.2.z stays below 1.2.3.
        assertFalse(matches("1.2.2.z", "greaterorequal"));
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    void ordering() {
        List<Version> versions = new ArrayList<>();
        // Mixes numeric and text qualifiers with minor numbers that would sort wrongly as strings,
        // such as 9 and 10.
        for (String v : List.of("1.0.0.9", "1.10.0", "1.0.0", "1.0.0.10", "1.9.0", "1.0.0.alpha")) {
            versions.add(new Version(v));
        }
        // core.pluginmanager's PluginManagerImpl sorts with a raw Comparator<Comparable>, newest first
        Comparator<Comparable> descending = (a, b) -> b.compareTo(a);
        versions.sort((Comparator) descending);
        // Minor 10 comes before 9 by value. Among the 1.0.0 versions, alpha is above 10 (digits
        // before letters) and 10 is above 9 (by value), and bare 1.0.0 is last because the empty
        // qualifier sorts lowest.
        assertEquals("[1.10.0, 1.9.0, 1.0.0.alpha, 1.0.0.10, 1.0.0.9, 1.0.0]", versions.toString());
    }

    @Test
    void parsing() {
        assertEquals(Version.emptyVersion, new Version(null));
        assertEquals(Version.emptyVersion, new Version(""));
        assertEquals(new Version("1.2.0"), new Version("1.2"));
        assertEquals(new Version("1.2.0").hashCode(), new Version("1.2").hashCode());

        // The pattern rejects each of these: letters in the minor part, an empty part, a sign, a
        // "!" in the qualifier, a fifth part and a prefix.
        for (String bad : List.of("1.a", "1..2", "-1.0.0", "1.2.3.q!", "1.2.3.4.5", "v1.0")) {
            assertThrows(IllegalArgumentException.class, () -> new Version(bad), bad);
        }

        // Formatting and then parsing again must give an equal Version, and that includes null,
        // which formats as 0.0.0.
        for (String text : Arrays.asList("1.2", "3.22.0.v20241030-2121", "0.0.0", null)) {
            Version original = new Version(text);
            assertEquals(original, new Version(original.getFormattedVersion()), text);
        }
    }
}
