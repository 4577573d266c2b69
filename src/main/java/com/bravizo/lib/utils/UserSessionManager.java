/*
 * Keeps the stored login, VIP and permission state in line with the server and exposes the
 * permission flags to the rest of the app. refreshLoginState is the entry point. Offline, it
 * rebuilds state from READER_SETTINGS and the current user. Online, it decodes a Base64-wrapped
 * config JSON and feeds it through parseUserInfo, setVipExpiry, fetchDiskCapacity and
 * applyPermissions. Results go into READER_SETTINGS preferences and the Doc88Application user,
 * which is persisted through UserDao on some paths. CloudDiskEvent posts tell EventBus listeners
 * when cloud access is signalled on or off.
 */
package com.bravizo.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravizo.doc88lib.AppConfig;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.lib.model.db.UserDao;
import com.bravizo.lib.model.eventbus.CloudDiskEvent;
import com.bravizo.reader.util.db.DbSessionHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionManager {

    /**
     * Receives the result of fetchDiskCapacity. onCapacity gets the size fields as raw response
     * strings; onError gets the cause when the device is offline, the result is non-zero, the
     * request fails or parsing fails.
     */
    public interface DiskCapacityCallback {
        void onCapacity(String usedSize, String totalSize, String maxFileSize);
        void onError(Throwable throwable);
    }

    /**
     * Offline, the VIP flag is recomputed from the stored expiry if READER_LOGIN_STATE was true,
     * and permissions drop to all-false defaults. Online, the work runs inside the ApiManager
     * callback and this method returns before it completes. Every path that reaches a callback
     * ends by hiding progress and refreshing data when context is a MainActivity.
     */
    public static void refreshLoginState(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            boolean isLogin = context.getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE)
                    .getBoolean("READER_LOGIN_STATE", false);
            if (isLogin) {
                DocumentRecord2 user = Doc88Application.getCurrentUser();
                // readRevision holds the VIP expiry in epoch seconds, as parseUserInfo writes it
                // from vip_time.
                setVipExpiry(context, user.readRevision());
            } else {
                clearVipExpiry(context);
            }
            applyDefaultPermissions();
            if (context != null && context instanceof MainActivity) {
                ((MainActivity) context).hideProgress();
                ((MainActivity) context).refreshData();
            }
            return;
        }

        ApiManager.getInstance().getConfigJson(new ApiCallback<String>() {
            @Override
            public void onSuccess(String rawSelection) {
                if (context == null) return;
                try {
                    JSONObject json = new JSONObject(rawSelection);
                    String result = JsonHelper.getStringOrEmpty(json, "result");
                    // Only result "0" counts as success. Any other value clears the VIP flag and
                    // leaves permissions and the login flag as they were.
                    if ("0".equals(result)) {
                        // json.getString throws JSONException when config_json is missing; the
                        // catch below handles it and clears the VIP flag.
                        String base64ConfigJson = json.getString("config_json");
                        String configJsonString = new String(Base64Util.decode(base64ConfigJson));
                        JSONObject configJson = new JSONObject(configJsonString);
                        String iflogin = JsonHelper.getStringOrEmpty(configJson, "iflogin");

                        if ("1".equals(iflogin)) {
                            // parseUserInfo stores vip_time on the current user first, so the
                            // readRevision call two lines down sees the new expiry.
                            DocumentRecord2 user = parseUserInfo(configJson);
                            boolean isVip = JsonHelper.getStringOrEmpty(configJson, "is_paid_vip").equals("1");
                            SharedPreferences.Editor editor = context.getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("READER_LOGIN_STATE", true);
                            editor.putBoolean("VIP_STATE_PAID", isVip);
                            // commit writes synchronously, so both flags are on disk before the
                            // disk-capacity request starts.
                            editor.commit();
                            setVipExpiry(context, user.readRevision());
                            // The sizes are ignored here; the request is made for its side
                            // effects, which store the sizes on the user record and may change
                            // AppConfig.cacheSize.
                            fetchDiskCapacity(context, new DiskCapacityCallback() {
                                @Override
                                public void onCapacity(String usedSize, String totalSize, String maxFileSize) {}

                                @Override
                                public void onError(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });
                        } else {
                            SharedPreferences.Editor editor = context.getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE).edit();
                            editor.remove("READER_LOGIN_STATE");
                            editor.commit();
                            clearVipExpiry(context);
                        }
                        // Runs for both logged-in and logged-out configs, so permissions follow
                        // the server flags either way; the cloud-on event also needs iflogin "1".
                        applyPermissions(configJson);
                    } else {
                        clearVipExpiry(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    clearVipExpiry(context);
                } finally {
                    if (context != null && context instanceof MainActivity) {
                        ((MainActivity) context).hideProgress();
                        ((MainActivity) context).refreshData();
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (context == null) return;
                throwable.printStackTrace();
                clearVipExpiry(context);
                throwable.printStackTrace();
                if (context != null && context instanceof MainActivity) {
                    ((MainActivity) context).hideProgress();
                    ((MainActivity) context).refreshData();
                }
            }
        });
    }

    /**
     * An expiry of 0 always gives a non-positive remaining time, so VIP_STATE is removed;
     * CloudDiskEvent(false) then gives listeners the off signal.
     */
    public static void clearVipExpiry(Context context) {
        setVipExpiry(context, 0L);
        EventBus.getDefault().post(new CloudDiskEvent(false));
    }

    /**
     * vipTimestamp is in epoch seconds, to match System.currentTimeMillis() / 1000.
     */
    public static void setVipExpiry(Context context, long vipTimestamp) {
        SharedPreferences.Editor editor = context.getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE).edit();
        // VIP counts as active only while at least one full hour remains
        long remainingHours = (vipTimestamp - System.currentTimeMillis() / 1000L) / 60 / 60;
        // Integer division truncates toward zero. With 5400 s left the count is 1 and VIP_STATE is
        // set; with 3000 s left it is 0 and VIP_STATE is removed; an expiry already past gives a
        // negative count and also removes it.
        if (remainingHours <= 0) {
            editor.remove("VIP_STATE");
        } else {
            editor.putBoolean("VIP_STATE", true);
        }
        editor.commit();
    }

    public static void applyDefaultPermissions() {
        applyPermissions(null);
    }

    /**
     * A flag is true only when its field is exactly the string "1". With a null config every flag
     * stays false, and a JSONException leaves any flag not yet read at false.
     */
    public static void applyPermissions(JSONObject configJson) {
        boolean allowPrint = false;
        boolean allowCopy = false;
        boolean allowSaveXdf = false;
        try {
            if (configJson != null) {
                allowPrint = JsonHelper.getStringOrEmpty(configJson, "is_allow_print").equals("1");
                allowCopy = JsonHelper.getStringOrEmpty(configJson, "is_allow_copy_text").equals("1");
                allowSaveXdf = JsonHelper.getStringOrEmpty(configJson, "is_allow_save_as_xdf").equals("1");
                boolean enableCloud = JsonHelper.getStringOrEmpty(configJson, "enable_cloud_drive").equals("1");
                String iflogin = JsonHelper.getStringOrEmpty(configJson, "iflogin");
                // Only the on signal is sent here; the off signal comes from clearVipExpiry.
                if ("1".equals(iflogin) && enableCloud) {
                    EventBus.getDefault().post(new CloudDiskEvent(true));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DocumentRecord2 user = Doc88Application.getCurrentUser();
        user.writeDownloadable(allowPrint);
        user.writePinned(allowCopy);
        user.writeDeleted(allowSaveXdf);
        // The database row is updated only when readDocId is non-null, but the changed user is
        // passed to applyUser in every case.
        if (user.readDocId() != null) {
            UserDao userDao = DbSessionHelper.getSessionInstance().getUserDao();
            userDao.update(user);
        }
        Doc88Application.applyUser(user);
    }

    /**
     * Copies server fields onto the current user and saves it. Returns
     * Doc88Application.getCurrentUser() whether configJson was null, parsing succeeded, or a
     * JSONException stopped it partway.
     */
    public static DocumentRecord2 parseUserInfo(JSONObject configJson) {
        if (configJson != null) {
            try {
                DocumentRecord2 user = Doc88Application.getCurrentUser();
                String vipTimeStr = JsonHelper.getStringOrEmpty(configJson, "vip_time");
                // Defaults to now in epoch seconds, so a missing or non-numeric vip_time gives an
                // expiry that setVipExpiry turns into zero or fewer remaining hours, which means
                // no VIP.
                long vipTime = System.currentTimeMillis() / 1000L;
                if (vipTimeStr != null && vipTimeStr.length() > 0) {
                    try {
                        vipTime = Long.parseLong(vipTimeStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                user.writeRevision(vipTime);
                // nickname and headimgurl are copied only when openid is non-empty; otherwise the
                // stored values are kept. nickname is stored through writeCoverUrl.
                if (JsonHelper.getStringOrEmpty(configJson, "openid").length() > 0) {
                    user.writeCoverUrl(JsonHelper.getStringOrEmpty(configJson, "nickname"));
                    user.writeHeadImgUrl(JsonHelper.getStringOrEmpty(configJson, "headimgurl"));
                }
                user.writeVipDays(JsonHelper.getStringOrEmpty(configJson, "vipdays"));
                // m_id is written to both the user id and the remark field.
                user.writeUserId(JsonHelper.getStringOrEmpty(configJson, "m_id"));
                String mid = JsonHelper.getStringOrEmpty(configJson, "m_id");
                user.writeRemark(mid);
                DbSessionHelper.getSessionInstance().getUserDao().save(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Doc88Application.getCurrentUser();
    }

    /**
     * Offline, it reports onError at once and sends no request. Online, on result "0" it stores
     * countSize and totalSize on the current user, persists the user, updates AppConfig.cacheSize
     * from maxFileSize, then calls onCapacity. Other outcomes end in onError.
     */
    public static void fetchDiskCapacity(final Context context, final DiskCapacityCallback callback) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            ApiManager.getInstance().getDiskCapacity(new ApiCallback<String>() {
                @Override
                public void onSuccess(String rawSelection) {
                    try {
                        JSONObject json = new JSONObject(rawSelection);
                        String result = JsonHelper.getStringOrEmpty(json, "result");
                        if ("0".equals(result)) {
                            String usedSize = JsonHelper.getStringOrEmpty(json, "countSize");
                            String totalSize = JsonHelper.getStringOrEmpty(json, "totalSize");
                            DocumentRecord2 user = Doc88Application.getCurrentUser();
                            // Double.parseDouble throws on an empty or non-numeric size, which
                            // skips the save and onCapacity and reports through onError instead.
                            user.writeRating(Double.parseDouble(usedSize));
                            user.writePrice(Double.parseDouble(totalSize));
                            UserDao userDao = DbSessionHelper.getSessionInstance().getUserDao();
                            if (!Doc88Application.isLogin()) {
                                userDao.update(user);
                            } else {
                                userDao.save(user);
                            }
                            String maxFileSize = JsonHelper.getStringOrEmpty(json, "maxFileSize");
                            // An empty maxFileSize leaves AppConfig.cacheSize unchanged, while a
                            // non-integer value such as "10.5" sets it to 0.
                            if (StringUtils.isNotEmpty(maxFileSize)) {
                                try {
                                    AppConfig.cacheSize = Integer.parseInt(maxFileSize);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppConfig.cacheSize = 0;
                                }
                            }
                            callback.onCapacity(usedSize, totalSize, maxFileSize);
                        } else {
                            callback.onError(new Exception("daoke getDiskCapacity error code:" + JsonHelper.getStringOrEmpty(json, "result")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(e);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    throwable.printStackTrace();
                    callback.onError(throwable);
                }
            });
        } else {
            // On this path the callback runs synchronously, before fetchDiskCapacity returns, and
            // the message carries the localized network_error string.
            callback.onError(new Exception("daoke getDiskCapacity error:" + context.getString(R.string.network_error)));
        }
    }

    /**
     * Reads the print flag that applyPermissions stored with writeDownloadable.
     */
    public static boolean isPrintAllowed() {
        return Doc88Application.getCurrentUser().readDownloadable();
    }

    /**
     * Reads the copy-text flag that applyPermissions stored with writePinned.
     */
    public static boolean isCopyTextAllowed() {
        return Doc88Application.getCurrentUser().readPinned();
    }

    /**
     * Reads the save-as-xdf flag that applyPermissions stored with writeDeleted.
     */
    public static boolean isSaveAsXdfAllowed() {
        return Doc88Application.getCurrentUser().readDeleted();
    }
}
