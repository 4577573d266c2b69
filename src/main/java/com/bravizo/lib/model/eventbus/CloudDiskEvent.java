/*
 * Event payload holding one flag for whether the cloud disk is enabled; isM_cloudDiskEnable reads
 * it and setCloudDiskEnable replaces it.
 */
package com.bravizo.lib.model.eventbus;

public class CloudDiskEvent {

    private boolean cloudDiskEnable;

    public CloudDiskEvent(boolean cloudDiskEnable) {
        this.cloudDiskEnable = cloudDiskEnable;
    }

    public boolean isM_cloudDiskEnable() {
        return cloudDiskEnable;
    }

    public void setCloudDiskEnable(boolean cloudDiskEnable) {
        this.cloudDiskEnable = cloudDiskEnable;
    }

}
