/*
 * Holds the values that ArtworkApi.postArtwork sends with an image. Callers set them through the
 * nested Builder, and the package-private getters let only this package read them back. Unset
 * strings stay null and both flags stay false.
 */
package com.samsung.android.penup;

import android.graphics.Bitmap;

/**
 * What is posted with an artwork's image. Made by {@link Builder}.
 */
public class ArtworkContext {
    /**
     * Null means postArtwork adds no format query parameter.
     */
    private Bitmap.CompressFormat mFormat;
    private String mTags;
    private String mDescription;
    private String mTitle;
    private String mCollectionId;
    private boolean mDownloadable;
    private boolean mSetAsWallpaper;

    private ArtworkContext() {}

    Bitmap.CompressFormat getFormat() {
        return mFormat;
    }

    String getTags() {
        return mTags;
    }

    String getDescription() {
        return mDescription;
    }

    String getTitle() {
        return mTitle;
    }

    String getCollectionId() {
        return mCollectionId;
    }

    boolean isDownloadable() {
        return mDownloadable;
    }

    boolean isSetAsWallpaper() {
        return mSetAsWallpaper;
    }

    /**
     * Fills one ArtworkContext, made when the builder is made; every setter returns the builder
     * for chaining, and calling a setter again overwrites the earlier value.
     */
    public static class Builder {
        private final ArtworkContext mArtworkContext = new ArtworkContext();

        public Builder format(Bitmap.CompressFormat format) {
            mArtworkContext.mFormat = format;
            return this;
        }

        public Builder tags(String tags) {
            mArtworkContext.mTags = tags;
            return this;
        }

        public Builder description(String description) {
            mArtworkContext.mDescription = description;
            return this;
        }

        public Builder title(String title) {
            mArtworkContext.mTitle = title;
            return this;
        }

        public Builder id(String collectionId) {
            mArtworkContext.mCollectionId = collectionId;
            return this;
        }

        public Builder downloadable(boolean downloadable) {
            mArtworkContext.mDownloadable = downloadable;
            return this;
        }

        public Builder setAsWallpaper(boolean setAsWallpaper) {
            mArtworkContext.mSetAsWallpaper = setAsWallpaper;
            return this;
        }

        /**
         * Returns that same instance each time, so setter calls made after build change the
         * context already returned.
         */
        public ArtworkContext build() {
            return mArtworkContext;
        }
    }
}
