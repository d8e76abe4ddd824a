/*
 * A mutable, serializable set of public fields that other code reads directly. Each field starts
 * at its default: all kinds listed, up to 9 picks, camera, crop and overlay shown, and compress
 * grade 3.
 */
package com.jalvetec.imgselector.config;

import java.io.Serializable;

/**
 * The options of one selection, carried to the selector screen in its intent.
 */
public class PictureSelectionConfig implements Serializable {
    /**
     * Holds one of the PictureMimeType codes. With TYPE_ALL the loader queries both pictures and
     * videos, since it skips only the kind that is excluded.
     */
    public int mimeType = PictureMimeType.TYPE_ALL;
    public boolean multipleChoose;
    public int maxSelectNum = 9;
    public boolean isGif;
    public boolean previewGif;
    public boolean isShowCamera = true;
    public boolean enableCrop = true;
    public boolean freeStyleCropEnabled;
    public int aspectRatioX;
    public int aspectRatioY;
    public boolean isShowCrop = true;
    public boolean isShowOverlay = true;
    public boolean isShowOverRotate;
    public boolean compress;
    public int compressGrade = 3;
    public int compressMaxKB;
    public int compressWidth;
    public int compressHeight;
    /** Videos longer than this many seconds are listed but cannot be chosen; 0 for no limit. */
    public int notChooseVideoSecond;
    /** Videos longer than this many seconds are not listed; 0 for no limit. */
    public int videoMaxSecond;
    public int recordVideoSecond;
}
