/*
 * Builds the two model paths for a voice type under the app's files/tts folder, creating that
 * folder first when it is absent.
 */
package com.bravizo.reader.txt.txtreader.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Where the offline text and voice models of one voice type lie, in the app's files folder.
 */
public class OfflineResource {
    private String textFilename;
    private String modelFilename;

    public OfflineResource(Context context, String voiceType) throws IOException {
        File dir = new File(context.getFilesDir(), "tts");
        // Throws only when the folder is absent and cannot be made; an existing folder skips
        // mkdirs.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        textFilename = new File(dir, "text.dat").getPath();
        // The text model name is the same for every voice; voice type X gives speech_X.dat.
        modelFilename = new File(dir, "speech_" + voiceType + ".dat").getPath();
    }

    public String getTextFilename() {
        return textFilename;
    }

    public String getModelFilename() {
        return modelFilename;
    }
}
