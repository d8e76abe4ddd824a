// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator, JitPack only, not served here): makes the
// titles and the indicator of a CommonNavigator. Java, so subclasses may take the Context as nullable or not.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * Unlike the library's adapter, this one has no notifyDataSetChanged or data-set observers.
 */
public abstract class CommonNavigatorAdapter {
    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
