/*
 * Groups the image, ChooseView and root View that make up one reader page.
 */
package com.bravizo.reader.txt;

import android.view.View;
import android.widget.ImageView;

import com.bravizo.reader.diyview.ChooseView;

public class TxtPageViewHolder {
	public ImageView pageImage;
	public ChooseView customView;
	public View contentView;
}
