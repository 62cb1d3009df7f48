/*
 * Builds a center-cropped ImageView showing the kids background drawable, which can take neither
 * focus nor clicks.
 */
package com.selrivel.app;

import android.view.View;
import android.widget.ImageView;

final class KidsArt {
    private KidsArt() { }

    static View create(MainActivity context) {
        ImageView artwork = new ImageView(context);
        artwork.setImageResource(R.drawable.prince_kids_background);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.setFocusable(false); artwork.setClickable(false);
        return artwork;
    }
}
