/*
 * Replacement for ImageSelector (com.yuyh.library.imgsel), which no registry here serves: the
 * loader the app hands in to draw each picture of the picker.
 */
package com.yuyh.library.imgsel.common;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Context context, String path, ImageView imageView);
}
