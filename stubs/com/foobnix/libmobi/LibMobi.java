// Stand-in for libmobi (com.foobnix.libmobi), a native MOBI converter that no registry serves: the
// conversion is not rebuilt and reports failure, so the caller's own error path runs.
package com.foobnix.libmobi;

public class LibMobi {
    /** The code a failed conversion returns. */
    public static final int FAILURE = -1;

    public static int convertToEpub(String input, String output) {
        return FAILURE;
    }
}
