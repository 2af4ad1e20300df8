package com.fenrovan;

/**
 * Defines default constants the FenroVan framework uses.
 */
public interface FenroVan {
    /**
     * Default log tag and XML namespace shared across the framework.
     */
    public static final String TAG = "FenroVan";
    public static final String XMLNS = "http://vendor.example/schema";
}
