/* Replacement for banner 1.x's ImageLoaderInterface (com.youth.banner.loader): draws one picture of a Banner. */
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

public interface ImageLoaderInterface<T extends View> {
    void displayImage(Context context, Object path, T view);

    T createImageView(Context context);
}
