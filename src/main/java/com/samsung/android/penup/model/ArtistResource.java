/*
 * Mutable holder for an artist's profile text, image URL and activity counters, filled through
 * setters and read through getters, with a field-by-field clone.
 */
package com.samsung.android.penup.model;

/**
 * Counters default to 0 until set.
 */
public final class ArtistResource implements Resource {
    private String mArtistId;
    private String mName;
    private String mDescription;
    private String mImageUrl;
    private int mPostCount;
    private int mRepostCount;
    private int mRepostedCount;
    private int mFavoritedCount;
    private int mFollowerCount;
    private int mFollowingCount;

    /**
     * super.clone copies every field; all are Strings or ints, so the copy shares no mutable
     * state; returns null if cloning is refused.
     */
    @Override
    public ArtistResource clone() {
        ArtistResource resource = null;
        try {
            resource = (ArtistResource) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println("Cannot clone this object");
        }

        return resource;
    }

    @Override
    public String getId() {
        return mArtistId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public int getPostCount() {
        return mPostCount;
    }

    public int getRepostCount() {
        return mRepostCount;
    }

    public int getRepostedCount() {
        return mRepostedCount;
    }

    public int getFavoritedCount() {
        return mFavoritedCount;
    }

    public int getFollowerCount() {
        return mFollowerCount;
    }

    public int getFollowingCount() {
        return mFollowingCount;
    }

    /**
     * Sets the value returned by getId.
     */
    public void setId(String artistId) {
        mArtistId = artistId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Despite the parameter name, stores the value returned by getImageUrl.
     */
    public void setImageUrl(String thumbnailUrl) {
        mImageUrl = thumbnailUrl;
    }

    public void setPostCount(int postCount) {
        mPostCount = postCount;
    }

    public void setRepostCount(int repostCount) {
        mRepostCount = repostCount;
    }

    public void setRepostedCount(int repostedCount) {
        mRepostedCount = repostedCount;
    }

    public void setFavoritedCount(int favoritedCount) {
        mFavoritedCount = favoritedCount;
    }

    public void setFollowerCount(int followerCount) {
        mFollowerCount = followerCount;
    }

    public void setFollowingCount(int followingCount) {
        mFollowingCount = followingCount;
    }
}
