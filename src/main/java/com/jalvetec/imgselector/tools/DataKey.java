/*
 * String keys for passing preview and completion text colors, and a video path for a player.
 */
package com.jalvetec.imgselector.tools;

public interface DataKey {

    /**
     * 传递预览颜色值的key
     */
    String PREVIEW_TEXTCOLOR = "preview_textColor";

    /**
     * 传递完成颜色值的key
     */
    String COMPLETE_TEXTCOLOR = "complete_textColor";
    /**
     * 传递给播放器的路径
     */
    String VIDEO_PATH = "video_path";
}
