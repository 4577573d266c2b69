/*
 * Lists the possible origins of a scan result, with NONE meaning none.
 */
package com.bravizo.pdfscan.scancode;

public enum ResultSource {
    NATIVE_APP_INTENT,
    PRODUCT_SEARCH_LINK,
    ZXING_LINK,
    NONE
}
