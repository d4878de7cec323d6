package net.torlelix.note.imagecrop.store;

/**
 * An item of an ItemMap: an id within its layer.
 */
class CropItem {
    private short id;
    private int layerId;

    void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    short getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CropItem)) {
            return false;
        }
        CropItem other = (CropItem) obj;
        return other.id == id && other.layerId == layerId;
    }
}
