// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator, JitPack only, not served here): the mark
// under the selected title; it gets the titles' bounds in the strip.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    /**
     * The library takes PositionData here rather than Rect, and its interface also has
     * onPageScrollStateChanged.
     */
    void onPositionDataProvide(List<Rect> titleBounds);
}
