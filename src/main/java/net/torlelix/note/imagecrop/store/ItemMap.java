/*
 * Holds the crop items of one layer keyed by their short id, stamping that layer id on each item
 * as it is added through addItem. equals treats two maps as equal when layer and count match and
 * every non-reserved item of the other map equals the item stored here under the same id.
 */
package net.torlelix.note.imagecrop.store;

import java.util.HashMap;
import java.util.Map;

class ItemMap {
    private final int layerId;
    private final Map<Short, CropItem> items = new HashMap<Short, CropItem>();
    private int counter = 0;

    private static final int levelValues[] = new int[] { 0, 1, 2, 3, 4 };

    ItemMap(final int layerId) {
        this.layerId = layerId;
    }

    protected static int[] getLevels() {
        return levelValues;
    }

    protected CropItem[] getItems() {
        return items.values().toArray(new CropItem[items.size()]);
    }

    protected int getLayerId() {
        return layerId;
    }

    protected CropItem getItem(short id) {
        return items.get(id);
    }

    /**
     * Overwrites the item's layer id first, so stored items report this map's layer; returns
     * whatever was stored under that id before, or null if nothing was.
     */
    protected CropItem addItem(CropItem item) {
        item.setLayerId(this.layerId);
        return items.put(item.getId(), item);
    }

    protected int size() {
        return items.size();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Same object.
        if (this == obj) {
            result = true;
        }

        // null handling.
        else if (obj == null) {
            result = false;
        }

        else if (obj instanceof ItemMap) {
            ItemMap otherMap = (ItemMap) obj;

            // Not the same layer.
            if (otherMap.getLayerId() != this.getLayerId()) {
                result = false;
            }

            // Not same count
            else if (otherMap.size() != this.size()) {
                result = false;
            }

            else {
                result = true;
                // An id missing here yields null from the lookup, which is handed to item.equals;
                // reserved ids are skipped in this loop but still count in the size check above.
                for (CropItem item : otherMap.getItems()) {
                    if (ReservedIds.isReserved(item.getId())) {
                        // ignore reserved ids.
                        continue;
                    }
                    CropItem ownItem = items.get(item.getId());
                    // Not same.
                    if (item.equals(ownItem) == false) {
                        result = false;
                        break;
                    }
                }
            }

        }

        return result;
    }
}
