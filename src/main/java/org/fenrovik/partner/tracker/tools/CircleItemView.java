/*
 * Row layout that places itself on an arc and scales its children by where it sits vertically in
 * its parent. Each draw computes a horizontal indent from the row's top edge with getIndent. It
 * then shows the row that crosses the parent's middle at full size, shrinks the others and moves
 * its left edge to the indent. setParentHeight must be called with the parent's height before
 * drawing, because both the middle test and the arc depend on it.
 */
package org.fenrovik.partner.tracker.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import org.fenrovik.partner.tracker.R;

public class CircleItemView extends LinearLayout {

    /**
     * Multiplier for every child scale; getIndent lowers it to 0.8 on narrow screens.
     */
    float defScale=1f;

    private int parentHeight;

    public CircleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout, like other ViewGroups, skips onDraw by default; this turns drawing on so
        // the scaling and indent run.
        setWillNotDraw(false);
    }

    public void setParentHeight(int parentHeight) {
        this.parentHeight = parentHeight;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with this row's own specs before the normal LinearLayout measure.
        final int N = getChildCount();
        for (int i = 0; i < N; ++i) {
            view = getChildAt(i);
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    View view;
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getIndent runs first because it can change defScale, which the scale calls below use.
        float indent = getIndent(getTop());

        // The row crossing the vertical center is shown at full size, all others shrunk
        if ((getTop()+getHeight()>parentHeight/2)&&(getTop()<parentHeight/2)) {
            findViewById(R.id.image_border).setScaleX(defScale*1f);
            findViewById(R.id.image_border).setScaleY(defScale*1f);
            findViewById(R.id.image).setScaleX(defScale*1f);
            findViewById(R.id.image).setScaleY(defScale*1f);
            findViewById(R.id.starGrid).setScaleX(defScale*1.1f);
            findViewById(R.id.starGridText).setScaleX(defScale*1.1f);
            findViewById(R.id.starGrid).setScaleY(defScale*1.1f);
            findViewById(R.id.starGridText).setScaleY(defScale*1.1f);
        } else {
            findViewById(R.id.image_border).setScaleX(defScale*0.75f);
            findViewById(R.id.image_border).setScaleY(defScale*0.75f);
            findViewById(R.id.image).setScaleX(defScale*0.65f);
            findViewById(R.id.image).setScaleY(defScale*0.65f);
            findViewById(R.id.starGrid).setScaleX(defScale*0.65f);
            findViewById(R.id.starGridText).setScaleX(defScale*0.65f);
            findViewById(R.id.starGrid).setScaleY(defScale * 0.65f);
            findViewById(R.id.starGridText).setScaleY(defScale * 0.65f);
            findViewById(R.id.starGrid).setScaleX(defScale*0.65f);
        }
        // Moves the row's left edge to the arc offset computed from its current top.
        setLeft((int) indent);
    }

    // Horizontal offset of a row placed on an arc around the parent's vertical center
    public float getIndent(float top) {

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Screens narrower than 506 pixels (220 * 2.3) get a fixed radius of 150, and children are
        // drawn at 0.8 of their normal scale.
        float radius = displayMetrics.widthPixels/2.3f;

        if (radius<220) {
            radius=150;
            defScale=0.8f;
        }
        // center lies a little above the true middle; rows whose top is near it get the widest
        // indent.
        float center = parentHeight/2.2f;
        float wasNegative = 0;
        double ret = 0;

        float rev;
        if (top<0) {

            rev=top+center;
            wasNegative=1;
        }else
            rev=center-top;

        if (rev> center) {
            rev=center-(rev-center);
            wasNegative=1;
        }

        // Circle equation: with top 250 and center 500, rev is 250 and ret is 1 - 0.25 = 0.75, so
        // the result is sqrt(0.75) * radius, about 260 for radius 300. A top equal to center gives
        // the full radius, and a top of 0 gives 0.
        ret = 1-Math.pow(rev/center,2);
        if (ret<0) {
            ret=Math.abs(ret);
            wasNegative=1;
        }
        ret = Math.sqrt(ret)*radius;
        // Rows above the parent's top, or lower than twice center, get a negative indent and move
        // left.
        if (wasNegative>0) ret*=-1;
        return (float) ret;
    }
}
