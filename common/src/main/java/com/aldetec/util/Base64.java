/*
 * Thin wrapper over java.util.Base64 that keeps a byte array and String API, with IOException as
 * its checked failure.
 */
package com.aldetec.util;

import java.io.IOException;

/**
 * Encodes and decodes Base64 with the standard alphabet.
 *
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) throws IOException {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) throws IOException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            // Malformed input becomes an IOException that keeps the cause.
            throw new IOException(e);
        }
    }
}
