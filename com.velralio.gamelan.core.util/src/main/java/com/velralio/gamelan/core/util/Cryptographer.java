/*
 * Encrypts strings with AES in CBC mode under a key derived from a text. The random IV plus the
 * ciphertext is turned into a hex string, which decryptByHexString splits back apart.
 */
package com.velralio.gamelan.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文字列を AES で暗号化し、16進文字列として扱うクラス.
 * <p>
 * 暗号文は「IV（16バイト）＋暗号化したUTF-8バイト列」の16進表記です。
 */
public class Cryptographer {

    private static final String DEFAULT_KEY = "com.velralio.gamelan.core";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int BLOCK_SIZE = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec secretKey;

    /**
     * 鍵を指定して生成します.
     *
     * @param key 鍵となる文字列。null の場合は組み込みの既定の鍵を使う
     */
    public Cryptographer(String key) {
        String keyText = (key == null) ? DEFAULT_KEY : key;
        try {
            // The key is the first 16 bytes of the SHA-256 digest of the key text, which makes an
            // AES-128 key. The same text always yields the same key, so both sides must pass the
            // same text, or both pass null.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            this.secretKey = new SecretKeySpec(Arrays.copyOf(digest, BLOCK_SIZE), "AES");
        } catch (GeneralSecurityException e) {
            // SHA-256 はすべての Java 実行環境にある
            throw new IllegalStateException(e);
        }
    }

    /**
     * 文字列を暗号化し、16進文字列で返します.
     *
     * @param plainText 平文
     * @return 暗号文の16進文字列
     * @throws Exception 暗号化に失敗した場合
     */
    public String encryptToHexString(String plainText) throws Exception {
        byte[] iv = new byte[BLOCK_SIZE];
        // A fresh random IV on each call makes two encryptions of the same text differ.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        // PKCS5 padding rounds up to a whole block: 3 bytes of text give 16 bytes of ciphertext,
        // 32 bytes in all and 64 hex characters. An empty string still gives 64 characters.
        byte[] output = Arrays.copyOf(iv, BLOCK_SIZE + encrypted.length);
        System.arraycopy(encrypted, 0, output, BLOCK_SIZE, encrypted.length);
        return HexFormat.of().formatHex(output);
    }

    /**
     * {@link #encryptToHexString(String)} で作った16進文字列を復号します.
     *
     * @param hexString 暗号文の16進文字列
     * @return 平文
     * @throws Exception 16進文字列が不正な場合、または復号に失敗した場合
     */
    public String decryptByHexString(String hexString) throws Exception {
        byte[] input = HexFormat.of().parseHex(hexString);
        // Anything shorter than the IV plus one block, 32 bytes, is rejected before the cipher is
        // set up.
        if (input.length < BLOCK_SIZE * 2) {
            throw new IllegalArgumentException("Too short cipher text: " + hexString);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(input, 0, BLOCK_SIZE));
        byte[] decrypted = cipher.doFinal(input, BLOCK_SIZE, input.length - BLOCK_SIZE);
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
