package com.fenrovan.util;

public class Base64 {

    /**
     * Encodes bytes as a single line of standard Base64 (no line breaks), as used in
     * HTTP Basic authorization headers.
     */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

}
