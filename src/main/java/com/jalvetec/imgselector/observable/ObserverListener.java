/*
 * Callback contract through which observers receive updated lists of media folders and of selected
 * media items.
 */
package com.jalvetec.imgselector.observable;

import com.jalvetec.imgselector.entity.LocalMedia;
import com.jalvetec.imgselector.entity.LocalMediaFolder;

import java.util.List;

public interface ObserverListener {

    void observerUpFoldersData(List<LocalMediaFolder> localMediaFolders);

    void observerUpSelectsData(List<LocalMedia> selectData);

}
