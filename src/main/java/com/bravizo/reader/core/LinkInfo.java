package com.bravizo.reader.core;

import android.graphics.RectF;

/**
 * Area of a link on a page, in page coordinates.
 */
public class LinkInfo extends RectF {
}
