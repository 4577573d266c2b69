/*
 * Asks the server whether a newer app build exists and, if one does, offers the download through a
 * TextView turned into an update button or through an update dialog. The boolean picks the mode.
 * false is a user-driven check that shows toasts and always offers an available update. true is a
 * quiet check that prompts only when the reported version beats the stored one and over seven days
 * have passed, and it records the prompt time in the READER_SETTINGS preferences. In both modes
 * the download URL and MD5 are stored on Doc88Application before UpdateDownloadService is started.
 */
package com.bravizo.lib.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.activity.MainActivity;
import com.bravizo.lib.activity.ReaderBaseActivity;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.UpdateDialog;
import com.bravizo.lib.service.UpdateDownloadService;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    /**
     * Passes isGoMain through as bFlag with no TextView. In the false mode, an available update
     * then only sets isCheckedUpdate and shows nothing beyond the checking toast.
     */
    public static void checkVersion(final Context context, final boolean isGoMain) {
        UpdateChecker.checkVersion(context, null, isGoMain);
    }

    public static void checkVersion(final Context context, final TextView view, final boolean bFlag) {
        // Without a network nothing happens, not even a toast.
        if (CommonUtils.isNetworkAvailable(context)) {
            if (!bFlag) {
                ToastUtils.showToast(Doc88Application.getCurActivity(), "新版本检查中", Toast.LENGTH_SHORT);
            }
            ApiManager.getInstance();
            ApiManager.getInstance().checkNewVersion(new ApiCallback<String>() {

                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The download URL comes from the message key. This lookup and the later
                        // getInt on result throw JSONException if the key is absent, and the catch
                        // below then ends the check silently.
                        String downloadUrl = jsonObject.getString("message");
                        final String downloadMD5 = JsonHelper.getStringOrEmpty(jsonObject, "md5");
                        boolean isSure;
                        // A missing or empty description selects the stock update text. Otherwise
                        // the description becomes the dialog message.
                        if (jsonObject.has("description") && jsonObject.getString("description").length() != 0) {
                            isSure = false;
                        } else {
                            isSure = true;
                        }
                        String message = isSure ? "发现新版本,建议立即更新使用." : jsonObject.getString("description");
                        String versionName = JsonHelper.getStringOrEmpty(jsonObject, "version_name");
                        final String size = JsonHelper.getStringOrEmpty(jsonObject, "size");
                        int versionCode;
                        // Without version_code, the running VERSIONCODE is used, which equals the
                        // stored default. In that case the quiet check prompts only if a lower
                        // version was stored.
                        if (jsonObject.has("version_code")) {
                            versionCode = jsonObject.getInt("version_code");
                        } else {
                            versionCode = Doc88Application.VERSIONCODE;
                        }
                        // Results are dropped unless the foreground activity is a MainActivity or
                        // a ReaderBaseActivity. This runs before the result check, so the
                        // up-to-date toast is also skipped on other screens.
                        if (Doc88Application.getCurActivity() == null ||
                                (!(Doc88Application.getCurActivity() instanceof MainActivity) && !(Doc88Application.getCurActivity() instanceof ReaderBaseActivity))) {
                            return;
                        }
                        final String finalDownloadUrl = downloadUrl;
                        if (jsonObject.getInt("result") == 1) {
                            SharedPreferences prefer = Doc88Application.getAppctx().getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
                            int latestCheckVersion = prefer.getInt("READER_LATEST_CHECK_VERSION", Doc88Application.VERSIONCODE);
                            long latestCheckTime = prefer.getLong("READER_LATEST_CHECK_TIME", 0);
                            // Counts whole days since the last recorded prompt, truncated, so 7.9
                            // days gives 7 and fails the > 7 test. The quiet check therefore needs
                            // eight full days. With no stored time, the default 0 makes the
                            // interval huge and the first check passes.
                            long timeInterval = (System.currentTimeMillis() - latestCheckTime)
                                    / 1000 / 60 / 60 / 24;
                            // && binds tighter than ||, so the false mode always enters this
                            // branch. The quiet mode needs both a higher version_code and the
                            // interval: server 120 against stored 118 after 10 days prompts, but
                            // after 5 days it does not.
                            if (bFlag && versionCode > latestCheckVersion && (timeInterval > 7)
                                    || !bFlag) {
                                // The button is wired in both modes whenever a view is supplied.
                                // Tapping it starts the download and relabels the button.
                                if (view != null) {
                                    view.setText("立即更新");
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MobclickAgent.onEvent(Doc88Application.getCurActivity(),
                                                    "PERSONAL_SETTING_VERSION_UPGRADE_CLICK");
                                            Intent intent = new Intent(Doc88Application.getCurActivity(),
                                                    UpdateDownloadService.class);
                                            Doc88Application.setUpdateUrl(finalDownloadUrl);
                                            Doc88Application.setUpdateMD5(downloadMD5);
                                            Doc88Application.getCurActivity().startService(intent);
                                            ((TextView) v).setText("正在下载更新，请稍候");
                                        }
                                    });
                                }
                                Doc88Application.isCheckedUpdate = true;

                                // Only the quiet mode shows the dialog, and only it records the
                                // prompt time, so the seven-day interval counts from the last
                                // dialog shown.
                                if (bFlag) {
                                    UpdateDialog.Builder builder = new UpdateDialog.
                                            Builder(Doc88Application.getCurActivity());
                                    builder.setTitle("软件升级").setMessage(message);
                                    String version = "最新版本：" + versionName;
                                    builder.setVersion(version);
                                    builder.setSize("版本大小：" + size);
                                    final String finalDownloadUrl1 = downloadUrl;
                                    builder.setPositiveButton(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MobclickAgent.onEvent(Doc88Application.getCurActivity(),
                                                    "PERSONAL_SETTING_VERSION_UPGRADE_CLICK");
                                            Intent intent = new Intent(Doc88Application.getCurActivity(),
                                                    UpdateDownloadService.class);
                                            Doc88Application.setUpdateUrl(finalDownloadUrl1);
                                            Doc88Application.setUpdateMD5(downloadMD5);
                                            Doc88Application.getCurActivity().startService(intent);

                                            // the version screen hands the download on to the install
                                            Doc88Application.getCurActivity().startActivity(new Intent(Doc88Application.getCurActivity(), ReaderBaseActivity.class));
                                        }
                                    });
                                    builder.setNegativeButton(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    SharedPreferences.Editor editor = prefer.edit();
                                    editor.putLong("READER_LATEST_CHECK_TIME", System.currentTimeMillis());
                                    editor.commit();
                                }

                            } else {
                                if (!bFlag) {
                                    ToastUtils.showToast(Doc88Application.getCurActivity(), "已经是最新版本", Toast.LENGTH_SHORT);
                                }
                            }
                        } else {
                            if (!bFlag) {
                                ToastUtils.showToast(Doc88Application.getCurActivity(), "已经是最新版本", Toast.LENGTH_SHORT);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Request failures are ignored, so a user-driven check that fails shows only the
                // initial checking toast.
                @Override
                public void onFailure(Throwable e) {

                }

            });
        }

    }
}
