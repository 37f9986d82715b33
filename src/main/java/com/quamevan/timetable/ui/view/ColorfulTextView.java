/*
 * Draws a TextView over a filled, rounded rectangle whose color and alpha callers choose. setColor
 * stores a color resource id and an alpha, and clearColor resets both. onDraw resolves the id
 * through the Context kept by the constructor, fills the measured bounds with corner radius
 * mCornerSize, and then lets TextView draw the text on top.
 */
package com.quamevan.timetable.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quamevan.timetable.R;

public class ColorfulTextView extends TextView {
    /**
     * Holds a color resource id, not an ARGB value; getColor resolves it on every call.
     */
    private int mColor = R.color.transparent;
    /**
     * Corner radius in pixels, used for both axes in drawRoundRect.
     */
    private int mCornerSize = 15;
    private int mAlpha = 0;
    private Context mContext;

    public ColorfulTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.round_textview);
        typedArray.recycle();

        mContext = context ;
    }

    /**
     * The color argument must be a color resource id, because getColor passes it to
     * ContextCompat.getColor. Nothing is invalidated here, so the change shows on the next draw.
     */
    public void setColor(int color, int alpha) {
        mColor = color ;
        mAlpha = alpha;
    }

    public void clearColor() {
        mColor = R.color.transparent;
        mAlpha = 0;
    }

    public int getColor() {
        return ContextCompat.getColor(mContext, mColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(1);
        canvas.drawLine(0, 0, 10, 0, paint);
        canvas.drawLine(0, 0, 0, 10, paint);
        canvas.drawLine(getWidth() - 10, 0, getWidth(), 0, paint);
        canvas.drawLine(getWidth(), 0, getWidth(), 10, paint);
        canvas.drawLine(0, getHeight() - 10, 0, getHeight(), paint);
        canvas.drawLine(0, getHeight(), 10, getHeight(), paint);
        canvas.drawLine(getWidth() - 10, getHeight(), getWidth(), getHeight(), paint);
        canvas.drawLine(getWidth(), getHeight(), getWidth(), getHeight() - 10, paint);

        paint.setAntiAlias(true);
        paint.setColor(getColor());
        if (mColor != R.color.transparent ) paint.setAlpha(mAlpha);
        // Filled before super.onDraw so the text is painted on top of this background.
        canvas.drawRoundRect(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()),
                mCornerSize, mCornerSize, paint);
        super.onDraw(canvas);
    }
}
