/*
 * Plain holder for one item's data and layout values, with no logic.
 */
package net.torlelix.note;

class ViewItem {
    float offset;
    float weight;
    Object data;
    int index;
    boolean selected;
    
    ViewItem() {
        
    }
}
