/*
 * A ViewGroup that places its children in rows, like words in a paragraph. onMeasure and onLayout
 * follow the same wrapping rule over the same children, so the measured height matches what
 * onLayout places. Children with visibility GONE take no space, and no gaps are added between
 * children.
 */
package com.rentavan.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children side by side, left to right, and starts a new row when the next child
 * does not fit into the width left.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, nothing ever wraps and all children share one row.
        final int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the parent's own measure specs, with the padding
            // taken into account.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // x > 0 means a child wider than the row still goes on its own row instead of leaving
            // an empty row. For example, with 300 px of room and children 120, 120 and 120 wide,
            // the third one (x = 240, 240 + 120 = 360 > 300) starts row two.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            // The widest row sets the width the layout asks for.
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The loop adds a row's height only when it wraps, so the last row is added here. With no
        // visible children the content height is 0.
        height += rowHeight;
        // resolveSize keeps the result within the parent's limits: with an EXACTLY spec the given
        // size is used, and with AT_MOST the content size is used up to the limit.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The right edge of the content area in the view's own coordinates, in line with the
        // maxWidth that onMeasure used.
        final int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int w = child.getMeasuredWidth();
            final int h = child.getMeasuredHeight();
            // Same rule as in onMeasure, with the left padding as the start of a row, so the rows
            // break where the measurement expected.
            if (x > getPaddingLeft() && x + w > maxX) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            // Each child is placed at its measured size, at the top of its row.
            child.layout(x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
