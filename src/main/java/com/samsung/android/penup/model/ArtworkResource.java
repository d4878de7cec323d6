/*
 * Mutable holder for an artwork's text, ownership, origin, image URLs and counters. setTitle and
 * setDescription run the value through Validator.checkLength with limits of 45 and 500 characters
 * before storing it, while setLongTitle and setLongDescription store the same fields without that
 * check. clone returns a field-by-field copy.
 */
package com.samsung.android.penup.model;

import com.samsung.android.penup.internal.Validator;

public final class ArtworkResource implements Resource {
    private String mArtworkId;
    private String mCollectionId;
    private String mTitle;
    private String mDescription;

    private String mArtistId;
    private String mArtistName;
    private String mOriginalArtistId;

    /**
     * The original ids are the source artwork and artist this one derives from; they stay null
     * unless set.
     */
    private String mOriginalArtworkId;
    /**
     * Counters start at 0 and the image ratio at 0.0 until set.
     */
    private int mFavoriteCount = 0;

    private double mImageRatio = 0.0;

    private String mImageUrl;
    private String mThumbnailImageUrl;
    private String mLargeThumbnailImageUrl;
    /**
     * A Boolean object, so null distinguishes "not set" from false.
     */
    private Boolean mIsDownloadable;

    private static final int MAX_TITLE_LENGTH = 45;
    private static final int MAX_DESCRIPTION_LENGTH = 500;

    /**
     * All fields are Strings, numbers or Boolean, so the shallow copy shares no mutable state;
     * returns null if cloning is refused.
     */
    @Override
    public ArtworkResource clone() {
        ArtworkResource resource = null;
        try {
            resource = (ArtworkResource) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println("Cannot clone this object");
        }

        return resource;
    }

    @Override
    public String getId() {
        return mArtworkId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getArtistId() {
        return mArtistId;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public String getOriginalArtistId() {
        return mOriginalArtistId;
    }

    public String getOriginalArtworkId() {
        return mOriginalArtworkId;
    }

    public int getFavoriteCount() {
        return mFavoriteCount;
    }

    public double getImageRatio() {
        return mImageRatio;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getThumbnailImageUrl() {
        return mThumbnailImageUrl;
    }

    public String getLargeThumbnailImageUrl() {
        return mLargeThumbnailImageUrl;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    /**
     * The title is stored only after Validator.checkLength returns, using the 45-character limit.
     */
    public void setTitle(String title) {
        Validator.checkLength(title, MAX_TITLE_LENGTH, "title");
        mTitle = title;
    }

    /**
     * The description is stored only after Validator.checkLength returns, using the 500-character
     * limit.
     */
    public void setDescription(String description) {
        Validator.checkLength(description, MAX_DESCRIPTION_LENGTH, "description");
        mDescription = description;
    }

    public void setCollectionId(String collectionId) {
        mCollectionId = collectionId;
    }

    public void setId(String id) {
        mArtworkId = id;
    }

    public void setArtistId(String artistId) {
        mArtistId = artistId;
    }

    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    public void setOriginalArtistId(String orgArtistId) {
        mOriginalArtistId = orgArtistId;
    }

    public void setOriginalArtworkId(String orgArtworkId) {
        mOriginalArtworkId = orgArtworkId;
    }

    public void setFavoriteCount(int favoriteCount) {
        mFavoriteCount = favoriteCount;
    }

    public void setImageRatio(double imageRatio) {
        mImageRatio = imageRatio;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setThumbnailImageUrl(String thumbnailImageUrl) {
        mThumbnailImageUrl = thumbnailImageUrl;
    }

    public void setLargeThumbnailImageUrl(String largeThumbnailImageUrl) {
        mLargeThumbnailImageUrl = largeThumbnailImageUrl;
    }

    /**
     * Writes the same field as setTitle but skips the length check.
     */
    public void setLongTitle(String title) {
        mTitle = title;
    }

    /**
     * Writes the same field as setDescription but skips the length check.
     */
    public void setLongDescription(String description) {
        mDescription = description;
    }

    public void setDownloadable(Boolean downloadable) {
        mIsDownloadable = downloadable;
    }

    public Boolean getDownloadable() {
        return mIsDownloadable;
    }
}
