/*
 * Wraps Glide to load URLs, resource ids and bitmaps into ImageViews. Every load goes through
 * getRequestManager, so each request follows the lifecycle Glide derives from the given Context,
 * Activity or fragment's activity. Each overload adds its own fixed options: a 500 ms cross-fade,
 * an error or placeholder drawable, and a scale transformation. applyScaleType turns the
 * SCALE_TYPE codes into Glide transformations, and clearImage cancels whatever was loaded into a
 * view.
 */
package com.bravizo.doc88lib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * 图片加载
 */
public class ImageLoader {
    /**
     * Codes read by applyScaleType. NONE, and any unknown value, add no transformation.
     */
    public static final int SCALE_TYPE_NONE = 0;
    public static final int SCALE_TYPE_CENTER_CROP = 1;
    public static final int SCALE_TYPE_CENTER_INSIDE = 2;
    public static final int SCALE_TYPE_FIT_CENTER = 3;
    public static final int SCALE_TYPE_CIRCLE_CROP = 4;

    private static String TAG = "Glide";
    public static RequestManager getRequestManager(Context context){

        // Glide.with binds the request to the activity or fragment behind the context, or to the
        // application when no such host is found.
        return Glide.with(context);

    }
    private static RequestBuilder<Drawable> buildRequest(Context context, String uri){
        return getRequestManager(context).load(uri);
    }
    private static RequestBuilder<Drawable> buildRequest(Context context, Integer resourceId){
        return getRequestManager(context).load(resourceId);
    }

    private static RequestBuilder<Drawable> buildRequest(Context context, Bitmap bitmap){
        return getRequestManager(context).load(bitmap);
    }
    public static void load(Context context, String url, ImageView imageView, int errorResId) {
        // Always cross-fades and center-crops. errorResId is shown only when the load fails, and
        // nothing is shown while loading.
        if(context != null) {
            buildRequest(context, url)
                    .transition(new DrawableTransitionOptions().crossFade(500))
                    .apply(new RequestOptions()
                            .error(errorResId)
                            .centerCrop())
                    .into(imageView);
        }
    }

    public static void load(Context context, Integer resourceId, ImageView imageView, int errorResId, int scaleType, boolean isCrossFade) {
        if(context != null) {
            RequestOptions requestOptions = new RequestOptions();
            applyScaleType(requestOptions, scaleType);
            // -1 means no drawable. Otherwise errorResId is shown as a placeholder while loading,
            // not as an error image.
            if(errorResId != -1) {
                // The return value is ignored. This call, like applyScaleType, relies on
                // RequestOptions changing itself in place.
                requestOptions.placeholder(errorResId);
            }
            RequestBuilder<Drawable> requestBuilder = buildRequest(context, resourceId);
            if(isCrossFade) {
                requestBuilder.transition(new DrawableTransitionOptions().crossFade(500));
            }
            requestBuilder.apply(requestOptions)
                    .into(imageView);
        }
    }

    public static void load(Context context, Integer resourceId, ImageView imageView) {
        // Plain resource load with no placeholder, no transformation and no fade.
        load(context, resourceId, imageView, -1, SCALE_TYPE_NONE, false);
    }

    public static void load(Context context, Bitmap bitmap, ImageView imageView,
                            int placeholderImage, boolean isCrossFade) {
        if(context != null) {
            RequestBuilder<Drawable> requestBuilder = buildRequest(context, bitmap);
            if(isCrossFade) {
                requestBuilder.transition(new DrawableTransitionOptions().crossFade(500));
            }
            // placeholderImage is applied as the error drawable, not as a placeholder while
            // loading.
            requestBuilder.apply(new RequestOptions()
                            .error(placeholderImage)
                            .centerCrop())
                    .into(imageView);
        }
    }

    public static void load(Activity activity, String url, ImageView imageView, int errorResId) {
        // isDestroyed is checked first because Glide rejects a destroyed activity. This overload
        // fits the image with centerInside, where the other URL overloads crop.
        if(activity != null && !activity.isDestroyed()) {
            buildRequest(activity, url)
                    .transition(new DrawableTransitionOptions().crossFade(500))
                    .apply(new RequestOptions()
                            .error(errorResId)
                            .centerInside())
                    .into(imageView);
        }
    }

    public static void load(Fragment fragment, String url, ImageView imageView, int errorResId) {
        // Fragment overloads bind the request to the host activity rather than to the fragment.
        // They do nothing while the fragment is detached.
        if(fragment != null && fragment.getActivity() != null) {
            buildRequest(fragment.getActivity(), url)
                    .transition(new DrawableTransitionOptions().crossFade(500))
                    .apply(new RequestOptions()
                            .error(errorResId)
                            .centerCrop())
                    .into(imageView);
        }
    }

    public static void load(android.app.Fragment fragment, String url, ImageView imageView, int errorResId) {
        if(fragment != null && fragment.getActivity() != null) {
            buildRequest(fragment.getActivity(), url)
                    .transition(new DrawableTransitionOptions().crossFade(500))
                    .apply(new RequestOptions()
                            .error(errorResId)
                            .centerCrop())
                    .into(imageView);
        }
    }

    public static void setMipmap(Context context, ImageView imageView, int resId) {
        if(context != null && imageView != null) {
            // resId is boxed to Integer, so this goes through the resource overload of
            // buildRequest with Glide's default options only.
            buildRequest(context, resId)
                    .into(imageView);
        }
    }

    public static void clearImage(Context context, View imageView) {
        if(context != null && imageView != null) {
            // Cancels any pending load for the view and releases the resource Glide placed there.
            getRequestManager(context).clear(imageView);
        }
    }

    private static void applyScaleType(RequestOptions requestOptions, int scaleType) {
        switch (scaleType) {
            case SCALE_TYPE_CENTER_CROP:
                requestOptions.centerCrop();
                break;
            case SCALE_TYPE_CENTER_INSIDE:
                requestOptions.centerInside();
                break;
            case SCALE_TYPE_FIT_CENTER:
                requestOptions.fitCenter();
                break;
            case SCALE_TYPE_CIRCLE_CROP:
                requestOptions.circleCrop();
                break;
        }
    }
}
