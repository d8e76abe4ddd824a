/*
 * A named list of media. The list is created once and handed out mutable, so a loader fills it by
 * adding to getImages().
 */
package com.jalvetec.imgselector.entity;

import java.util.ArrayList;

/**
 * A folder of media (the first one a loader gives holds all of them), newest first.
 */
public class LocalMediaFolder {
    private String name;
    private final ArrayList<LocalMedia> images = new ArrayList<>();

    public LocalMediaFolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<LocalMedia> getImages() {
        return images;
    }
}
