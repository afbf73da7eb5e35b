/*
 * ListView for rows laid out on an arc; it draws a line from a fixed point on its left edge to
 * each visible row. Large top and bottom padding let the first and last rows scroll to the middle.
 * Each scroll invalidates the rows so they redraw at their new positions. getIndent uses the same
 * arc formula as CircleItemView, centered on this list's own height.
 */
package org.fenrovik.partner.tracker.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class CircleView extends ListView implements AbsListView.OnScrollListener {
    private Paint mPaint = new Paint();
    private float radius;

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setDivider(null);
        setOnScrollListener(this);
        setScrollbarFadingEnabled(false);
        setSmoothScrollbarEnabled(true);
        setFastScrollEnabled(false);
        setScrollingCacheEnabled(false);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Opaque grey lines, 2 pixels wide, for the connectors drawn in onDraw.
        mPaint.setColor(0xff5f5f5f);
        mPaint.setStrokeWidth(2);

        final int listPadding = 45;
        final float hei = getResources().getDisplayMetrics().heightPixels;
        // Half the screen height minus 45 on each end: for a 1920-pixel screen that is 915, so the
        // end rows can reach the middle. Clipping is off so rows still draw inside the padding.
        setPadding(0, (int) hei/2-listPadding, 0,(int)hei/2-listPadding);
        setClipToPadding(false);

        displayMetrics = getContext().getResources().getDisplayMetrics();
        // Radius of the arc used by getIndent, in pixels.
        radius = displayMetrics.widthPixels/2.3f;
        // This uses the same radius rule as CircleItemView.getIndent, so the lines end near the
        // rows.
        if (radius<220) radius=150;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    float middle = 0;
    DisplayMetrics displayMetrics;
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Redrawing every child on each scroll event lets the rows recompute their indent and
        // scale.
        view.invalidateViews();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The parent's half height is read on a draw after layout has sized it; the parent must be
        // a RelativeLayout or the cast fails. While it is 0, it is read again on the next draw.
        if (middle==0) {
            RelativeLayout r = (RelativeLayout) getParent();
            middle = r.getHeight()/2;
        }
        // Connect a common point on the left edge to each visible row
        for (int i = 0;  i <= getLastVisiblePosition() - getFirstVisiblePosition(); i++) {
            View child = getChildAt(i);
            if (child!=null) {
                float top = child.getTop();
                float hei = child.getHeight();

                Float left = getIndent(top);
                // Each line ends 0.4 of the row height to the right of the row's indent and 0.4 of
                // the row height below its top.
                canvas.drawLine(50, middle, left + hei*0.8f/2, top + hei*0.8f/2, mPaint);
            }
        }
    }

    // Horizontal offset of a row placed on an arc around the list's vertical center
    public float getIndent(float top) {
        float wasNegative = 0;
        double ret = 0;

        float rev;
        float center = getHeight()/2.2f;
        if (top<0) {

            rev=top+center;
            wasNegative=1;
        }else
            rev=center-top;

        if (rev> center) {
            rev=center-(rev-center);
            wasNegative=1;
        }

        ret = 1-Math.pow(rev/center,2);
        if (ret<0) {
            ret=Math.abs(ret);
            wasNegative=1;
        }
        ret = Math.sqrt(ret)*radius;

        if (wasNegative>0) ret*=-1;

        return (float) ret;
    }
}
