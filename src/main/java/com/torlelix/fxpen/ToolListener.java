/*
 * Callback interface reporting mode, size, point and reset changes.
 */
package com.torlelix.fxpen;

public interface ToolListener
{
    void onModeChanged(int mode);

    void onSizeChanged(int size);

    void onPointAdded(int x, int y);
    
    void onReset();
}
