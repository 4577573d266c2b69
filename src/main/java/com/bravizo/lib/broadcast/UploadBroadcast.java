/*
 * Action strings for upload broadcasts: Wi-Fi file received, plus local document upload progress,
 * failure and finish. Senders and receivers must use the same constant.
 */
package com.bravizo.lib.broadcast;

public class UploadBroadcast {

    public final static String WIFI_UPLOAD_FILE_RECEIVE_FINISH = "com.bravizo.lib" +
            ".WIFI_UPLOAD_FILE_RECEIVE_FINISH";

    public final static String LOCAL_DOC_UPLOADING_PROGRESS = "com.bravizo.lib" +
            ".LOCAL_DOC_UPLOADING_PROGRESS";

    /**
     * The suffix differs in case from the constant's name, and action matching is case sensitive.
     */
    public final static String LOCAL_DOC_UPLOADING_FAILURE = "com.bravizo.lib" +
            ".LOCAL_DOC_UPLOADING_Failure";

    public final static String LOCAL_DOC_UPLOADING_FINISH = "com.bravizo.lib" +
            ".LOCAL_DOC_UPLOADING_FINISH";

}
