/*
 * Queries MediaStore for pictures, videos or both, depending on the type code. GIFs are dropped
 * unless isGif is set, and so are videos outside the duration range. Every row is collected with
 * its bucket name and added date, and the rows are sorted newest first. imageFolders then holds an
 * "All" folder with everything, followed by one folder per bucket in the order each bucket first
 * appears. loadAllMedia clears and refills the list on each call and runs its queries on the
 * calling thread.
 */
package com.jalvetec.imgselector.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalvetec.imgselector.config.PictureMimeType;
import com.jalvetec.imgselector.entity.LocalMedia;
import com.jalvetec.imgselector.entity.LocalMediaFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures and/or videos from MediaStore, newest first, into folders: the first
 * folder holds everything, then one folder per bucket.
 */
public class LocalMediaLoader {
    private static final String ALL = "All";

    private final ContentResolver resolver;
    private final int type;
    private final boolean isGif;
    private final long videoMaxS;
    private final long videoMinS;
    /**
     * getImageFolders returns this same list, so a caller holding it sees the contents of the next
     * load.
     */
    private final List<LocalMediaFolder> imageFolders = new ArrayList<>();

    /**
     * @param videoMaxS longest video listed, in seconds; 0 for no limit
     * @param videoMinS shortest video listed, in seconds
     */
    public LocalMediaLoader(ContentResolver resolver, int type, boolean isGif, long videoMaxS, long videoMinS) {
        this.resolver = resolver;
        this.type = type;
        this.isGif = isGif;
        this.videoMaxS = videoMaxS;
        this.videoMinS = videoMinS;
    }

    public List<LocalMediaFolder> getImageFolders() {
        return imageFolders;
    }

    /**
     * Keeps a row's bucket name and added date next to its media, since grouping and sorting need
     * them and LocalMedia does not store them.
     */
    private static class Entry {
        final LocalMedia media;
        final String bucket;
        final long added;

        Entry(LocalMedia media, String bucket, long added) {
            this.media = media;
            this.bucket = bucket;
            this.added = added;
        }
    }

    public void loadAllMedia() {
        imageFolders.clear();
        List<Entry> entries = new ArrayList<>();
        if (resolver != null && type != PictureMimeType.TYPE_VIDEO) {
            // Without GIFs, rows whose mime type is "image/gif" are excluded; with isGif there is
            // no selection and every picture is returned.
            String selection = isGif ? null : MediaStore.MediaColumns.MIME_TYPE + "!=?";
            String[] args = isGif ? null : new String[]{"image/gif"};
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, selection, args, entries);
        }
        if (resolver != null && type != PictureMimeType.TYPE_IMAGE) {
            String selection = MediaStore.Video.Media.DURATION + ">=?";
            List<String> args = new ArrayList<>();
            // MediaStore durations are in milliseconds, so the second bounds are scaled. videoMinS
            // 3 and videoMaxS 60 give the arguments 3000 and 60000, and videoMaxS 0 leaves out the
            // upper bound.
            args.add(String.valueOf(videoMinS * 1000));
            if (videoMaxS > 0) {
                selection += " AND " + MediaStore.Video.Media.DURATION + "<=?";
                args.add(String.valueOf(videoMaxS * 1000));
            }
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, selection, args.toArray(new String[0]), entries);
        }
        // Pictures and videos come from two separate queries, so this one stable sort merges them
        // by date added, newest first. Rows with equal dates keep their query order.
        Collections.sort(entries, (a, b) -> Long.compare(b.added, a.added));
        LocalMediaFolder all = new LocalMediaFolder(ALL);
        Map<String, LocalMediaFolder> buckets = new LinkedHashMap<>();
        for (Entry e : entries) {
            all.getImages().add(e.media);
            // Rows with a null bucket name are grouped under an empty name.
            String bucket = e.bucket == null ? "" : e.bucket;
            LocalMediaFolder folder = buckets.get(bucket);
            if (folder == null) {
                folder = new LocalMediaFolder(bucket);
                buckets.put(bucket, folder);
            }
            folder.getImages().add(e.media);
        }
        // "All" always comes first and is added even when nothing was found, so after a load the
        // list is never empty.
        imageFolders.add(all);
        imageFolders.addAll(buckets.values());
    }

    private void query(Uri uri, boolean video, String selection, String[] args, List<Entry> out) {
        String[] projection = video
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DURATION}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // The column indexes below follow the projection: 0 path, 1 mime type, 2 width, 3 height,
        // 4 date added, 5 bucket, and 6 duration for videos only. Try-with-resources closes the
        // cursor even if reading throws.
        try (Cursor cursor = resolver.query(uri, projection, selection, args, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a file path are skipped.
                if (path == null) continue;
                LocalMedia media = new LocalMedia(path, video ? cursor.getLong(6) : 0,
                        video ? PictureMimeType.TYPE_VIDEO : PictureMimeType.TYPE_IMAGE, cursor.getString(1),
                        cursor.getInt(2), cursor.getInt(3));
                // A video's cover is set to the video's own path.
                if (video) media.mCover = path;
                out.add(new Entry(media, cursor.getString(5), cursor.getLong(4)));
            }
        }
    }
}
