// Stand-in for Fresco's sample com.facebook.samples.zoomable.ZoomableDraweeView (never published):
// a DraweeView that shows its image, fitted to the view, without pinch zoom.
package com.facebook.samples.zoomable;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.view.DraweeView;

/** An image view loading through Fresco; the hierarchy takes the XML drawee attributes. */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {

    public ZoomableDraweeView(Context context) {
        this(context, null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        GenericDraweeHierarchyInflater.updateBuilder(builder, context, attrs);
        setHierarchy(builder.build());
    }

    /** Loads the image through a Fresco controller, reusing the current one. */
    @Override
    public void setImageURI(Uri uri) {
        setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setOldController(getController())
                .build());
    }
}
