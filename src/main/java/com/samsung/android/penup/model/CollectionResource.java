/*
 * Mutable holder for a collection's id, name and artwork and follower counts, with a
 * field-by-field clone.
 */
package com.samsung.android.penup.model;

public final class CollectionResource implements Resource {
    private String mCollectionId;
    private String mName;
    /**
     * Both counts stay 0 until set.
     */
    private int mArtworkCount = 0;
    private int mFollowerCount = 0;

    /**
     * All fields are Strings or ints, so the copy is independent; returns null if cloning is
     * refused.
     */
    @Override
    public CollectionResource clone() {
        CollectionResource resource = null;
        try {
            resource = (CollectionResource) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println("Cannot clone this object");
        }

        return resource;
    }

    @Override
    public String getId() {
        return mCollectionId;
    }

    public String getName() {
        return mName;
    }

    public int getArtworkCount() {
        return mArtworkCount;
    }

    public int getFollowerCount() {
        return mFollowerCount;
    }

    public void setId(String collectionId) {
        mCollectionId = collectionId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setArtworkCount(int artworkCount) {
        mArtworkCount = artworkCount;
    }

    public void setFollowerCount(int followerCount) {
        mFollowerCount = followerCount;
    }
}
