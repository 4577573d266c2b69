/*
 * Requests Android runtime permissions through the XXPermissions library and reports the outcome
 * to a PermissionCallback as onGranted2 or onDenied2, passing the caller's requestCode back.
 * requestPermissions asks only for the permissions not yet granted. When a denial is permanent, it
 * shows a CommonDialog that names the permissions and can open the system settings page.
 * requestPermissionsCompat branches on API level: on 30 and above it takes WRITE_EXTERNAL_STORAGE
 * out of the runtime request and uses the all-files-access dialog from showManageAllFilesDialog
 * instead. Below API 23, every path reports success at once without asking.
 */
package com.bravizo.doc88lib.util;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.R;
import com.bravizo.doc88lib.dialog.CommonDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static void requestPermissions(BaseActivity activity, final PermissionCallback callback, final int requestCode, String... permissions) {
        // The varargs are wrapped into a list by toArrayList, which returns null for an empty
        // array rather than an empty list.
        PermissionUtils.requestPermissions(activity, callback, requestCode, toArrayList(permissions));
    }

    public static void requestPermissions(final BaseActivity activity, final PermissionCallback callback, final int requestCode, List<String> permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!PermissionUtils.isAllGranted(activity, permissions)) {
                // 权限申请
                XXPermissions.with(activity)
                        .permission(PermissionUtils.getDeniedPermissions(activity, permissions))
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                // A partial grant (all is false) is reported as onDenied2, so the
                                // caller sees success only when every requested permission was
                                // granted.
                                if (all) {
                                    if (callback == null) return;
                                    callback.onGranted2(requestCode);
                                } else {
                                    if (callback == null) return;
                                    callback.onDenied2(requestCode);
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                // The never flag marks a permanent denial, where asking again
                                // would not show the system prompt, so the user is sent to
                                // settings instead.
                                if (never) {
                                    String content = "";
                                    StringBuffer stringBuffer = new StringBuffer();
                                    stringBuffer.append("请打开");
                                    // At most the first two permissions are named, and only
                                    // camera, Wi-Fi state and storage have labels. For [CAMERA,
                                    // RECORD_AUDIO, X], i=0 appends 相机, i=1 appends only "\n", and
                                    // size 3 adds 等, giving "请打开相机\n等权限".
                                    for (int i = 0; i < Math.min(2, permissions.size()); i++) {
                                        if (i != 0) stringBuffer.append("\n");
                                        String permission = permissions.get(i);
                                        switch (permission) {
                                            case Manifest.permission.CAMERA:
                                                stringBuffer.append("相机");
                                                break;
                                            case Manifest.permission.ACCESS_WIFI_STATE:
                                                stringBuffer.append("WIFI访问");
                                                break;
                                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                                stringBuffer.append("读写存储");
                                                break;
                                        }
                                    }
                                    if (permissions.size() > 2) {
                                        stringBuffer.append("等");
                                    }
                                    stringBuffer.append("权限");
                                    content = stringBuffer.toString();
                                    CommonDialog.Builder builder = new CommonDialog.Builder(activity);
                                    builder.setTitle("提示")
                                            .setMessage(content)
                                            .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Opening the settings page is best effort: a
                                                    // failure is only printed.
                                                    try {
                                                        // 跳转到系统设置界面手动授权
                                                        XXPermissions.startPermissionActivity(activity, permissions);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    dialogInterface.dismiss();
                                                    // onDenied2 is still reported after the settings
                                                    // page is opened, because a grant made there is not
                                                    // observed by this code.
                                                    if (callback == null) return;
                                                    callback.onDenied2(requestCode);
                                                }
                                            })
                                            .setPositiveButtonColor(R.color.doc88_blue)
                                            .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    if (callback == null) return;
                                                    callback.onDenied2(requestCode);
                                                }
                                            })
                                            .setNegativeButtonColor(R.color.doc88_gray_99);
                                    builder.create().show();
                                } else {
                                    if (callback == null) return;
                                    callback.onDenied2(requestCode);
                                }
                            }
                        });
            } else {
                // All permissions are already granted, so the callback runs synchronously and no
                // dialog appears.
                if (callback == null) return;
                callback.onGranted2(requestCode);
            }
        } else {
            // Below API 23, permissions are granted at install time, so success is reported
            // directly.
            if (callback == null) return;
            callback.onGranted2(requestCode);
        }
    }

    /**
     * Returns the subset of permissions that XXPermissions reports as not granted; this list is
     * what the request asks for.
     */
    public static List<String> getDeniedPermissions(BaseActivity activity, String[] permissions) {
        return XXPermissions.getDenied(activity, permissions);
    }

    public static List<String> getDeniedPermissions(BaseActivity activity, List<String> permissions) {
        return XXPermissions.getDenied(activity, permissions);
    }

    public static boolean isAllGranted(BaseActivity activity, String[] permissions) {
        return XXPermissions.isGranted(activity, permissions);
    }

    public static boolean isAllGranted(BaseActivity activity, List<String> permissions) {
        return XXPermissions.isGranted(activity, permissions);
    }

    /**
     * 是否需要所有文件访问权限
     */
    public static boolean needsManageAllFilesPermission() {
        // Android 11 以上申请管理所有文件权限的逻辑
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            return true;
        }
        return false;
    }

    /**
     * 显示所有文件管理权限对话框
     */
    public static void showManageAllFilesDialog(BaseActivity activity) {
        showManageAllFilesDialog(activity, null, null);
    }

    /**
     * 显示所有文件管理权限对话框
     */
    public static void showManageAllFilesDialog(BaseActivity activity, String appName) {
        showManageAllFilesDialog(activity, appName, null);
    }

    /**
     * 显示所有文件管理权限对话框
     */
    public static void showManageAllFilesDialog(BaseActivity activity, DoRequestPermissionListener listener) {
        showManageAllFilesDialog(activity, null, listener);
    }

    /**
     * 显示所有文件管理权限对话框
     */
    public static void showManageAllFilesDialog(final BaseActivity activity, String appName, final DoRequestPermissionListener listener) {
        // Android 11 以上申请管理所有文件权限的逻辑
        if (PermissionUtils.needsManageAllFilesPermission()) {
            // 通过对话框告诉用户要开启这个权限
            String message = appName == null ? activity.getString(R.string.request_manage_all_files_permission) : appName;
            // The dialog appears only when all-files access is still missing; otherwise nothing is
            // shown and the listener is never called. A non-null appName replaces the whole
            // message rather than being inserted into the default string.
            CommonDialog.Builder builder = new CommonDialog.Builder(activity);
            builder.setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 跳转到系统设置界面去获取权限
                            try {
                                // Opens the all-files-access settings screen for this app's own
                                // package, identified by a package: URI.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            dialogInterface.dismiss();
                            // Both buttons dismiss the dialog and then run the listener, so the
                            // listener marks that the dialog was closed, not that access was
                            // granted.
                            if (listener != null) {
                                listener.todo();
                            }
                        }
                    })
                    .setPositiveButtonColor(R.color.doc88_blue)
                    .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            if (listener != null) {
                                listener.todo();
                            }
                        }
                    })
                    .setNegativeButtonColor(R.color.doc88_gray_99);
            builder.create().show();
        }
    }

    /**
     * 请求权限，Android 11 以上单独处理存储权限
     */
    public static void requestPermissionsCompat(final BaseActivity activity, final PermissionCallback callback, int requestCode, String... permissions) {
        // Android 11 以下的申请存储权限的逻辑
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 30) {
            // Unlike requestPermissions, this method calls callback without a null check, so the
            // callback must be non-null.
            if (!PermissionUtils.isAllGranted(activity, permissions)) {
                PermissionUtils.requestPermissions(activity, callback, requestCode, PermissionUtils.getDeniedPermissions(activity, permissions));
            } else {
                callback.onGranted2(requestCode);
            }
        } else if (Build.VERSION.SDK_INT >= 30) {
            // 去掉 WRITE_EXTERNAL_STORAGE 后申请其余被拒绝的权限，
            // 需要时再引导用户开启所有文件访问权限
            List<String> deniedPermissions = PermissionUtils.getDeniedPermissions(activity, permissions);
            // This becomes true only when WRITE_EXTERNAL_STORAGE was among the denied permissions
            // and all-files access is still missing; it then selects the all-files dialog.
            boolean readStorageGranted = false;
            if (deniedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // On API 30 and above, write access is handled through all-files access, so this
                // permission is taken out of the runtime request.
                deniedPermissions.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                readStorageGranted = PermissionUtils.needsManageAllFilesPermission();
            }
            if (deniedPermissions.size() > 0) {
                // The remaining denied permissions go through the normal flow, which reports to
                // the callback asynchronously.
                PermissionUtils.requestPermissions(activity, callback, requestCode, deniedPermissions);
            }
            if (readStorageGranted) {
                // The activity is finished after either dialog button is pressed. This dialog can
                // open alongside the runtime request above.
                PermissionUtils.showManageAllFilesDialog(activity, activity::finish);
            }
            // The callback is invoked here only when nothing had to be requested. When only the
            // all-files dialog was shown, the callback is never invoked.
            if (deniedPermissions.size() == 0 && !readStorageGranted) {
                callback.onGranted2(requestCode);
            }
        } else {
            callback.onGranted2(requestCode);
        }
    }

    /**
     * Copies the elements into a new ArrayList and returns null for a null or empty array.
     */
    static <T> ArrayList<T> toArrayList(T... elements) {
        if (elements == null || elements.length == 0) return null;
        final ArrayList<T> list = new ArrayList<T>(elements.length);
        for (final T element : elements) {
            list.add(element);
        }
        return list;
    }

    /**
     * Receives the result of a request together with the requestCode the caller passed in.
     */
    public interface PermissionCallback {
        // 申请权限成功
        public void onGranted2(int requestCode);

        // 申请失败
        public void onDenied2(int requestCode);
    }

    /**
     * Run when the all-files-access dialog is closed with either button.
     */
    public interface DoRequestPermissionListener {
        public void todo();
    }
}
