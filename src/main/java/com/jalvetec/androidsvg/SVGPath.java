/*
 * Filled in by SVG.parserToPath, one per drawn path; opacity starts at 1 and is multiplied by each
 * open layer's alpha over 255.
 */
package com.jalvetec.androidsvg;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One shape of a document as drawn: its outline in canvas coordinates, the paints it is filled
 * and stroked with (null where it has none), the opacity of the groups around it and its id.
 */
public class SVGPath {
    public Path path;
    public Paint fillPaint;
    public Paint strokePaint;
    public float opacity = 1f;
    public String id;
}
