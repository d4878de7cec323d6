/*
 * Mutable holder for a tag's id, name and artwork count, with a field-by-field clone.
 */
package com.samsung.android.penup.model;

public final class TagResource implements Resource {
    private String mTagId;
    private String mName;
    private int mArtworkCount = 0;

    /**
     * The copy shares no mutable state; returns null if cloning is refused.
     */
    @Override
    public TagResource clone() {
        TagResource resource = null;
        try {
            resource = (TagResource) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println("Cannot clone this object");
        }

        return resource;
    }

    @Override
    public String getId() {
        return mTagId;
    }

    public String getName() {
        return mName;
    }

    public int getArtworkCount() {
        return mArtworkCount;
    }

    public void setId(String TagId) {
        mTagId = TagId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setArtworkCount(int artworkCount) {
        mArtworkCount = artworkCount;
    }
}
