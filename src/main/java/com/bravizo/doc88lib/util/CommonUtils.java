/*
 * Static helpers used across the library for network checks, system bar and keyboard handling,
 * opening other apps or app stores, file-extension tests and DES encryption. runWithNetworkConfirm
 * checks connectivity and, on mobile data only, shows a CommonDialog before it runs a
 * DoNetworkListener. The keyboard-hiding helpers call applyImmersiveFlags, which in turn depends
 * on checkDeviceHasNavigationBar. openApp falls back in order through isPackageInstalled,
 * isAppInstalledByList and openInMarket. The only shared state is the static store list and the
 * key fields.
 */
package com.bravizo.doc88lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bravizo.doc88lib.R;
import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.AppConfig;
import com.bravizo.doc88lib.dialog.CommonDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CommonUtils {
    /**
     * openApp tries these store packages in array order, and the first one found installed
     * receives the store intent, so earlier entries take priority.
     */
    private static String[] appStorePackages = {"", "com.qihoo.appstore", "com.oppo.market",
            "com.bbk.appstore", "com.xiaomi.market", "com.huawei.appmarket",
            "com.tencent.android.qqdownloader", "com.wandoujia.phoenix2", "com.dragon.android.pandaspace",
            "com.pp.assistant", "com.hiapk.marketpho"};

    /**
     * Returns true as soon as any reported network is CONNECTED, whatever its type. A missing
     * service or a null info array gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 有网络且不是wifi时先弹窗确认，否则直接执行
     */
    public static void runWithNetworkConfirm(Context mContext, boolean isHD, String msg, String positiveString, String negativeString, DoNetworkListener listener) {
        // The dialog appears only when some network is connected but Wi‑Fi is not. Offline or on
        // Wi‑Fi the listener runs at once, so the callback must itself cope with having no
        // connection.
        if (isNetworkAvailable(mContext) && !AppConfig.isWifiConnected(mContext)) {
            CommonDialog.Builder builder = new CommonDialog.Builder(mContext);
            builder.setIsHD(isHD);
            builder.setTitle("提示")
                    .setMessage(msg)
                    .setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.todo();
                            dialog.dismiss();
                        }

                    }).setPositiveButtonColor(R.color.doc88_blue)
                    .setNegativeButton(negativeString,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    ).setNegativeButtonColor(R.color.doc88_gray_99);
            CommonDialog d = builder.create();
            d.show();
        } else {
            listener.todo();
        }
    }

    /**
     * Starts from the framework's config_showNavigationBar boolean resource, then lets the
     * qemu.hw.mainkeys system property override it. "1" means hardware keys and so no bar, "0"
     * forces a bar, and any other value keeps the resource result.
     */
    public static boolean checkDeviceHasNavigationBar(Activity activity) {
        boolean hasNavigationBar = false;
        Resources rs = activity.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is reached by reflection because it is not public API. Any failure
            // is swallowed, and the resource value stands.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // get is a static method, so the receiver passed to invoke is ignored.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * 隐藏导航栏
     *
     * @param activity
     */
    public static void applyImmersiveFlags(Activity activity) {
        // The flags are set only when a navigation bar is detected. IMMERSIVE keeps the bar hidden
        // until the user swipes from the edge. The LAYOUT flags let content draw under the bars,
        // so the layout does not shift when the bars reappear.
        if (checkDeviceHasNavigationBar(activity)) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }


    /**
     * Key used by the one-argument desEncrypt.
     */
    private static String KEY = "DES_KEY_PLACEHOLDER";

    public static String LOGIN_KEY = "LOGIN_KEY_PLACEHOLDER";

    /**
     * 判断名称非空且不含点号
     */
    public static boolean isNameWithoutDot(String name) {
        // Null and empty both give false. For example, "abc" gives true and "a.b" gives false.
        if (name != null && name.length() > 0) {
            return !name.contains(".");
        }
        return false;
    }

    public static boolean isDocumentFileName(String filename) {
        if (filename == null) {
            return false;
        }
        // With no dot, lastIndexOf returns -1, so the whole name becomes the extension: "doc"
        // passes, and "report.DOCX" yields "docx". An empty string gives an empty extension and
        // false.
        String extension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
        return "doc".equals(extension) || "docx".equals(extension)
                || "ppt".equals(extension) || "pptx".equals(extension)
                || "xls".equals(extension) || "xlsx".equals(extension)
                || "caj".equals(extension);
    }

    /**
     * Callback for runWithNetworkConfirm. It runs when the user confirms, or at once when no
     * confirmation is needed.
     */
    public interface DoNetworkListener {
        void todo();
    }

    /**
     * 判断一个字符串是否全部由 "除了空格之外的" 可打印ascii字符组成
     */
    public static boolean isPrintableAscii(String str) {
        // The class runs from '!' to '~', which is every printable ASCII character except space.
        // The + rejects the empty string, matches() requires the whole string to fit, and a null
        // argument throws from matcher. The pattern is recompiled on every call.
        Pattern pattern = Pattern.compile("[!-~]+");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Only a message is set here. No title or buttons are added.
     */
    public static void showMessageDialog(Activity act, String message) {
        CommonDialog.Builder builder = new CommonDialog.Builder(act);
        builder.setMessage(message);
        CommonDialog d = builder.create();
        d.show();
    }

    /**
     * Delegates to the two-argument form with KEY.
     */
    public static byte[] desEncrypt(byte[] content) throws Exception {
        return desEncrypt(content, KEY);
    }

    public static byte[] desEncrypt(byte[] content, String key) throws Exception {
        // DESKeySpec uses the first 8 bytes of the key's default-charset encoding and throws
        // InvalidKeyException if there are fewer than 8.
        DESKeySpec desKS = new DESKeySpec(key.getBytes());
        SecretKeyFactory skFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = skFactory.generateSecret(desKS);
        // Plain "DES" leaves the mode and padding to the provider's default, so decryption must
        // use the same transformation.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);// 用密钥初始化Cipher对象
        return cipher.doFinal(content);
    }

    /**
     * 显示输入法
     *
     * @param context
     * @param editText
     */
    public static void showKeyboard(final Context context, final EditText editText) {
        // The 100 ms delay gives the view time to be attached and focused, because showSoftInput
        // typically has no effect before then.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, 0);
                }
            }
        }, 100);
    }


    /**
     * 隐藏输入法
     *
     * @param context
     * @param editText
     */
    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        // Only a BaseActivity gets its immersive flags and light status bar re-applied. For any
        // other context, only the keyboard is hidden.
        if (context instanceof BaseActivity) {
            BaseActivity act = (BaseActivity) context;
            applyImmersiveFlags(act);
            StatusBarUtils.setLightStatusBar(act, true);
        }
    }

    /**
     * 隐藏输入法和导航栏
     *
     * @param activity
     * @param editText
     */
    public static void hideKeyboardAndNavigationBar(Activity activity, EditText editText) {
        // Works like hideKeyboard but always re-applies the navigation flags and never touches the
        // status bar.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        applyImmersiveFlags(activity);
    }

    public static void openApp(Context context, String pkgName) {
        // Defaults to no store fallback, so a missing app produces a toast instead.
        openApp(context, pkgName, false);
    }

    /**
     * 跳转进入某个app
     *
     * @param packageName
     */
    public static void openApp(Context context, String packageName, boolean isOpenInMarket) {
        if (isPackageInstalled(context, packageName)) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } else {
            if (isOpenInMarket) {
                // Stores are tried in appStorePackages order, and only the first installed one is
                // opened. If none is installed, the method returns without any message.
                for (String packages : appStorePackages) {
                    if (isAppInstalledByList(context, packages)) {
                        openInMarket(context, packageName, packages);
                        return;
                    }
                }
            } else {
                String message = "";
                // The toast text is chosen by package name, with a generic message for every other
                // package.
                switch (packageName) {
                    case "com.tencent.mm":
                        message = "您没有安装微信";
                        break;
                    case "com.tencent.mobileqq":
                        message = "您没有安装QQ";
                        break;
                    case "com.eg.android.AlipayGphone":
                        message = "您没有安装支付宝";
                        break;
                    default:
                        message = "您没有安装此软件";
                        break;
                }
                ToastUtils.showToast(context, message);
            }
        }
    }

    /**
     * 判断包名是否存在
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // NameNotFoundException for an unknown package is the only signal used. Any other
            // exception propagates to the caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 判断应用（如应用市场）是否在已安装列表中
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isAppInstalledByList(Context context, String packageName) {
        // Builds the full installed-package list on every call. openApp calls this once per store,
        // so a long store list means repeated scans.
        PackageManager packageManager = context.getPackageManager();
        //存储的是应用包名
        List<String> pName = new ArrayList<>();
        //返回系统安装的所有APP信息
        List<PackageInfo> pInfo = packageManager.getInstalledPackages(0);
        //循环并取出包名保存
        if (pInfo != null) {
            for (int i = 0; i < pInfo.size(); i++) {
                pName.add(pInfo.get(i).packageName);
            }
        }
        return pName.contains(packageName);
    }

    public static boolean openInMarket(Context context, String packageName, String marketPkg) {
        boolean marketExist = false;
        try {
            // An empty or null package name returns false without starting anything.
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            Uri uri = Uri.parse("market://details?id=" + packageName);

            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // With a store package, the intent goes only to that store. Without one, the system
            // picks any handler of market URIs.
            if(!TextUtils.isEmpty(marketPkg)) {
                i.setPackage(marketPkg);
            }
            // NEW_TASK allows the start from a non-Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The result is true only when startActivity returns without throwing. A null context,
            // or an exception such as no matching activity, gives false.
            if (context != null) {
                context.startActivity(i);
                marketExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            marketExist = false;
        }
        return marketExist;

    }

    public static boolean isDocumentExtension(String ext) {
        // Same set as isDocumentFileName, but for a bare extension without the dot. Case is
        // ignored, and null gives false.
        return "doc".equalsIgnoreCase(ext)
                    || "docx".equalsIgnoreCase(ext)
                || "ppt".equalsIgnoreCase(ext)
                    || "pptx".equalsIgnoreCase(ext)
                || "xls".equalsIgnoreCase(ext)
                    || "xlsx".equalsIgnoreCase(ext)
                || "caj".equalsIgnoreCase(ext);
    }
}
