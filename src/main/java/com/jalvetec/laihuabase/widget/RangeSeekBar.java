package com.jalvetec.laihuabase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb range bar: the values run from minValue to maxValue, snap to cells steps (when cells > 0)
 * and keep at least reserve apart. Dragging reports onRangeStart, then onRangeChanged.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float min, float max);

        void onRangeStart();
    }

    /**
     * One thumb; offset is the left edge of the thumb in pixels.
     */
    public class SeekBar {
        private float value;

        public float getOffset() {
            return valueToX(value) - thumbRadius;
        }
    }

    private final SeekBar leftSB = new SeekBar();
    private final SeekBar rightSB = new SeekBar();
    private float minValue = 0f;
    private float maxValue = 100f;
    private float reserve = 0f;
    private int cells = 0;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SeekBar dragging;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = getResources().getDisplayMetrics().density * 10;
        rightSB.value = maxValue;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setRules(float min, float max, float reserve, int cells) {
        this.minValue = min;
        this.maxValue = max;
        this.reserve = reserve;
        this.cells = cells;
        rightSB.value = Math.min(rightSB.value, max);
        setLeftValue(leftSB.value);
        setRightValue(rightSB.value);
    }

    public void setLeftValue(float value) {
        leftSB.value = Math.max(minValue, Math.min(snap(value), rightSB.value - reserve));
        invalidate();
    }

    public void setRightValue(float value) {
        rightSB.value = Math.min(maxValue, Math.max(snap(value), leftSB.value + reserve));
        invalidate();
    }

    public float[] getCurrentRange() {
        return new float[]{leftSB.value, rightSB.value};
    }

    public SeekBar getLeftSB() {
        return leftSB;
    }

    public SeekBar getRightSB() {
        return rightSB;
    }

    private float snap(float value) {
        if (cells <= 0 || maxValue <= minValue) return value;
        float step = (maxValue - minValue) / cells;
        return minValue + Math.round((value - minValue) / step) * step;
    }

    private float valueToX(float value) {
        float range = maxValue - minValue;
        float track = getWidth() - 2 * thumbRadius;
        return thumbRadius + (range <= 0 ? 0 : (value - minValue) / range * track);
    }

    private float xToValue(float x) {
        float track = getWidth() - 2 * thumbRadius;
        return minValue + (track <= 0 ? 0 : (x - thumbRadius) / track * (maxValue - minValue));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                dragging = Math.abs(x - valueToX(leftSB.value)) <= Math.abs(x - valueToX(rightSB.value)) ? leftSB : rightSB;
                if (listener != null) listener.onRangeStart();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragging == null) return false;
                float value = xToValue(event.getX());
                if (dragging == leftSB) setLeftValue(value);
                else setRightValue(value);
                if (listener != null) listener.onRangeChanged(this, leftSB.value, rightSB.value);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) dragging = null;
                return true;
            default:
                dragging = null;
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(Color.parseColor("#FF6A3D"));
        canvas.drawLine(valueToX(leftSB.value), centerY, valueToX(rightSB.value), centerY, paint);
        canvas.drawCircle(valueToX(leftSB.value), centerY, thumbRadius, paint);
        canvas.drawCircle(valueToX(rightSB.value), centerY, thumbRadius, paint);
    }
}
