package com.jalvetec.imgselector.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of media (the first one a loader gives holds all of them), newest first.
 */
public class LocalMediaFolder {
    private String name;
    private List<LocalMedia> images = new ArrayList<>();

    public LocalMediaFolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<LocalMedia> getImages() {
        return images;
    }
}
