/*
 * Shows a full-screen download popup for one document: its details, its price and VIP discount,
 * and a VIP purchase flow. The constructor binds the views, fills in the document fields, then
 * fetches VIP packages and rights in the background into two recycler lists and sets
 * vipDataLoaded. The host activity registers callbacks through the setters, then drives the popup
 * with showPriceInfo, showWaiting and the purchase-result methods. showLayoutState keeps exactly
 * one of the info, VIP-pay, callback and VIP-callback panels visible. Clicks go through
 * onViewClicked, which calls host listeners, switches panels or requests a payment order that is
 * handed to the WeChat SDK.
 */
package com.bravizo.lib.popup;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.manager.WrapLinearLayoutManager;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.doc88lib.util.ViewUtils;
import com.bravizo.doc88lib.util.FileUtils2;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.VipRightAdapter2;
import com.bravizo.lib.adapter.VipPackageAdapter;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.VipPackage;
import com.bravizo.lib.model.VipRightItem;
import com.bravizo.lib.utils.DocIconHelper;
import com.bravizo.lib.utils.DateFormatUtils;
import com.bravizo.reader.model.db.DocumentRecord;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A PopupWindow whose host reacts to user actions only through the four OnClickListener fields,
 * each invoked with a null View.
 */
public class DocDownloadPopup extends PopupWindow {

    /**
     * Root of the inflated layout; the touch listener and showPriceInfo look up child views from
     * it.
     */
    public View popupView;
    private DocumentRecord document;
    private BaseActivity activity;
    private View.OnClickListener dismissListener;
    private View.OnClickListener sourceClickListener;
    private View.OnClickListener xdfClickListener;
    private View.OnClickListener payClickListener;

    private ImageView iconImage;
    private ImageView callbackImage;
    private TextView priceText;
    private TextView callbackButton;
    private TextView callbackVipTitleText;
    private TextView callbackVipDesText;
    private TextView callbackTitleText;
    private TextView callbackDesText;
    private TextView nameText;
    private TextView uploadTimeText;
    private TextView pageCountText;
    private TextView sizeText;
    private TextView formatText;
    private View vipLayout;
    private View callbackVipLayout;
    private View callbackLayout;
    private View priceBackView;
    private View infoLayout;
    private View waitingView;
    private View xdfView;
    private View vipPayLayout;

    /**
     * Set by showPurchaseSuccess and cleared by showPurchaseFailure; the callback button reads it
     * to choose between closing and returning to the info panel.
     */
    private boolean paymentFinished;
    /**
     * Only stored and returned here, for the host to read back later.
     */
    private String paySource;

    /**
     * Panel ids understood by showLayoutState; each selects the single panel left visible.
     */
    private static final int STATE_INFO = 0;
    private static final int STATE_VIP_PAY = 1;
    private static final int STATE_CALLBACK = 2;
    private static final int STATE_CALLBACK_VIP = 3;

    private RecyclerView vipPackageRecycler;
    private RecyclerView vipRightRecycler;
    private VipPackageAdapter vipPackageAdapter;
    private VipRightAdapter2 vipRightAdapter;
    private List<VipPackage> vipPackageItems;
    private List<VipRightItem> vipRightItems;

    /**
     * True only after a response with result 1 has filled both lists; any failed or unsuccessful
     * load leaves it false.
     */
    private boolean vipDataLoaded = false;

    /**
     * The document must be assigned before bindViews, which reads it right away. loadVipData runs
     * after bindViews because its callback fills the lists and adapters created there.
     */
    public DocDownloadPopup(BaseActivity activity, DocumentRecord record){
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popup_doc_download, null);
        this.document = record;
        bindViews(popupView);
        loadVipData();
        setContentView(popupView);
        // Both sizes match the parent so the popup covers the screen, which lets the touch
        // listener below see taps above the board.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.botto_popup_animation_style);
        setBackgroundDrawable(new ColorDrawable(0));
        // Consumes every touch on the root and dismisses on release above the board's top.
        // Example: board top 600 and release at y 400 dismisses; release at y 700 keeps the popup
        // open.
        this.popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int top = popupView.findViewById(R.id.popup_doc_download_board).getTop();
                int y = (int)motionEvent.getY();
                if( motionEvent.getAction() == MotionEvent.ACTION_UP ){
                    if( y < top ){
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Caches the views, routes the clickable ids to onViewClicked and fills the static document
     * fields. It needs a non-null document whose alternate format is non-null, because the format
     * is upper-cased.
     */
    private void bindViews(View popupView){
        iconImage = popupView.findViewById(R.id.popup_doc_download_icon);
        callbackImage = popupView.findViewById(R.id.popup_doc_download_callback_img);
        priceText = popupView.findViewById(R.id.popup_doc_download_price);
        callbackButton = popupView.findViewById(R.id.popup_doc_download_callback_btn);
        callbackVipTitleText = popupView.findViewById(R.id.popup_doc_download_callback_vip_title);
        callbackVipDesText = popupView.findViewById(R.id.popup_doc_download_callback_vip_des);
        callbackTitleText = popupView.findViewById(R.id.popup_doc_download_callback_title);
        callbackDesText = popupView.findViewById(R.id.popup_doc_download_callback_des);
        nameText = popupView.findViewById(R.id.popup_doc_download_name_txt);
        uploadTimeText = popupView.findViewById(R.id.uploadTime);
        pageCountText = popupView.findViewById(R.id.popup_doc_page_count);
        sizeText = popupView.findViewById(R.id.popup_doc_download_size);
        formatText = popupView.findViewById(R.id.popup_doc_download_format);
        vipLayout = popupView.findViewById(R.id.popup_doc_download_vip_layout);
        callbackVipLayout = popupView.findViewById(R.id.popup_doc_download_callback_vip_layout);
        callbackLayout = popupView.findViewById(R.id.popup_doc_download_callback_layout);
        priceBackView = popupView.findViewById(R.id.popup_doc_download_price_back);
        infoLayout = popupView.findViewById(R.id.popup_doc_download_info_layout);
        vipPayLayout = popupView.findViewById(R.id.popup_doc_download_vip_pay_layout);
        waitingView = popupView.findViewById(R.id.popup_doc_download_waiting);
        xdfView = popupView.findViewById(R.id.popup_doc_download_xdf);
        ViewHelper.setOnClick(popupView, R.id.popup_doc_download_background, this::onViewClicked);
        ViewHelper.setOnClick(popupView, R.id.popup_doc_download_source, this::onViewClicked);
        ViewHelper.setOnClick(popupView, R.id.popup_doc_download_xdf, this::onViewClicked);
        ViewHelper.setOnClick(popupView, R.id.popup_doc_download_vip_pay_layout, this::onViewClicked);
        ViewHelper.setOnClick(popupView, R.id.popup_doc_download_price_back, this::onViewClicked);
        ViewHelper.setOnClick(popupView, R.id.vip_opening_up, this::onViewClicked);
        ViewHelper.setOnClick(popupView, R.id.popup_doc_download_callback_vip_btn, this::onViewClicked);
        ViewHelper.setOnClick(popupView, R.id.popup_doc_download_callback_btn, this::onViewClicked);
        // Start on the info panel with the back button hidden.
        showLayoutState(STATE_INFO);
        nameText.setText(document.getTitle());
        uploadTimeText.setText(document.getTitle());
        pageCountText.setText("页数：" + document.getPagecount());
        // Initial size text, built from the record; showPriceInfo replaces it when the size it
        // receives parses as a number.
        sizeText.setText("大小：" + FileUtils2.formatSize(document.getOffsetStart()));
        DocIconHelper.setDocIcon(activity, iconImage, document.getDocFormatAlt(), document.getP_code(), "");
        formatText.setText("格式：" + document.getDocFormatAlt().toUpperCase());
        // The xdf entry is shown only when the application's current user reports VIP.
        if (Doc88Application.getCurrentUser().isVipUser()) {
            xdfView.setVisibility(View.VISIBLE);
        } else {
            xdfView.setVisibility(View.GONE);
        }
        //init recyclerView
        vipPackageRecycler = (RecyclerView) ViewHelper.findView(popupView,R.id.vip_package_rv);
        vipRightRecycler = (RecyclerView) ViewHelper.findView(popupView,R.id.vip_package_right_rv);
        vipPackageItems = new ArrayList<>();
        vipPackageAdapter = new VipPackageAdapter(activity, vipPackageItems);
        // Packages scroll in one horizontal row; the adapter's selected position later picks the
        // package to pay for.
        vipPackageRecycler.setLayoutManager(new WrapLinearLayoutManager(activity, RecyclerView.HORIZONTAL,false));
        vipPackageRecycler.setAdapter(vipPackageAdapter);

        vipRightItems = new ArrayList<>();
        vipRightAdapter = new VipRightAdapter2(activity, vipRightItems);
        // Rights are laid out in a vertical grid with three columns.
        vipRightRecycler.setLayoutManager(new GridLayoutManager(activity,3,GridLayoutManager.VERTICAL,false));
        vipRightRecycler.setAdapter(vipRightAdapter);
    }

    /**
     * Without a network it only shows a toast, so both lists stay empty and vipDataLoaded stays
     * false.
     */
    private void loadVipData(){
        if(NetworkUtils.isNetworkAvailable(activity)){
            ApiManager.getInstance().getPayScene(new ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    // Drop the response if the activity is finishing, so no views or adapters of a
                    // closing screen are touched.
                    if( activity.isFinishing()){
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A response with no result key leaves the lists and the flag unchanged.
                        if (jsonObject.has("result")) {
                            if(jsonObject.getInt("result") == 1){
                                JSONArray packageArray = jsonObject.getJSONArray("vip_pay_data");
                                // Clearing first keeps repeated loads from stacking duplicate
                                // entries.
                                vipPackageItems.clear();
                                for (int i = 0; i < packageArray.length(); ++i) {
                                    JSONObject obj = packageArray.getJSONObject(i);
                                    // Each package gets a title of the time_num value plus VIP,
                                    // the present price, and a per-day label built from
                                    // average_price.
                                    vipPackageItems.add(new VipPackage(
                                            JsonHelper.getStringOrEmpty(obj, "time_num") + "VIP",
                                            JsonHelper.getStringOrEmpty(obj, "present_price"),
                                            "仅需" + JsonHelper.getStringOrEmpty(obj, "average_price") + "元/天"));
                                }

                                JSONArray rightArray = jsonObject.getJSONArray("vip_right_data");
                                vipRightItems.clear();
                                for (int i = 0; i < rightArray.length(); ++i) {
                                    JSONObject obj = rightArray.getJSONObject(i);
                                    vipRightItems.add(new VipRightItem(
                                            JsonHelper.getStringOrEmpty(obj, "imgurl"),
                                            JsonHelper.getStringOrEmpty(obj, "title"),
                                            JsonHelper.getStringOrEmpty(obj, "sub_title"),
                                            JsonHelper.getStringOrEmpty(obj, "desc")));
                                }
                                // Both adapters refresh only after both lists are filled, so the
                                // views never show only half a response.
                                vipPackageAdapter.notifyDataSetChanged();
                                vipRightAdapter.notifyDataSetChanged();
                                vipDataLoaded = true;
                            }else{
                                vipDataLoaded = false;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        vipDataLoaded = false;
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    e.printStackTrace();
                    vipDataLoaded = false;
                }
            });
        } else {
            ToastUtils.showToast(DocDownloadPopup.this.activity, activity.getString(R.string.str_check_net_please));
        }
    }

    /**
     * Prices arrive in hundredths and are shown with two decimals, so 1250 becomes 12.50 and 5
     * becomes 0.05. A docVipPrice of -1 means no VIP price, which hides the VIP line.
     */
    public void showPriceInfo(int docPrice, int docVipPrice, String size, String author, String uploadTime){
        if( !isShowing() && popupView == null ){
            return;
        }
        DecimalFormat df = new DecimalFormat("0.00");
        ViewUtils.setTextValue(priceText, df.format((double)docPrice / 100) + "元");
        TextView priceVipText = popupView.findViewById(R.id.popup_doc_download_price_vip);
        TextView uploadTimeText = popupView.findViewById(R.id.uploadTime);
        // uploadTime is in seconds and is multiplied by 1000 for milliseconds. It is parsed before
        // size, so a non-numeric upload time also skips the size update, because both share this
        // catch.
        try {
            uploadTimeText.setText("上传人：" + author + " · 上传时间：" + DateFormatUtils.INSTANCE.convertDateFormatOfString(Long.parseLong(uploadTime) * 1000));
            ViewUtils.setTextValue(sizeText, "大小：" + FileUtils2.formatSize(Double.parseDouble(size)));
        }catch (Exception e){
            e.printStackTrace();
        }
        if( docVipPrice != -1){
            ViewUtils.setViewVisibility(priceVipText, View.VISIBLE);
            ViewUtils.setTextValue(priceVipText, "(VIP折扣金额：" + df.format((double)docVipPrice / 100) + "元)");
            // VIP state comes from the READER_SETTINGS preference and defaults to false, not from
            // the current-user check used in bindViews.
            boolean isVip = activity.getSharedPreferences("READER_SETTINGS", Context.MODE_PRIVATE).getBoolean("VIP_STATE", false);
            if( isVip) {
                // For a VIP the full price is greyed and struck through and the VIP pay entry is
                // hidden; otherwise the price is orange and the entry is shown.
                ViewUtils.setTextColorRes(priceText, ContextCompat.getColor(activity, R.color.doc88_gray_99));
                ViewUtils.setPaintFlags(priceText, Paint.STRIKE_THRU_TEXT_FLAG);
                ViewUtils.setViewVisibility(vipPayLayout, View.GONE);
            }else{
                ViewUtils.setTextColorRes(priceText, ContextCompat.getColor(activity, R.color.doc88_orange));
                ViewUtils.setViewVisibility(vipPayLayout, View.VISIBLE);
            }
        }else{
            priceVipText.setVisibility(View.GONE);
            priceVipText.setText("0.00");
        }
    }

    /**
     * Only adds the waiting overlay on top of the current panel; the next showLayoutState call
     * hides it again.
     */
    public void showWaiting(){
        waitingView.setVisibility(View.VISIBLE);
    }

    public void setPaySource(String source){
        this.paySource = source;
    }

    public String  getPaySource(){
        return paySource;
    }


    public DocumentRecord getDocument(){
        return this.document;
    }

    public void setDismissListener(View.OnClickListener l){
        this.dismissListener = l;
    }

    public void setSourceClickListener(View.OnClickListener l){
        this.sourceClickListener = l;
    }

    public void setXdfClickListener(View.OnClickListener l){
        this.xdfClickListener = l;
    }

    public void setPayClickListener(View.OnClickListener l){
        this.payClickListener = l;
    }

    /**
     * Each dismissal through this method, including taps above the board and the xdf and callback
     * buttons, also notifies dismissListener after the window closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if( dismissListener != null){
            dismissListener.onClick(null);
        }
    }

    /**
     * Every host listener is called with a null View, so listeners must not use their argument.
     */
    public void onViewClicked(View view){
        int viewId = view.getId();
        if( viewId == R.id.popup_doc_download_source ){
            if( sourceClickListener != null){
                sourceClickListener.onClick(null);
            }
        } else if (viewId == R.id.popup_doc_download_xdf) {
            if (xdfClickListener != null) {
                xdfClickListener.onClick(null);
            }
            // Dismissing after the xdf listener runs means dismissListener fires right after it.
            dismiss();
        } else if( viewId == R.id.popup_doc_download_price_back ){
            showLayoutState(STATE_INFO);
        } else if( viewId == R.id.popup_doc_download_callback_btn ){
            // After a successful purchase the button closes the popup; after a failure it returns
            // to the info panel so the user can pay again.
            if( paymentFinished ) {
                dismiss();
            }else{
                showLayoutState(STATE_INFO);
            }
        } else if( viewId == R.id.popup_doc_download_callback_vip_btn ){
            // After a VIP purchase, return to info with the price struck through and the VIP entry
            // hidden, matching what showPriceInfo shows a VIP.
            showLayoutState(STATE_INFO);
            vipPayLayout.setVisibility(View.GONE);
            priceText.setTextColor(ContextCompat.getColor(activity,R.color.doc88_gray_99));
            priceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (viewId == R.id.vip_opening_up) { //开通会员

            if(!vipDataLoaded){
                activity.showToast("请稍候");
            }
            // Requests an order for the selected package position. Only a result of 1 with a
            // prepayid builds the SDK request, and a missing field throws and sends nothing.
            ApiManager.getInstance().getPayQrcode(vipPackageAdapter.getSelectedPosition(), new ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            if (jsonObject.getInt("result") == 1) {
                                if (jsonObject.has("prepayid")) {
                                    IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, null);
                                    // The SDK instance is registered with the application's app id
                                    // before the request is sent, while the request itself carries
                                    // the appid from the response.
                                    msgApi.registerApp(Doc88Application.appId);
                                    PayReq req = new PayReq();
                                    req.appId = jsonObject.getString("appid");
                                    req.partnerId = jsonObject.getString("partnerid");
                                    req.prepayId = jsonObject.getString("prepayid");
                                    req.nonceStr = jsonObject.getString("noncestr");
                                    req.timeStamp = jsonObject.getString("timestamp");
                                    req.packageValue = jsonObject.getString("package");
                                    req.sign = jsonObject.getString("sign");
                                    // Tags the request as a VIP payment.
                                    req.extData = "PAY_VIP";
                                    Toast.makeText(activity, "请稍候", Toast.LENGTH_SHORT).show();
                                    msgApi.sendReq(req);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    e.printStackTrace();
                }
            });
        }
        else if (viewId == R.id.popup_doc_download_vip_pay_layout) {
            // HD and e-ink builds hand payment to the host listener; other builds open the
            // in-popup VIP package panel.
            if (Doc88Application.isHdBuild || Doc88Application.isEinkBuild) {
                if (payClickListener != null) {
                    payClickListener.onClick(null);
                }
            } else {
                showLayoutState(STATE_VIP_PAY);
                // The back button is shown after the panel switch; choosing STATE_INFO again hides
                // it.
                priceBackView.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    /**
     * Does nothing while hidden. The title uses the selected package, so packages must have loaded
     * for getSelectedItem to return an item.
     */
    public void showPaySuccess(String resultDesc){
        if( !isShowing() ){
            return;
        }
        showLayoutState(STATE_CALLBACK_VIP);
        ViewUtils.setTextValue(callbackVipTitleText, "恭喜您已成功购买" + vipPackageAdapter.getSelectedItem().getTitle());
        ViewUtils.setTextValue(callbackVipDesText, resultDesc);
    }

    /**
     * Does nothing while hidden; marks the purchase finished so the callback button closes the
     * popup.
     */
    public void showPurchaseSuccess(){
        if( !isShowing() ){
            return;
        }
        this.showLayoutState(STATE_CALLBACK);
        ViewUtils.setImageRes(callbackImage, R.mipmap.ic_ok_round_green);
        ViewUtils.setTextValue(callbackTitleText, "文档购买成功");
        ViewUtils.setTextValue(callbackButton, "完成");
        this.paymentFinished = true;
        ViewUtils.setViewVisibility(callbackDesText, View.GONE);
    }

    /**
     * Does nothing while hidden; clears paymentFinished so the callback button goes back to the
     * info panel for another try.
     */
    public void showPurchaseFailure(){
        if( !isShowing() ){
            return;
        }
        this.showLayoutState(STATE_CALLBACK);
        ViewUtils.setImageRes(callbackImage, R.mipmap.ic_close_round_red);
        ViewUtils.setTextValue(callbackTitleText, "支付失败");
        ViewUtils.setTextValue(callbackButton, "重新支付");
        this.paymentFinished = false;
        ViewUtils.setViewVisibility(callbackDesText, View.VISIBLE);
    }

    /**
     * Hides all five panels, including the waiting overlay, and then shows the one for the state;
     * any other value leaves them all hidden.
     */
    private void showLayoutState(int state){
        ViewUtils.setViewVisibility(waitingView , View.GONE);
        ViewUtils.setViewVisibility(infoLayout , View.GONE);
        ViewUtils.setViewVisibility(vipLayout , View.GONE);
        ViewUtils.setViewVisibility(callbackLayout , View.GONE);
        ViewUtils.setViewVisibility(callbackVipLayout, View.GONE);
        switch (state){
            case STATE_INFO:
                ViewUtils.setViewVisibility(infoLayout , View.VISIBLE);
                // The back button is hidden only for the info state and keeps its visibility for
                // the other states.
                ViewUtils.setViewVisibility(priceBackView, View.GONE);
                break;
            case STATE_VIP_PAY:
                ViewUtils.setViewVisibility(vipLayout , View.VISIBLE);
                break;
            case STATE_CALLBACK:
                ViewUtils.setViewVisibility(callbackLayout , View.VISIBLE);
                break;
            case STATE_CALLBACK_VIP:
                ViewUtils.setViewVisibility(callbackVipLayout , View.VISIBLE);
                break;
        }
    }
}
