/*
 * Returns a fresh random UUID in its standard hyphenated string form.
 */
package com.bravizo.reader.util;

import java.util.UUID;

public class GuidUtils {
    public static String GenerateGUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }
}
