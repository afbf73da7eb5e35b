/*
 * ImageView subclass that draws exactly as ImageView does; its three constructors and onDraw only
 * call through to the parent.
 */
package org.fenrovik.partner.tracker.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImage extends ImageView {
    public CircleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CircleImage(Context context) {
        super(context);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
