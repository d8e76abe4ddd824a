/*
 * Resolves an attribute against a context's theme through a TypedArray, which is recycled even
 * when reading throws.
 */
package com.jalvetec.imgselector.tools;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads values from the theme of a context.
 */
public class AttrsUtils {
    /**
     * The colour the theme gives the attribute, or 0 when it gives none.
     */
    public static int getTypeValueColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
