/*
 * Null-safe helpers that apply a visibility, text, color, paint flags or image to a view, and do
 * nothing when the view is null.
 */
package com.bravizo.doc88lib.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtils {
    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setTextValue(TextView textView, String textValue) {
        if (textView != null) {
            textView.setText(textValue);
        }
    }

    public static void setTextColorRes(TextView textView, int colorId) {
        if (textView != null) {
            // The int goes straight to setTextColor, which takes a color value, not a resource id.
            textView.setTextColor(colorId);
        }
    }

    public static void setPaintFlags(TextView textView, int flags) {
        if (textView != null) {
            // setFlags replaces all existing paint flags instead of adding to them.
            textView.getPaint().setFlags(flags);
        }
    }

    public static void setImageRes(ImageView imageView, int drawableId) {
        if (imageView != null) {
            imageView.setImageResource(drawableId);
        }
    }


}
