package com.jalvetec.imgselector;

import android.app.Activity;
import android.content.Intent;

import com.jalvetec.imgselector.config.PictureSelectionConfig;

/**
 * The options of one selection; forResult opens the selector with them.
 */
public class PictureSelectionModel {
    private final PictureSelector selector;
    private final PictureSelectionConfig config = new PictureSelectionConfig();

    PictureSelectionModel(PictureSelector selector, int mimeType) {
        this.selector = selector;
        config.mimeType = mimeType;
    }

    public PictureSelectionModel multipleChoose(boolean multiple) {
        config.multipleChoose = multiple;
        return this;
    }

    public PictureSelectionModel maxSelectNum(int max) {
        config.maxSelectNum = max;
        return this;
    }

    public PictureSelectionModel isGif(boolean isGif) {
        config.isGif = isGif;
        return this;
    }

    public PictureSelectionModel previewGif(boolean previewGif) {
        config.previewGif = previewGif;
        return this;
    }

    public PictureSelectionModel isShowCamera(boolean show) {
        config.isShowCamera = show;
        return this;
    }

    /** Crops a single chosen picture before returning it; on by default. */
    public PictureSelectionModel enableCrop(boolean enable) {
        config.enableCrop = enable;
        return this;
    }

    public PictureSelectionModel freeStyleCropEnabled(boolean enabled) {
        config.freeStyleCropEnabled = enabled;
        return this;
    }

    public PictureSelectionModel withAspectRatio(int x, int y) {
        config.aspectRatioX = x;
        config.aspectRatioY = y;
        return this;
    }

    public PictureSelectionModel isShowCrop(boolean show) {
        config.isShowCrop = show;
        return this;
    }

    public PictureSelectionModel isShowOverlay(boolean show) {
        config.isShowOverlay = show;
        return this;
    }

    public PictureSelectionModel isShowOverRotate(boolean show) {
        config.isShowOverRotate = show;
        return this;
    }

    public PictureSelectionModel compress(boolean compress) {
        config.compress = compress;
        return this;
    }

    public PictureSelectionModel compressGrade(int grade) {
        config.compressGrade = grade;
        return this;
    }

    public PictureSelectionModel compressMaxKB(int kb) {
        config.compressMaxKB = kb;
        return this;
    }

    public PictureSelectionModel compressWH(int width, int height) {
        config.compressWidth = width;
        config.compressHeight = height;
        return this;
    }

    public PictureSelectionModel notChooseVideoSecond(int seconds) {
        config.notChooseVideoSecond = seconds;
        return this;
    }

    public PictureSelectionModel videoMaxSecond(int seconds) {
        config.videoMaxSecond = seconds;
        return this;
    }

    public PictureSelectionModel recordVideoSecond(int seconds) {
        config.recordVideoSecond = seconds;
        return this;
    }

    public void forResult(int requestCode) {
        Activity activity = selector.getActivity();
        if (activity == null) return;
        Intent intent = new Intent(activity, PictureSelectorActivity.class);
        intent.putExtra(PictureSelector.EXTRA_CONFIG, config);
        if (selector.getFragment() != null) {
            selector.getFragment().startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
