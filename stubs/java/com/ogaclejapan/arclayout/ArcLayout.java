/*
 * A small stand-in for the library class com.ogaclejapan.arclayout.ArcLayout, written for this app
 * from its callers (QuickRemoteFragment looks the layouts up by id and shows or hides them; the
 * layouts hold the buttons). Not the library's code.
 */
package com.ogaclejapan.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its visible children out evenly spaced on a half circle whose centre is the middle of the
 * bottom edge, first child on the left, last on the right. The radius is as large as the layout's
 * size allows with every child kept inside it. Children are measured as wrap_content.
 */
public class ArcLayout extends ViewGroup {

    public ArcLayout(Context context) {
        super(context);
    }

    /**
     * attrs reach only ViewGroup; the library's own arc attributes, such as origin and radius, are
     * never read, so this stub always lays out the half circle above.
     */
    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childSpecW = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        int childSpecH = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            childSpecW = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            childSpecH = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childSpecW, childSpecH);
            visible++;
        }

        // Wanted size: room for the children side by side on the arc's width, half as high.
        int largest = largestChild();
        int wantedWidth = (visible + 1) * largest + getPaddingLeft() + getPaddingRight();
        int wantedHeight = wantedWidth / 2 + largest + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(Math.max(wantedWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantedHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                visible++;
            }
        }
        if (visible == 0) {
            return;
        }

        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        int half = largestChild() / 2;

        // Centre of the arc: middle of the bottom edge, lifted so the lowest children stay inside.
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height - half;
        float radius = Math.max(0, Math.min(width / 2f - half, height - 2f * half));

        // Each child takes an equal share of the 180 degrees and sits in the middle of it.
        float share = 180f / visible;
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            double angle = Math.toRadians(180f - share * (n + 0.5f));
            int x = Math.round(cx + (float) (radius * Math.cos(angle)));
            int y = Math.round(cy - (float) (radius * Math.sin(angle)));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
            n++;
        }
    }

    private int largestChild() {
        int largest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        return largest;
    }
}
