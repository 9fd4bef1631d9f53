/*
 * Layout helpers that measure the width left for content on screen and scale an image's height to
 * fit that width.
 */
package com.zenrarex.directreader.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.zenrarex.directreader.Log;

public class ViewUtils {
	private static final String TAG = "ImageUtils";


    public static int getExpectedHeight(int boundWidth, int imgWidth, int imgHeight) {
        Log.v(TAG, boundWidth + ":" + imgWidth + " = x : " + imgHeight);
        // Keeps the aspect ratio with integer division, so bound 300 and image 200×400 give 600; a
        // zero imgWidth throws.
        return boundWidth * imgHeight / imgWidth;
    }

    public static int getContainerWidth(Context context, float margin) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The margin is in dp, scaled by density and taken from both sides.
        int boundWidth = (int) (displayMetrics.widthPixels - margin * displayMetrics.density * 2);
        return boundWidth;
    }
}
