/*
 * Maps a percentage, clamped to 10–80, to a color that darkens and grows more opaque as it rises:
 * 80 or more gives argb(180, 10, 10, 0).
 */
package com.bravizo.reader.util;

import android.graphics.Color;

public class ColorUtil {
	public static int getColor(int percentage){
		if (percentage < 10){
			percentage = 10;
		}
		else{
			if (percentage > 80){
				percentage = 80;
			}
		}
		float ratio = (float)percentage / 80f;
		int alpha = (int)(ratio * 180);
		int red = (int)(200 - ratio * 190);
		int green = (int) (180 - ratio * 170);
		int blue = (int) (60 - 60 * ratio);
		int color = Color.argb(alpha, red, green, blue);
		return color;
	}
}
