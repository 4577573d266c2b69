/*
 * Fills a user's avatar slot. When an image URL is given, it loads that picture into the
 * ImageView. Otherwise it hides the picture and shows one or two uppercase initials in the
 * TextView, while the ImageView carries a rounded background in a solid colour picked from the
 * user id. getFaceColorRes chooses the colour resource and setLayerBg paints it, so the fallback
 * path depends on the TextView's current width for its corner radius.
 */
package com.bravizo.lib.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;

public class AvatarHelper {
    public static float cornerRatio = 0.1F;

    /**
     * Both views must be non-null, while avatarSrc and username may be null or empty. With no
     * image and no username, the ImageView is left INVISIBLE and the TextView keeps whatever text
     * it already had.
     */
    public static void showAvatar(Context ctx, String avatarSrc,
                                         String username, String userid, ImageView avatar, TextView defaultText) {
        String t = null;
        int res = getFaceColorRes(userid);

        // The radius is half the TextView's width, so a square view gets a circle. A view not yet
        // laid out reports width 0, which yields square corners.
        int curHeight = defaultText.getWidth();
        int radius = curHeight / 2;

        // The image path clears the text and the background colour so that an earlier fallback
        // does not show through. The placeholder mipmap covers loading and failure.
        if (avatarSrc != null && avatarSrc.length() > 0) {
            avatar.setVisibility(View.VISIBLE);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.load(ctx, avatarSrc, avatar, R.mipmap.icon_personal_face);
            avatar.setBackgroundResource(R.color.none);
            defaultText.setText("");
            return;
        }

        avatar.setVisibility(View.INVISIBLE);
        if (username != null && username.length() != 0) {
            if (username.length() >= 2) {
                // Two leading characters are kept only if both are printable ASCII, so "bob"
                // becomes "BO", while a name starting with any other character keeps just its
                // first one.
                if (CommonUtils.isPrintableAscii(username.substring(0, 2)))
                    t = username.substring(0, 2);
                else
                    t = username.substring(0, 1);
                defaultText.setText(t.toUpperCase());
                setLayerBg(ctx, avatar, res, radius);
            } else {
                if (username.length() >= 1) {
                    t = username.substring(0, 1);
                    defaultText.setText(t.toUpperCase());
                    setLayerBg(ctx, avatar, res, radius);
                }
            }
        }
    }

    /**
     * Maps the last character of the id to one of eight colour resources. '9' shares bg_face_1,
     * and '8' or any non-digit falls through to bg_face_0, so "1028" gives bg_face_0. A null or
     * empty id returns R.color.none.
     */
    public static int getFaceColorRes(String userid) {
        int res = R.color.none;

        if (userid != null && userid.length() > 0) {
            switch (userid.charAt(userid.length() - 1)) {
                case '0':
                default:
                    res = R.color.bg_face_0;
                    break;
                case '1':
                case '9':
                    res = R.color.bg_face_1;
                    break;
                case '2':
                    res = R.color.bg_face_2;
                    break;
                case '3':
                    res = R.color.bg_face_3;
                    break;
                case '4':
                    res = R.color.bg_face_4;
                    break;
                case '5':
                    res = R.color.bg_face_5;
                    break;
                case '6':
                    res = R.color.bg_face_6;
                    break;
                case '7':
                    res = R.color.bg_face_7;
                    break;
            }
        }

        return res;
    }

    /**
     * Paints a filled round rectangle of the given colour as the ImageView background. The eight
     * radii are x/y pairs for the four corners, and the null inset makes the shape solid.
     */
    private static void setLayerBg(Context ctx, ImageView avatar, int res, int radius) {
        float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);//创建圆角矩形形状的对象
        ShapeDrawable drawable = new ShapeDrawable();//创建ShapeDrawable对象


        drawable.setPadding(0, 0, 0, 0);//设置内边距
        drawable.setShape(rr);
        //设置矩形的内部颜色
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setColor(ContextCompat.getColor(ctx, res));
        Drawable[] draLayers = {drawable};
        LayerDrawable lay = new LayerDrawable(draLayers);
        avatar.setBackgroundDrawable(lay);//画到界面上
        // Dropping the image and making the view visible undoes the INVISIBLE set in showAvatar,
        // so only the coloured background is drawn.
        avatar.setImageDrawable(null);
        avatar.setVisibility(View.VISIBLE);
    }
}
