/*
 * Forces the view to be square: after normal measurement, the measured width is also used as the
 * measured height.
 */
package com.lanvinor.virtualbadge.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Square image view
 */
public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass pass runs first so that getMeasuredWidth holds the width worked out from
        // the spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height always follows the measured width
        int measuredWidth = getMeasuredWidth();
        setMeasuredDimension(measuredWidth, measuredWidth);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
