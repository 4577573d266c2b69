/*
 * Shows the signed-in user's profile, VIP expiry and cloud storage on a personal page, and routes
 * its menu taps to other screens. Each onResume calls getUserInfo. When online it fetches a
 * Base64-wrapped config JSON, records login and VIP flags in the READER_SETTINGS preferences and
 * fills the views. When offline it falls back to the stored login flag and the application's
 * current user. resetLoginState and updateVipExpiry are the shared paths that bring the views and
 * the VIP_STATE flag back in line. Taps go to one of two listeners, one gated on login and one
 * not, and all of these methods rely on the view fields that onCreateView sets.
 */
package com.bravizo.lib.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravizo.doc88lib.diyview.FaceImageView;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.DateFormatter;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.VipActivity;
import com.bravizo.lib.activity.LoginActivity;
import com.bravizo.lib.activity.RecycleBinActivity;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.activity.PersonalSettingActivity;
import com.bravizo.lib.activity.MyBoughtDocActivity;
import com.bravizo.lib.activity.WebViewActivity;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.LoginDialog;
import com.bravizo.lib.dialog.WebViewDialog;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.lib.model.eventbus.CloudDiskEvent;
import com.bravizo.lib.utils.UserSessionManager;
import com.bravizo.lib.utils.AvatarHelper;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PersonalFragment extends PlaceholderFragment {

    /**
     * Inflated once and kept across view recreation; onCreateView reuses it instead of inflating
     * again.
     */
    private ViewGroup rootView;
    private View toEditView;
    private TextView nicknameText;
    private FaceImageView faceImage;
    private TextView faceText; // 头像的文本
    private TextView storageText;
    private ProgressBar storageProgressBar;
    private View helpCenterView, systemSettingsView;
    private ImageButton messageButton;
    private View messagePointView;

    /**
     * Set by getInstance only when empty and overwritten in onCreate, so getInstance hands back
     * whichever instance the framework created most recently.
     */
    private static PersonalFragment instance;
    private TextView vipTimeText;
    private View vipArea;
    private View notVipArea;
    /**
     * Most recently opened VIP web dialog, kept so openVipPage can dismiss it before opening
     * another.
     */
    private WebViewDialog webDialog;


    public PersonalFragment() {
    }


    public static PersonalFragment getInstance() {
        if (instance == null) {
            instance = new PersonalFragment();
        }
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the framework-created instance so getInstance callers reach this fragment
        // rather than a separately constructed one.
        instance = this;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes profile, VIP and storage each time the page returns to the foreground,
        // including when the VIP dialog's script callback calls onResume.
        getUserInfo();
    }

    /**
     * Chooses between a network refresh and an offline fallback; each path ends by applying
     * permissions, from the fetched JSON or from the defaults.
     */
    public void getUserInfo() {
        if (!isAttached()) {
            return;
        }
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            ApiManager.getInstance().getConfigJson(new ApiCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject jsObj = new JSONObject(data);
                        // Only a result of "0" counts as success; the user data sits
                        // Base64-encoded under config_json and is decoded into a second JSON
                        // object.
                        if ("0".equals(JsonHelper.getStringOrEmpty(jsObj, "result"))) {
                            String decodeJson = new String(Base64Util.decode(jsObj.getString("config_json")));
                            JSONObject jsonObject = new JSONObject(decodeJson);
                            // 是否登录
                            if ("1".equals(JsonHelper.getStringOrEmpty(jsonObject, "iflogin"))) {
                                // 解析并缓存用户信息
                                DocumentRecord2 userInfo = UserSessionManager.parseUserInfo(jsonObject);
                                // 是否付费VIP
                                boolean isPaidVip = JsonHelper.getStringOrEmpty(jsonObject, "is_paid_vip").equals("1");

                                // The login and paid-VIP flags are written with commit, which
                                // writes synchronously, so later readers of READER_SETTINGS,
                                // including the offline branch below, see them at once.
                                SharedPreferences sp = getActivity().getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("READER_LOGIN_STATE", true);
                                editor.putBoolean("VIP_STATE_PAID", isPaidVip);
                                editor.commit();
                                // An empty openid leaves the default face and a blank nickname
                                // instead of loading an avatar.
                                if (JsonHelper.getStringOrEmpty(jsonObject, "openid").length() > 0) {
                                    AvatarHelper.showAvatar(getActivity(), userInfo.readSource(), userInfo.readCoverUrl(), JsonHelper.getStringOrEmpty(jsonObject, "u_id"), faceImage, faceText);
                                    nicknameText.setText(userInfo.readCoverUrl());
                                } else {
                                    faceImage.setImageResource(R.mipmap.icon_personal_face);
                                    faceText.setText("");
                                    nicknameText.setText("");
                                }
                                // VIP状态
                                updateVipExpiry(userInfo.readRevision());
                                // 更新网盘空间
                                UserSessionManager.fetchDiskCapacity(getActivity(), new UserSessionManager.DiskCapacityCallback() {

                                    @Override
                                    public void onCapacity(String usedSize, String totalSize, String percent) {
                                        String usedSizeFormated = FileUtils2.formatSize(Double.parseDouble(usedSize));
                                        String totalSizeFormated = FileUtils2.formatSize(Double.parseDouble(totalSize));

                                        String format = String.format(Locale.getDefault(), "云空间使用情况（%s / %s）", usedSizeFormated, totalSizeFormated);
                                        storageText.setText(format);

                                        storageProgressBar.setMax(100);
                                        // The progress value is computed from the two raw sizes
                                        // and truncated to an int on a 0–100 scale; for example,
                                        // used 512 and total 2048 give 512*100/2048 = 25.
                                        int progress = (int) ((Double.parseDouble(usedSize) * 100.0) / Double.parseDouble(totalSize));
                                        storageProgressBar.setProgress(progress);
                                    }
                                    @Override
                                    public void onError(Throwable throwable) {
                                        // 错误处理
                                        throwable.printStackTrace();
                                    }
                                });
                            } else {
                                // 未登录
                                SharedPreferences sp = getActivity().getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // When logged out, the login flag is removed rather than set to
                                // false; reads that default to false see the same result.
                                editor.remove("READER_LOGIN_STATE");
                                editor.commit();
                                resetLoginState();
                                storageText.setText("云空间使用情况（0MB / 0GB）");
                                storageProgressBar.setMax(100);
                                storageProgressBar.setProgress(0);
                            }

                            // Runs for every successful response, whether or not the user is
                            // logged in.
                            UserSessionManager.applyPermissions(jsonObject);

                        } else {
                            // A result other than "0" resets the views as if logged out, but
                            // leaves the stored login flag as it was.
                            resetLoginState();
                        }
                        // Tells the host to hide its waiting indicator and react to the refresh;
                        // the host must be a BaseActivity or the casts throw. This is reached only
                        // when parsing did not throw, since the catch below only resets the views.
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).hideWaiting();
                            ((BaseActivity) getActivity()).onUserInfoRefreshed();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        resetLoginState();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    resetLoginState();
                    t.printStackTrace();
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).hideWaiting();
                        ((BaseActivity) getActivity()).onUserInfoRefreshed();
                    }
                }
            });
        } else {
            // Offline: relies on the last stored login flag and redraws from the application's
            // cached user instead of the server.
            SharedPreferences sp = getActivity().getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
            if (sp.getBoolean("READER_LOGIN_STATE", false)) {
                DocumentRecord2 userInfo = Doc88Application.getCurrentUser();
                updateVipExpiry(userInfo.readRevision());
                nicknameText.setText(userInfo.readCoverUrl());
                // Here the avatar receives the cached user's readRemark value, where the online
                // path passes the response's u_id.
                AvatarHelper.showAvatar(getActivity(), userInfo.readSource(), userInfo.readCoverUrl(), userInfo.readRemark(), faceImage, faceText);
            } else {
                resetLoginState();
            }
            // Offline always falls back to the default permissions, whatever the login state.
            UserSessionManager.applyDefaultPermissions();
        }

    }

    /**
     * 重置登录状态
     */
    public void resetLoginState() {
        // Restores the default face and the "登录" nickname. Passing 0 to updateVipExpiry makes the
        // remaining time negative, so VIP_STATE is removed and the non-VIP area is shown.
        faceImage.setImageResource(R.mipmap.icon_personal_face);
        faceText.setText("");
        nicknameText.setText("登录");
        vipTimeText.setText("0");
        updateVipExpiry(0);
        // Posts a CloudDiskEvent carrying false on the default EventBus for any subscribers.
        EventBus.getDefault().post(new CloudDiskEvent(false));
    }

    /**
     * 刷新vip状态
     */
    private void updateVipStatus(String data) {
        if (!isAttached()) {
            return;
        }
        SharedPreferences sp = getActivity().getApplication().getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Takes a day count as text. "0" or a non-numeric value hides the VIP area and clears
        // VIP_STATE; any other number shows an expiry date counted from now.
        if (StringUtils.isNumeric(data)) {
            long leaveDays = Long.parseLong(data);
            if (data.equals("0")) {
                vipArea.setVisibility(View.GONE);
                notVipArea.setVisibility(View.VISIBLE);
                editor.remove("VIP_STATE");
            } else {
                vipArea.setVisibility(View.VISIBLE);
                notVipArea.setVisibility(View.GONE);
                // leaveDays is a long, so the millisecond product does not overflow int; for
                // example, "30" adds 30*86,400,000 = 2,592,000,000 ms to the current time.
                long l = System.currentTimeMillis() + leaveDays * 24 * 60 * 60 * 1000;
                String yyyyMMdd = DateFormatter.getyyyyMMdd(l);
                vipTimeText.setText(yyyyMMdd + "到期（还剩" + data + "天）");
                editor.putBoolean("VIP_STATE", true);
            }
        } else {
            vipArea.setVisibility(View.GONE);
            notVipArea.setVisibility(View.VISIBLE);
            editor.remove("VIP_STATE");
        }
        editor.commit();
    }

    /**
     * Takes the expiry as Unix seconds and stores VIP_STATE. It shows hours when less than a day
     * is left, otherwise days rounded up.
     */
    public void updateVipExpiry(long expiryLong) {
        if (!isAttached()) {
            return;
        }
        SharedPreferences sp = getActivity().getApplication().getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // 到期日期
        Date currentDate = new Date(expiryLong * 1000);
        // 定义日期格式化器
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 格式化日期为字符串
        String formattedDate = dateFormat.format(currentDate);
        // Whole hours left, truncated by integer division. An expiry 90,000 s after now gives 25
        // hours, while anything under 3,600 s gives 0 and counts as not VIP.
        long leaveMin = (expiryLong - (System.currentTimeMillis() / 1000)) / 60 / 60;
        // 值小于等于0 即为没有开通
        if (leaveMin <= 0) {
            editor.remove("VIP_STATE");
            // Clamped so that an expired date takes the same display branch below as having no
            // VIP.
            leaveMin = 0;
        } else {
            editor.putBoolean("VIP_STATE", true);
        }
        editor.commit();
        if (leaveMin == 0) {
            vipArea.setVisibility(View.GONE);
            notVipArea.setVisibility(View.VISIBLE);
        } else if (leaveMin < 24) {
            vipArea.setVisibility(View.VISIBLE);
            notVipArea.setVisibility(View.GONE);
            vipTimeText.setText(formattedDate + "到期（还剩" + leaveMin + "小时）");
        } else {
            vipArea.setVisibility(View.VISIBLE);
            notVipArea.setVisibility(View.GONE);
            // Rounds partial days up: 25 hours gives ceil(25/24.0) = 2 days, and 48 hours stays 2.
            long leaveDay = (long) Math.ceil(leaveMin / 24.0);
            vipTimeText.setText(formattedDate + "到期（还剩" + leaveDay + "天）");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated without a parent, then handed to the parent class's onCreateView, whose
            // returned group becomes the root.
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_personal, null);
            rootView = (ViewGroup) super.onCreateView(inflater, rootView, savedInstanceState);
        }
        faceImage = findViewSafely(getActivity(), rootView, R.id.personal_face);
        faceText = findViewSafely(getActivity(), rootView, R.id.personal_face_text);
        nicknameText = findViewSafely(getActivity(), rootView, R.id.personal_nickname);
        storageProgressBar = findViewSafely(getActivity(), rootView, R.id.personal_cloud_storage_space_progress_bar);
        storageText = findViewSafely(getActivity(), rootView, R.id.personal_cloud_storage_space_txt);

        toEditView = findViewSafely(getActivity(), rootView, R.id.personal_to_edit);

        helpCenterView = findViewSafely(getActivity(), rootView, R.id.personal_help_center);
        systemSettingsView = findViewSafely(getActivity(), rootView, R.id.personal_syste_O00OOOOOO00OO00O);
        messageButton = findViewSafely(getActivity(), rootView, R.id.personal_message);
        messagePointView = findViewSafely(getActivity(), rootView, R.id.personal_message_btn_point);

        vipTimeText = findViewSafely(getActivity(), rootView, R.id.personal_vip_time);
        vipArea = findViewSafely(getActivity(), rootView, R.id.personal_vip_area);
        notVipArea = findViewSafely(getActivity(), rootView, R.id.personal_not_vip_area);

        // These six targets go through the login check; the three below open their pages without
        // one.
        findViewSafely(getActivity(), rootView, R.id.personal_to_edit).setOnClickListener(this::onCheckLoginViewClick);
        findViewSafely(getActivity(), rootView, R.id.personal_vip).setOnClickListener(this::onCheckLoginViewClick);
        findViewSafely(getActivity(), rootView, R.id.personal_to_be_vip).setOnClickListener(this::onCheckLoginViewClick);
        findViewSafely(getActivity(), rootView, R.id.personal_to_charge_vip).setOnClickListener(this::onCheckLoginViewClick);
        findViewSafely(getActivity(), rootView, R.id.personal_my_bought).setOnClickListener(this::onCheckLoginViewClick);
        findViewSafely(getActivity(), rootView, R.id.personal_recycle_bin).setOnClickListener(this::onCheckLoginViewClick);

        findViewSafely(getActivity(), rootView, R.id.personal_help_center).setOnClickListener(this::onViewClicked);
        findViewSafely(getActivity(), rootView, R.id.personal_customer_service).setOnClickListener(this::onViewClicked);
        findViewSafely(getActivity(), rootView, R.id.personal_syste_O00OOOOOO00OO00O).setOnClickListener(this::onViewClicked);
        // Only shows a toast when offline; the data fetch itself is left to onResume.
        initData();
        return rootView;
    }


    private void initData() {
        initPlaceholder();
        checkNetwork();
    }


    private void initPlaceholder() {


    }


    private void checkNetwork() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToast(getActivity(), getString(R.string.str_check_net_please));
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Opens the help page, the customer service page or the settings screen. Taps that arrive when
     * the fragment is not added or has no activity are ignored.
     */
    public void onViewClicked(View view) {
        if (!isAdded()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.personal_help_center) {
            // The help page gets a title and display flags but no url extra.
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("title", "帮助中心");
            intent.putExtra("is_change_title", true);
            intent.putExtra("is_banner_yellow", false);
            getActivity().startActivity(intent);

        } else if (viewId == R.id.personal_customer_service) {
            // An analytics event is logged before this navigation.
            MobclickAgent.onEvent(getActivity(), "PERSONAL_CONTACT_SERVICE_CLICK");

            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("url", "https://api.readerapp.example/api/wx_client_center.php?state=contact");
            intent.putExtra("title", "联系客服");
            getActivity().startActivity(intent);

        } else if (viewId == R.id.personal_syste_O00OOOOOO00OO00O) {
            MobclickAgent.onEvent(getActivity(), "PERSONAL_SETTING_CLICK");
            Intent intent = new Intent(getActivity(), PersonalSettingActivity.class);
            getActivity().startActivity(intent);
        }
    }


    public void onCheckLoginViewClick(View view) {
        if (!isAdded()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // When logged in, the action is chosen by view id; when logged out, every target leads to
        // a login prompt instead.
        if (Doc88Application.isLogin()) {
            final int viewId = view.getId();
            if (viewId == R.id.personal_my_bought) {
                MobclickAgent.onEvent(getActivity(), "PERSONAL_MY_ORDER_CLICK");

                Intent intent = new Intent(getActivity(), MyBoughtDocActivity.class);
                getActivity().startActivity(intent);

            } else if (viewId == R.id.personal_recycle_bin) {
                MobclickAgent.onEvent(getActivity(), "PERSONAL_RECYCLE_BIN_CLICK");

                Intent intent = new Intent(getActivity(), RecycleBinActivity.class);
                getActivity().startActivity(intent);

            } else if (viewId == R.id.personal_vip
                    || viewId == R.id.personal_to_be_vip
                    || viewId == R.id.personal_to_charge_vip) {
                MobclickAgent.onEvent(getActivity(), "PERSONAL_OPEN_VIP_CLICK");
                // When either build flag is set, VIP opens in an in-app web dialog instead of
                // VipActivity.
                if (Doc88Application.isHdBuild || Doc88Application.isEinkBuild) {
                    openVipPage();
                } else {
                    Intent intent = new Intent(getActivity(), VipActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    startActivity(intent);
                }
            } else if (viewId == R.id.personal_to_edit) {
                MobclickAgent.onEvent(getActivity(), "PERSONAL_FACE_CLICK");
                // Outside those builds, this tap only records the event.
                if (Doc88Application.isHdBuild || Doc88Application.isEinkBuild) {
                    openVipPage();
                }
            }
        } else {
            if (Doc88Application.isHdBuild || Doc88Application.isEinkBuild) {
                // The setWxLoginListener callback opens the VIP page, whose script callback can
                // then trigger a refresh through onResume.
                LoginDialog loginDialog = new LoginDialog.Builder(getContext())
                        .setWxLoginListener((dialog, which) -> {
                            openVipPage();
                        }).create();
                loginDialog.show();
            } else {
                // 未登录跳转登录界面
                Intent intent2 = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent2);
            }

        }
    }

    private void openVipPage() {
        // Only one dialog is kept: any previous one is dismissed before a new one replaces the
        // field.
        if (webDialog != null) {
            webDialog.dismiss();
        }

        DocumentRecord2 userInfo = Doc88Application.getCurrentUser();
        WebViewDialog.Builder builder = new WebViewDialog.Builder(getContext());
        builder.setCloseBtnListener((dialog, which) -> {
            dialog.dismiss();
        });
        webDialog = builder.create();
        // The URL carries the cached user's readPublisher value as its token parameter, so a
        // current user must exist here.
        webDialog.setUrl("https://api.readerapp.example/api/client_api2.php?act=vip_open&token=" + userInfo.readPublisher());
        // When the page's script calls back, onResume re-runs getUserInfo so the new VIP state
        // appears.
        webDialog.setJavaScriptListener(() -> {
            onResume();
        });
        webDialog.show();
    }

}
