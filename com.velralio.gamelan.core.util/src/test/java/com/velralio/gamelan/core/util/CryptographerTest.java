package com.velralio.gamelan.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CryptographerTest {

    @Test
    void roundTripWithDefaultKey() throws Exception {
        // Accented and Japanese characters make a charset mismatch between encrypting and
        // decrypting fail the round trip.
        String secret = "pässwörd-パスワード";
        String hex = new Cryptographer(null).encryptToHexString(secret);

        // The output must be lowercase hex only, with the plain text nowhere in it.
        assertTrue(hex.matches("[0-9a-f]+"), hex);
        assertFalse(hex.contains(secret));
        // a new instance (as core.platform and core.ui create for each value) reads it back
        assertEquals(secret, new Cryptographer(null).decryptByHexString(hex));
    }
}
