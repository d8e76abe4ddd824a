/*
 * Wraps an AndroidSVG document. The static factories parse it and turn AndroidSVG's parse error
 * into this package's; rendering, size and view box calls pass straight through. getRootElement
 * copies the element tree into the small SvgObject classes here, once. It does so through a nested
 * subclass of AndroidSVG's SVG that can name its protected element types and reaches the root by
 * reflection. parserToPath gives shapes marker matrices, renders into a recording Canvas that
 * turns each drawPath into an SVGPath, then removes the matrices it added.
 */
package com.jalvetec.androidsvg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * An SVG document, parsed and rendered by AndroidSVG, with two additions: {@link #parserToPath}
 * gives each shape as a Path with its paints, and {@link #getRootElement} gives the element tree
 * down to the groups and images it holds.
 */
public class SVG {

    /**
     * Base of the copied tree. Elements that are neither groups nor images are copied as bare
     * SvgObjects, so children keep their count and order.
     */
    public static class SvgObject {
    }

    public static class SvgContainer extends SvgObject {
        public final List<SvgObject> children = new ArrayList<>();
    }

    public static class Svg extends SvgContainer {
    }

    public static class Group extends SvgContainer {
    }

    public static class Image extends SvgObject {
        /**
         * Copied as it stands; SVGAndroidRenderer.checkForImageDataURL reads the base64 data URL
         * form.
         */
        public String href;
    }

    private final com.caverock.androidsvg.SVG document;
    /**
     * Built on the first getRootElement call and returned from then on, so all later calls share
     * one tree.
     */
    private Svg rootElement;

    private SVG(com.caverock.androidsvg.SVG document) {
        this.document = document;
    }

    public static SVG getFromString(String svg) throws SVGParseException {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromString(svg));
        } catch (com.caverock.androidsvg.SVGParseException e) {
            throw new SVGParseException(e);
        }
    }

    public static SVG getFromResource(Context context, int resourceId) throws SVGParseException {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromResource(context, resourceId));
        } catch (com.caverock.androidsvg.SVGParseException e) {
            throw new SVGParseException(e);
        }
    }

    public void renderToCanvas(Canvas canvas) {
        document.renderToCanvas(canvas);
    }

    public float getDocumentWidth() {
        return document.getDocumentWidth();
    }

    public float getDocumentHeight() {
        return document.getDocumentHeight();
    }

    public RectF getDocumentViewBox() {
        return document.getDocumentViewBox();
    }

    public PreserveAspectRatio getDocumentPreserveAspectRatio() {
        com.caverock.androidsvg.PreserveAspectRatio ratio = document.getDocumentPreserveAspectRatio();
        // Null when the document sets none; otherwise a new object on each call.
        return ratio == null ? null : new PreserveAspectRatio(ratio.getAlignment(), ratio.getScale());
    }

    public Svg getRootElement() {
        if (rootElement == null) {
            rootElement = new Svg();
            Tree.copyChildren(Tree.root(document), rootElement);
        }
        return rootElement;
    }

    /**
     * Renders the document at the size of {@code canvas} and adds each shape drawn, in drawing
     * order, to {@code paths}; the canvas itself is not drawn on.
     */
    public void parserToPath(Canvas canvas, List<SVGPath> paths) {
        // Every shape gets a transform of its own (an identity matrix where it had none), so the
        // concat the renderer makes for it tells which element the next drawPath belongs to.
        Tree.parserToPath(document, canvas, paths);
    }

    /** Sits in AndroidSVG's class tree to reach its element types, which are protected. */
    private static final class Tree extends com.caverock.androidsvg.SVG {

        static Svg root(com.caverock.androidsvg.SVG document) {
            try {
                // AndroidSVG's getRootElement is found by name through reflection. A missing
                // method or a failed call becomes IllegalStateException.
                Method getRoot = com.caverock.androidsvg.SVG.class.getDeclaredMethod("getRootElement");
                getRoot.setAccessible(true);
                return (Svg) getRoot.invoke(document);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Walks the tree depth first, copying anything AndroidSVG counts as a Group as a Group
         * with its children.
         */
        static void copyChildren(SvgContainer from, com.jalvetec.androidsvg.SVG.SvgContainer to) {
            for (SvgObject child : from.getChildren()) {
                if (child instanceof Group) {
                    com.jalvetec.androidsvg.SVG.Group group = new com.jalvetec.androidsvg.SVG.Group();
                    copyChildren((Group) child, group);
                    to.children.add(group);
                } else if (child instanceof Image) {
                    com.jalvetec.androidsvg.SVG.Image image = new com.jalvetec.androidsvg.SVG.Image();
                    image.href = ((Image) child).href;
                    to.children.add(image);
                } else {
                    to.children.add(new com.jalvetec.androidsvg.SVG.SvgObject());
                }
            }
        }


        static void parserToPath(com.caverock.androidsvg.SVG document, Canvas canvas, List<SVGPath> paths) {
            // Keyed by identity because Matrix equals compares values, and every added identity
            // matrix would equal all the others.
            Map<Matrix, SvgElementBase> markers = new IdentityHashMap<>();
            List<GraphicsElement> unmarked = new ArrayList<>();
            markShapes(root(document), markers, unmarked);
            try {
                document.renderToCanvas(new PathCapture(canvas, markers, paths));
            } finally {
                // Runs even when rendering throws, so shapes that had no transform get null back.
                for (GraphicsElement shape : unmarked) shape.transform = null;
            }
        }

        private static void markShapes(SvgContainer container,
                                       Map<Matrix, SvgElementBase> markers,
                                       List<GraphicsElement> unmarked) {
            for (SvgObject child : container.getChildren()) {
                if (child instanceof GraphicsElement) {
                    GraphicsElement shape = (GraphicsElement) child;
                    if (shape.transform == null) {
                        shape.transform = new Matrix();
                        unmarked.add(shape);
                    }
                    // A shape that already had a transform is keyed by that Matrix object itself.
                    markers.put(shape.transform, shape);
                }
                // Descends into every container, so shapes at any depth are marked.
                if (child instanceof SvgContainer) {
                    markShapes((SvgContainer) child, markers, unmarked);
                }
            }
        }

        /** A canvas of the target's size that records the paths drawn on it. */
        private static class PathCapture extends Canvas {
            private final Canvas target;
            private final Map<Matrix, SvgElementBase> markers;
            private final List<SVGPath> paths;
            /**
             * Each entry holds the save count that saveLayerAlpha returned and the layer's alpha.
             */
            private final List<int[]> layers = new ArrayList<>();
            /**
             * The shape whose marker was concatenated last; its id goes on the records made after
             * it.
             */
            private SvgElementBase current;
            private android.graphics.Path lastPath;
            private SVGPath lastRecord;

            PathCapture(Canvas target, Map<Matrix, SvgElementBase> markers, List<SVGPath> paths) {
                this.target = target;
                this.markers = markers;
                this.paths = paths;
            }

            /**
             * A Canvas without a bitmap has no size of its own, so the target's size is reported
             * to the renderer.
             */
            @Override
            public int getWidth() {
                return target.getWidth();
            }

            @Override
            public int getHeight() {
                return target.getHeight();
            }

            @Override
            public void concat(Matrix matrix) {
                super.concat(matrix);
                // Matches only when the renderer passes the very Matrix object set on the shape;
                // other concats leave current unchanged.
                SvgElementBase element = markers.get(matrix);
                if (element != null) {
                    current = element;
                    // Clearing the last path makes the next drawPath start a new record, even if
                    // the renderer reuses the Path object.
                    lastPath = null;
                }
            }

            @Override
            public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
                int count = super.saveLayerAlpha(bounds, alpha, saveFlags);
                layers.add(new int[]{count, alpha});
                return count;
            }

            @Override
            public void drawPath(android.graphics.Path path, Paint paint) {
                // Drawing the same Path again for the same shape, as for fill then stroke, adds
                // its paint to the record already made.
                if (path != lastPath || lastRecord == null) {
                    SVGPath record = new SVGPath();
                    record.path = new android.graphics.Path();
                    // Copies the path through the canvas's current matrix, giving canvas
                    // coordinates.
                    path.transform(getMatrix(), record.path);
                    record.id = current == null ? null : current.id;
                    // A layer whose saved count is at or above the current save count has been
                    // restored. For example, from count 1, saveLayerAlpha returns 1 and the count
                    // becomes 2, so the layer applies until a restore brings the count back to 1.
                    // Each open layer multiplies the opacity; alpha 128 gives about 0.502.
                    int saveCount = getSaveCount();
                    for (int i = layers.size() - 1; i >= 0; i--) {
                        if (layers.get(i)[0] >= saveCount) layers.remove(i);
                        else record.opacity *= layers.get(i)[1] / 255f;
                    }
                    paths.add(record);
                    lastRecord = record;
                    lastPath = path;
                }
                // Paints are copied so each record keeps the settings at draw time;
                // FILL_AND_STROKE counts as fill.
                if (paint.getStyle() == Paint.Style.STROKE) lastRecord.strokePaint = new Paint(paint);
                else lastRecord.fillPaint = new Paint(paint);
            }
        }
    }
}
