/*
 * Supplies the two dot drawables that the ShapeHintView base class asks for. Each is an 8 dp
 * GradientDrawable with a 4 dp corner radius, so it renders as a circle. One dot is filled with
 * the focus colour and the other with the normal colour, both taken from the constructor. A new
 * drawable is built on every call.
 */
package com.jalvetec.laihuabase.widget.banner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.jalvetec.framework.utils.ViewUtils;

public class ColorPointHintView extends ShapeHintView {
    private int focusColor;
    private int normalColor;

    /**
     * Both colours are packed ARGB ints, as GradientDrawable.setColor expects.
     */
    public ColorPointHintView(Context context, int focusColor, int normalColor) {
        super(context);
        this.focusColor = focusColor;
        this.normalColor = normalColor;
    }

    @Override
    public Drawable makeFocusDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(focusColor);
        // A corner radius of half the 8 dp side turns the square into a circle.
        drawable.setCornerRadius(ViewUtils.INSTANCE.dip2px(4f));
        drawable.setSize(ViewUtils.INSTANCE.dip2px(8f), ViewUtils.INSTANCE.dip2px(8f));
        return drawable;
    }

    @Override
    public Drawable makeNormalDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(normalColor);
        drawable.setCornerRadius(ViewUtils.INSTANCE.dip2px(4f));
        drawable.setSize(ViewUtils.INSTANCE.dip2px(8f), ViewUtils.INSTANCE.dip2px(8f));
        return drawable;
    }
}
