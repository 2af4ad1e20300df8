package com.fenrovan.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {

    /**
     * Returns the MD5 digest of a string (UTF-8 bytes) as 32 lowercase hex digits.
     */
    public static String md5sum(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5
            throw new IllegalStateException(e);
        }
        byte[] hash = digest.digest(s.getBytes(Charset.forName("UTF-8")));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

}
