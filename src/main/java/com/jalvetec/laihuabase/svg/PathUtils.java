/*
 * Loads SVG documents through the androidsvg library and turns them into lists of SvgPath objects,
 * each pairing a Path with its fill and stroke paints, and in some variants its opacity and id.
 * Path extraction hands the SVG a Canvas subclass whose getWidth and getHeight report a viewport
 * size chosen by the caller. renderToCanvas variants catch paths as drawPath is called, while
 * parserToPath variants read a list of SVGPath that the library fills and then copy it.
 * changeCanvasByViewBox and getViewBox position or measure the document from its viewBox, and the
 * methods share no mutable state.
 */
package com.jalvetec.laihuabase.svg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.jalvetec.androidsvg.PreserveAspectRatio;
import com.jalvetec.androidsvg.SVG;
import com.jalvetec.androidsvg.SVGParseException;
import com.jalvetec.androidsvg.SVGPath;

import java.util.ArrayList;
import java.util.List;

public class PathUtils {


    private static final String TAG = PathUtils.class.getName();

    /**
     * Parse errors surface as SVGParseException to the caller, here and in the string overload.
     */
    public SVG load(Context context, int svgResource) throws SVGParseException {
        return SVG.getFromResource(context, svgResource);
    }

    public static SVG load(String svgContent) throws SVGParseException {
        return SVG.getFromString(svgContent);
    }

    /**
     * 自定义绘制方式
     *
     * @param viewportWidthInt  宽度
     * @param viewportHeightInt 高度
     */
    public List<SvgPath> getPathsForViewport(final int viewportWidthInt,
                                             final int viewportHeightInt,
                                             SVG svg) {
        // Paths are appended in the order the renderer calls drawPath.
        List<SvgPath> mPaths = new ArrayList<>();                // output variable
        // The anonymous Canvas reports the requested viewport through getWidth and getHeight, so
        // any size query the renderer makes sees that viewport rather than the canvas's own size.
        svg.renderToCanvas(new Canvas() {
            @Override
            public int getWidth() {
                return viewportWidthInt;
            }

            @Override
            public int getHeight() {
                return viewportHeightInt;
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawPath(Path path, Paint paint) {


                // drawPath supplies only one Paint, so the same Paint is stored as both fill and
                // stroke.
                mPaths.add(new SvgPath(path, paint, paint));
            }
        });
        return mPaths;
    }

    public List<SvgPath> getPathsForViewport1(final int viewportWidthInt,
                                              final int viewportHeightInt,
                                              SVG svg) {
        List<SVGPath> svgPaths = new ArrayList<>();
        List<SvgPath> mPaths = new ArrayList<>();
        // The drawPath override is empty, so no paths are taken from draw calls, and the result
        // comes only from the svgPaths list that parserToPath fills.
        svg.parserToPath(new Canvas() {
            @Override
            public int getWidth() {
                return viewportWidthInt;
            }

            @Override
            public int getHeight() {
                return viewportHeightInt;
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawPath(Path path, Paint paint) {

            }
        }, svgPaths);
        // Only path, fill and stroke are copied, so opacity and id are dropped, unlike
        // getPathsFormSvgRes.
        for (SVGPath path : svgPaths) {
            mPaths.add(new SvgPath(path.path, path.fillPaint, path.strokePaint));
        }
        return mPaths;
    }


    public static List<SvgPath> getPathsFormSvgRes(final int viewportWidthInt,
                                                   final int viewportHeightInt,
                                                   SVG svg) {

        List<SvgPath> mPaths = new ArrayList<>();
        List<SVGPath> svgPaths = new ArrayList<>();
        // Only the size methods are overridden, and every drawing call reaches the base Canvas.
        svg.parserToPath(new Canvas() {
            @Override
            public int getWidth() {
                return viewportWidthInt;
            }

            @Override
            public int getHeight() {
                return viewportHeightInt;
            }

        }, svgPaths);
        for (SVGPath path : svgPaths) {
            mPaths.add(new SvgPath(path.path, path.fillPaint, path.strokePaint, path.opacity, path.id));
        }


        return mPaths;
    }

    /**
     * A plain Canvas is passed with no size override, so the document sees that canvas's own size
     * instead of a chosen viewport.
     */
    public static List<SvgPath> getPathsFormSvgRes(SVG svg) {
        List<SvgPath> mPaths = new ArrayList<>();
        List<SVGPath> svgPaths = new ArrayList<>();
        svg.parserToPath(new Canvas(), svgPaths);
        for (SVGPath path : svgPaths) {
            mPaths.add(new SvgPath(path.path, path.fillPaint, path.strokePaint, path.opacity, path.id));
        }
        return mPaths;
    }

    public void changeCanvasByViewBox(int viewportWidthInt, int viewportHeightInt, Canvas canvas, SVG svg) {


        // With no viewBox the whole method does nothing and the canvas is left unchanged.
        RectF viewBox = svg.getDocumentViewBox();

        if (viewBox != null) {
            float svgWidth = viewBox.width();
            float svgHeight = viewBox.height();

            // For a 400x300 viewport and a 200x100 viewBox, xScale is 2 and yScale is 3, so scale
            // is 2 and scale2 is 3. A zero-width or zero-height viewBox gives an infinite float
            // ratio here, not an exception.
            float xScale = viewportWidthInt * 1.0f / svgWidth;
            float yScale = viewportHeightInt * 1.0f / svgHeight;
            float scale = Math.min(xScale, yScale);
            float scale2 = Math.max(xScale, yScale);

            // Get aspect ratio specified by document
            PreserveAspectRatio positioning = svg.getDocumentPreserveAspectRatio();

            // Scale
            PreserveAspectRatio.Alignment alignment;
            PreserveAspectRatio.Scale scaleMethod;
            // If no aspect ratio specified by doc, default is 'xMidYMid meet'
            if (positioning != null) {
                // Get scale
                scaleMethod = positioning.getScale();
                if (scaleMethod == null)
                    scaleMethod = PreserveAspectRatio.Scale.Meet;
                // Get alignment
                alignment = positioning.getAlignment();
                if (alignment == null)
                    alignment = PreserveAspectRatio.Alignment.XMidYMid;
            } else {
                scaleMethod = PreserveAspectRatio.Scale.Meet;
                alignment = PreserveAspectRatio.Alignment.XMidYMid;
            }
            // The canvas is translated only for Meet with None or XMidYMid alignment, and every
            // other combination leaves it untouched.
            switch (scaleMethod) {
                case Meet:  // Scale Viewport area so that it all appears within region while maintaining aspect ratio
                    if (alignment == null)
                        break;
                    switch (alignment) {
                        case None:
                        case XMidYMid:
                            // The offsets use the unscaled viewBox size, so a 400x300 viewport and
                            // a 200x100 viewBox give a translation of (100, 100).
                            float xOffset = (viewportWidthInt - svgWidth) * 1.0f / 2;
                            float yOffset = (viewportHeightInt - svgHeight) * 1.0f / 2;

                            canvas.translate(xOffset, yOffset);
                            break;
                    }
                    break;
                // The Slice branch leaves the canvas unchanged for every alignment.
                case Slice:  // Scale the ViewPort so that its ALL covered
                    if (alignment == null)
                        break;
                    switch (alignment) {
                        case None:
                            break;
                        case XMidYMid:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Always returns a new RectF. Without a viewBox it spans the document width and height from
     * the origin, and otherwise it copies the viewBox edges.
     */
    public static RectF getViewBox(SVG svg) {
        RectF viewBox = svg.getDocumentViewBox();
        if (viewBox == null) {
            return new RectF(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
        } else {
            return new RectF(viewBox.left, viewBox.top, viewBox.right, viewBox.bottom);
        }
    }


}
