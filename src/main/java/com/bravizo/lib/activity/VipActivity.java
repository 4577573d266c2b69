/*
 * VIP purchase screen: an account area (avatar, name, VIP badge, cloud storage usage) above a
 * horizontal list of VIP packages and a vertical list of VIP rights. loadData sends two
 * independent requests, one for the account config and one for packages and rights, and each
 * callback fills its own views; account failures fall back to showDefaultInfo. Tapping the open
 * button asks the server for a WeChat prepay order for the selected package and sends it to WeChat
 * as a PayReq. A StatusEvent with code 0 and message "PAY_VIP" arriving over EventBus runs
 * loadData again so the new VIP state shows.
 */
package com.bravizo.lib.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.diyview.FaceImageView;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.VipRightAdapter;
import com.bravizo.lib.adapter.VipPackageAdapter;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.VipPackage;
import com.bravizo.lib.model.VipRightItem;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.lib.model.eventbus.StatusEvent;
import com.bravizo.lib.utils.UserSessionManager;
import com.bravizo.lib.utils.AvatarHelper;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends BaseActivity {
    /**
     * The same list object is passed to rightAdapter and is later cleared and refilled in place
     * rather than replaced.
     */
    private List<VipRightItem> rightList;
    private VipRightAdapter rightAdapter;
    private RecyclerView rightRecyclerView;
    private VipPackageAdapter packageAdapter;
    /**
     * Shared with packageAdapter the same way as rightList; the adapter's selected position
     * indexes into this list.
     */
    private List<VipPackage> packageList;
    private RecyclerView packageRecyclerView;
    private FaceImageView faceImage;
    private TextView faceText;
    private View vipImage;
    private ProgressBar cloudProgressBar;
    private TextView cloudSpaceText;
    private TextView nameText;
    /**
     * Starts false, becomes true only after a pay-scene response with result 1 has filled both
     * lists, and goes back to false on any other pay-scene outcome except a response with no
     * result key.
     */
    private boolean hasLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        initViews();
        loadData();
        // Registration here is paired with unregister in onDestroy, so pay events only reach this
        // activity while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * WeChat's answer to the PAY_VIP request, handed on by WXPayEntryActivity: after a payment the
     * account, VIP state included, is read from the server again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayStatus(StatusEvent event) {
        // The message must match the extData tag put on the PayReq in initViews, so other status
        // events posted with code 0 do not trigger a reload.
        if (event.getCode() == 0 && "PAY_VIP".equals(event.getMessage())) {
            loadData();
        }
    }

    private void initViews() {
        ViewHelper.setOnClick(this, R.id.vip_opening_up, view -> {
            // The user is asked to wait when packages are not loaded yet; the order request below
            // is sent in either case.
            if (!hasLoaded) {
                showToast("请稍候");
            }
            // The selected index of the package list is sent as the package choice; the response
            // carries the fields of a WeChat prepay order.
            ApiManager.getInstance().getPayQrcode(packageAdapter.getSelectedPosition(), new ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.has("result")) {
                            int result = obj.getInt("result");
                            // Any other result, or a missing prepayid, ends here with no feedback
                            // to the user.
                            if (result == 1 && obj.has("prepayid")) {
                                // The API is created without an app id and then registered with
                                // the application's appId before any request is sent.
                                IWXAPI api = WXAPIFactory.createWXAPI(VipActivity.this, null);
                                api.registerApp(Doc88Application.appId);
                                PayReq request = new PayReq();
                                // Every PayReq field is copied unchanged from the server response;
                                // sign is computed over these values, so altering any of them
                                // would make WeChat reject the order.
                                request.appId = obj.getString("appid");
                                request.partnerId = obj.getString("partnerid");
                                request.prepayId = obj.getString("prepayid");
                                request.nonceStr = obj.getString("noncestr");
                                request.timeStamp = obj.getString("timestamp");
                                request.packageValue = obj.getString("package");
                                request.sign = obj.getString("sign");
                                request.extData = "PAY_VIP";
                                Toast.makeText(VipActivity.this, "请稍候", Toast.LENGTH_SHORT).show();
                                api.sendReq(request);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                }
            });
        });
        ViewHelper.setOnClick(this, R.id.back, this::onBackClick);

        packageRecyclerView = ViewHelper.findView(this, R.id.vip_package_rv);
        rightRecyclerView = ViewHelper.findView(this, R.id.vip_package_right_rv);
        faceImage = ViewHelper.findView(this, R.id.vip_package_face);
        faceText = ViewHelper.findView(this, R.id.vip_package_face_text);
        nameText = ViewHelper.findView(this, R.id.vip_package_name);
        vipImage = ViewHelper.findView(this, R.id.vip_package_vip_img);
        cloudProgressBar = ViewHelper.findView(this, R.id.vip_package_cloud_storage_space_progress_bar);
        cloudSpaceText = ViewHelper.findView(this, R.id.vip_package_cloud_storage_space_txt);

        packageList = new ArrayList<>();
        packageAdapter = new VipPackageAdapter(this, packageList);
        packageRecyclerView.setLayoutManager(new WrapLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        packageRecyclerView.setAdapter(packageAdapter);
        rightList = new ArrayList<>();
        rightAdapter = new VipRightAdapter(this, rightList);
        rightRecyclerView.setLayoutManager(new WrapLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rightRecyclerView.setAdapter(rightAdapter);
    }

    private void onBackClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * Offline, only a toast appears: no request is sent and neither the views nor hasLoaded
     * change. Online, the two requests run independently, in no fixed order between their
     * callbacks.
     */
    private void loadData() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            ApiManager.getInstance().getConfigJson(new ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    // The response may arrive after the user has left; the guard keeps a closing
                    // activity's views from being updated.
                    if (isFinishing()) {
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(response);
                        String str_result = JsonHelper.getStringOrEmpty(obj, "result");
                        // This endpoint signals success with the string "0", unlike the pay
                        // endpoints, which use the integer 1.
                        if ("0".equals(str_result)) {
                            // config_json is Base64-encoded JSON; the decoded bytes become a
                            // String in the platform default charset.
                            String config_json = new String(Base64Util.decode(obj.getString("config_json")));
                            JSONObject obj2 = new JSONObject(config_json);
                            String is_login = JsonHelper.getStringOrEmpty(obj2, "iflogin");
                            if ("1".equals(is_login)) {
                                final DocumentRecord2 record = UserSessionManager.parseUserInfo(obj2);
                                String openId = JsonHelper.getStringOrEmpty(obj2, "openid");
                                // A non-empty openid is needed to show the avatar, name and badge;
                                // otherwise the defaults are shown, but the disk capacity below is
                                // still fetched and can overwrite the default usage text.
                                if (openId.length() > 0) {
                                    String is_paid_vip = JsonHelper.getStringOrEmpty(obj2, "is_paid_vip");
                                    if (is_paid_vip.equals("1")) {
                                        vipImage.setBackground(ContextCompat.getDrawable(VipActivity.this, R.mipmap.icon_personal_vip));
                                    } else {
                                        vipImage.setBackground(ContextCompat.getDrawable(VipActivity.this, R.mipmap.icon_personal_vip_gray));
                                    }
                                    AvatarHelper.showAvatar(VipActivity.this, record.readSource(),
                                            record.readCoverUrl(), JsonHelper.getStringOrEmpty
                                                    (obj2, "u_id"), faceImage, faceText);
                                    // The name label shows the record's readCoverUrl(), the same
                                    // value passed to showAvatar above.
                                    nameText.setText(record.readCoverUrl());
                                } else {
                                    showDefaultInfo();
                                }

                                UserSessionManager.fetchDiskCapacity(VipActivity.this, new UserSessionManager.DiskCapacityCallback() {
                                    @Override
                                    public void onCapacity(String used, String total, String thumbUsage) {
                                        String strTip = String.format(Locale.getDefault(), "云空间使用情况（%s / %s）",
                                                FileUtils2.formatSize(Double.parseDouble(used)),
                                                FileUtils2.formatSize(Double.parseDouble(total)));
                                        cloudSpaceText.setText(strTip);
                                        // With max 100 the progress value reads directly as a
                                        // percentage.
                                        cloudProgressBar.setMax(100);
                                        // Usage is a truncated percentage: used "512" and total
                                        // "2048" give 51200 / 2048 = 25; used "1" and total "3"
                                        // give 33.33, which becomes 33. A total of "0" makes the
                                        // division Infinity or NaN, which the int cast turns into
                                        // Integer.MAX_VALUE or 0 and ProgressBar clamps to 0..100.
                                        int progress = (int) ((Double.parseDouble(used) * 100) / (Double.parseDouble(total)));
                                        cloudProgressBar.setProgress(progress);
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        t.printStackTrace();
                                    }
                                });
                            } else {
                                showDefaultInfo();
                            }
                            // Permissions are applied for every "0" result, logged in or not.
                            UserSessionManager.applyPermissions(obj2);
                        } else {
                            showDefaultInfo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDefaultInfo();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    showDefaultInfo();
                    t.printStackTrace();
                }
            });

            ApiManager.getInstance().getPayScene(new ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    if (isFinishing()) {
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A response without result changes nothing, not even hasLoaded.
                        if (obj.has("result")) {
                            int result = obj.getInt("result");
                            if (result == 1) {
                                JSONArray packageArray = obj.getJSONArray("vip_pay_data");
                                // Clearing first makes a reload after payment replace the packages
                                // instead of appending duplicates.
                                packageList.clear();
                                for (int i = 0; i < packageArray.length(); i++) {
                                    JSONObject o = packageArray.getJSONObject(i);
                                    // Labels are built from raw strings: time_num "12",
                                    // present_price "30" and average_price "0.1" give "12VIP",
                                    // "30" and "仅需0.1元/天".
                                    packageList.add(new VipPackage(JsonHelper.getStringOrEmpty(o,
                                            "time_num") + "VIP", JsonHelper.getStringOrEmpty(o, "present_price"),
                                            "仅需" + JsonHelper.getStringOrEmpty(o, "average_price") + "元/天"));
                                }
                                JSONArray rightArray = obj.getJSONArray("vip_right_data");
                                rightList.clear();
                                for (int i = 0; i < rightArray.length(); i++) {
                                    JSONObject o = rightArray.getJSONObject(i);
                                    rightList.add(new VipRightItem(JsonHelper.getStringOrEmpty(o,
                                            "imgurl"), JsonHelper.getStringOrEmpty(o, "title"),
                                            JsonHelper.getStringOrEmpty(o, "sub_title"),
                                            JsonHelper.getStringOrEmpty(o, "desc")));
                                }
                                // Both adapters are refreshed only after both lists are fully
                                // rebuilt.
                                packageAdapter.notifyDataSetChanged();
                                rightAdapter.notifyDataSetChanged();
                                hasLoaded = true;
                            } else {
                                hasLoaded = false;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hasLoaded = false;
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    hasLoaded = false;
                }
            });
        } else {
            ToastUtils.showToast(this, getString(R.string.str_check_net_please));
        }
    }

    /**
     * Resets only the account area to a logged-out look: placeholder face, empty texts, zero usage
     * and grey badge; the package and right lists are left untouched.
     */
    private void showDefaultInfo() {
        // Called from network callbacks, which may run after the screen has begun closing.
        if (isFinishing()) {
            return;
        }
        faceImage.setImageResource(R.mipmap.icon_personal_face);
        faceText.setText("");
        nameText.setText("");
        cloudSpaceText.setText("云空间使用情况（0MB / 0GB）");
        cloudProgressBar.setMax(100);
        cloudProgressBar.setProgress(0);
        vipImage.setBackground(ContextCompat.getDrawable(this, R.mipmap.icon_personal_vip_gray));
    }
}
