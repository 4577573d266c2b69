/*
 * Codes for Message.what that TtsPlayer's handleUiMessage switches on to report engine init,
 * progress, finish and errors.
 */
package com.bravizo.reader.txt.txtreader;

public interface MainHandlerConstant {

    int INIT_SUCCESS = 2;

    int PRINT = 0;

    int ERROR= -1;

    int SPEECHPROGRESS = 1;

    int SPEECHFINISH = 3;

    int UI_CHANGE_SYNTHES_TEXT_SELECTION = 2;

}
