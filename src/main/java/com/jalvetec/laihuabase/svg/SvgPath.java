package com.jalvetec.laihuabase.svg;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One shape of an SVG: its outline, the paints it is filled and stroked with (null where it has
 * none), its opacity and id, and its measured length once set.
 */
public class SvgPath {
    public Path path;
    public Paint fillPaint;
    public Paint strokePaint;
    public float opacity = 1f;
    public String id;
    public float length;

    public SvgPath(Path path, Paint fillPaint, Paint strokePaint) {
        this.path = path;
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
    }

    public SvgPath(Path path, Paint fillPaint, Paint strokePaint, float opacity, String id) {
        this(path, fillPaint, strokePaint);
        this.opacity = opacity;
        this.id = id;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public boolean isTransparent() {
        return opacity <= 0f;
    }
}
