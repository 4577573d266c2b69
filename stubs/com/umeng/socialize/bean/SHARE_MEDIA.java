// Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: the share
// platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, MORE;

    /** The platform of this name, or null when there is none. */
    public static SHARE_MEDIA convertToEmun(String name) {
        for (SHARE_MEDIA media : values()) {
            if (media.toString().equals(name)) return media;
        }
        return null;
    }
}
