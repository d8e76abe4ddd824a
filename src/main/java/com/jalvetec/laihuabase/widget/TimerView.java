/*
 * Draws a round badge: a light grey disc, a blue disc inset by the stroke width, centred white
 * text, and a translucent white pie wedge that sweeps clockwise from the top. startTimer schedules
 * a background task every 10 ms that grows the wedge angle by 3.6 degrees and calls
 * postInvalidate, so one full turn takes about 100 ticks, roughly one second. Detaching cancels
 * the timer and remembers that it was running so that reattaching restarts it. stopTimer clears
 * that flag and resets the angle.
 */
package com.jalvetec.laihuabase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.jalvetec.framework.utils.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends View {

    private Context mContext;

    private Paint mPaint;

    private Timer mTimer;

    /**
     * Set in onDetachedFromWindow when a timer was running, read and cleared in
     * onAttachedToWindow, and cleared by stopTimer.
     */
    private boolean mResumeOnAttach;

    /**
     * Wedge sweep in degrees, written on the Timer thread and read in onDraw on the UI thread; the
     * initial 180 shows a half disc until the timer runs.
     */
    private float mAngle = 180;

    private String mText = "1";

    private float mTextSize = 46;

    /**
     * Pixel width of the grey ring left showing around the blue disc; it also shrinks the wedge
     * bounds to match the blue disc.
     */
    private int mStrokeWidth = 0;

    // 要绘制的区域大小
    private RectF mDrawRectf = new RectF();

    public TimerView(Context context) {
        this(context,null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.mStrokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        float cx = contentWidth / 2;
        float cy = contentHeight / 2;

        // Radius comes from the smaller content side; for example 200x120 content gives centre
        // (100, 60) and outer radius 60.
        float min = Math.min(contentWidth, contentHeight);

        mPaint.setColor(Color.parseColor("#eeeeee"));
        canvas.drawCircle(cx, cy, min / 2, mPaint);

        mPaint.setColor(Color.parseColor("#5287ff"));
        canvas.drawCircle(cx, cy, (min / 2 - mStrokeWidth), mPaint);

        if (!TextUtils.isEmpty(mText)) {
            mPaint.setColor(Color.WHITE);
            // mTextSize is treated as dp and converted to pixels on every draw.
            mPaint.setTextSize(ViewUtils.INSTANCE.dip2px(mTextSize));
            mPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
            // Puts the midpoint of the font's top and bottom extents on cy; top is negative, so
            // the baseline sits below the centre.
            int baseLineY = (int) (cy - fontMetrics.top/2 - fontMetrics.bottom/2);
            canvas.drawText(mText, cx, baseLineY, mPaint);
        }

        mPaint.setColor(Color.parseColor("#55ffffff"));
        mDrawRectf.left = cx - (min / 2 - mStrokeWidth);
        mDrawRectf.top = cy - (min / 2 - mStrokeWidth);
        mDrawRectf.right = cx + (min / 2 - mStrokeWidth);
        mDrawRectf.bottom = cy + (min / 2 - mStrokeWidth);
        // 270 degrees is twelve o'clock, and the positive sweep runs clockwise; %360 wraps any
        // angle past a full turn.
        canvas.drawArc(mDrawRectf, 270, mAngle%360, true, mPaint);


    }

    /**
     * Does not invalidate, so the new text appears on the next redraw, such as the next timer
     * tick.
     */
    public void setText(String text) {
        mText = text;
    }

    public void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // Runs on the Timer's own thread with no initial delay, then every 10 ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Wraps the angle back to zero before adding the step once it equals exactly 360.
                if (mAngle == 360) {
                    mAngle = 0;
                }
                mAngle += 3.6f;

                postInvalidate();
            }
        }, 0, 10);
    }

    public void stopTimer() {
        mResumeOnAttach = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mAngle = 0;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mResumeOnAttach) {
            mResumeOnAttach = false;
            startTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Records whether a timer was running before cancelling it; a cancelled Timer cannot
        // schedule again, so it is dropped and recreated later.
        mResumeOnAttach = mTimer != null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDetachedFromWindow();
    }
}
