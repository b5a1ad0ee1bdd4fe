// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview), not served here: see the class comment.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView, not served by the registries here):
 * the image view that shows the bitmap, fitted into the view as PhotoView does at scale 1; no pinch zoom.
 */
public class PhotoView extends ImageView {

    /**
     * Only this constructor, unlike PhotoView, which also has the (Context, AttributeSet) one a
     * layout inflater needs; and no zooming.
     */
    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
