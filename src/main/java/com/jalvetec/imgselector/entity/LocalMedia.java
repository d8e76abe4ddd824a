/*
 * One picture or video as a Parcelable. It holds the original path, the paths of its cropped and
 * compressed copies with flags saying whether each copy exists, and the item's type, size and
 * duration. Setting a copy path also sets its flag, and getAvailablePath uses those flags to
 * choose which file to hand on. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them.
 */
package com.jalvetec.imgselector.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture or video: where it is, and where its cropped and compressed copies are once made.
 */
public class LocalMedia implements Parcelable {
    private String path;
    private String cutPath;
    private String compressPath;
    private boolean isCut;
    private boolean compressed;
    /**
     * The mime type string as MediaStore gives it, e.g. "image/jpeg"; mimeType holds the
     * PictureMimeType code instead.
     */
    private String pictureType;
    private int mimeType;
    /**
     * The MediaStore duration in milliseconds for videos; the loader passes 0 for pictures.
     */
    private long duration;
    private int width;
    private int height;
    /** The picture that stands for a video. */
    public String mCover;

    public LocalMedia(String path, long duration, int mimeType, String pictureType, int width, int height) {
        this.path = path;
        this.duration = duration;
        this.mimeType = mimeType;
        this.pictureType = pictureType;
        this.width = width;
        this.height = height;
    }

    /**
     * Must read the same fields with the same types, in the same order writeToParcel writes them,
     * so a new field goes in at the same place in both. Each boolean travels as one byte.
     */
    protected LocalMedia(Parcel in) {
        path = in.readString();
        cutPath = in.readString();
        compressPath = in.readString();
        isCut = in.readByte() != 0;
        compressed = in.readByte() != 0;
        pictureType = in.readString();
        mimeType = in.readInt();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
        mCover = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(cutPath);
        dest.writeString(compressPath);
        dest.writeByte((byte) (isCut ? 1 : 0));
        dest.writeByte((byte) (compressed ? 1 : 0));
        dest.writeString(pictureType);
        dest.writeInt(mimeType);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(mCover);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocalMedia> CREATOR = new Creator<LocalMedia>() {
        @Override
        public LocalMedia createFromParcel(Parcel in) {
            return new LocalMedia(in);
        }

        @Override
        public LocalMedia[] newArray(int size) {
            return new LocalMedia[size];
        }
    };

    /**
     * The best copy there is: the compressed one, else the cropped one, else the original.
     */
    public String getAvailablePath() {
        // Both the flag and the path are checked, so a compressed copy wins over a cropped one
        // when both exist.
        if (compressed && compressPath != null) return compressPath;
        if (isCut && cutPath != null) return cutPath;
        return path;
    }

    public String getPath() {
        return path;
    }

    public String getCutPath() {
        return cutPath;
    }

    public void setCutPath(String cutPath) {
        this.cutPath = cutPath;
        // Passing null clears the flag, so getAvailablePath falls back to the next copy.
        this.isCut = cutPath != null;
    }

    public boolean isCut() {
        return isCut;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
        this.compressed = compressPath != null;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public String getPictureType() {
        return pictureType;
    }

    public int getMimeType() {
        return mimeType;
    }

    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
