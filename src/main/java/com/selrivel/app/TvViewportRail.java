package com.selrivel.app;

import android.content.Context;
import android.widget.HorizontalScrollView;

/// A horizontal rail of TV cards; subclasses such as AlignedHomeRail tune its focus scrolling.
class TvViewportRail extends HorizontalScrollView {
    TvViewportRail(Context context) {
        super(context);
    }
}
