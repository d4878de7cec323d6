/*
 * One-shot layout listener on the toolbar that moves the canvas down when the toolbar covers it.
 * It saves the old and new positions on CanvasActivity and sets the canvas's top limit to the
 * toolbar bottom.
 */
package net.torlelix.note;

import android.view.View;

class ToolbarLayoutListener implements View.OnLayoutChangeListener {

    final CanvasActivity activity;

    ToolbarLayoutListener(CanvasActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        float canvasTop = activity.canvasLayout.getY();
        float canvasBottom = (float) activity.canvasLayout.getMaxBottom();
        float toolbarBottom = activity.toolbarLayout.getY() + (float) activity.toolbarLayout.getToolbar().getHeight() - canvasTop;

        // Move the canvas down when the toolbar overlaps it
        if(canvasBottom < toolbarBottom && activity.toolbarLayout.isShown()) {
            activity.isCanvasMoved = true;
            activity.savedCanvasBottom = canvasBottom;
            activity.savedCanvasTop = canvasTop;
            activity.toolbarBottom = toolbarBottom;
            // The canvas moves down by toolbarBottom minus canvasBottom: with canvasTop 100,
            // canvasBottom 800 and toolbarBottom 850, the new top is 850 + 100 - 800 = 150, and
            // the top limit becomes 850.
            activity.movedCanvasTop = toolbarBottom + activity.savedCanvasTop - activity.savedCanvasBottom;

            activity.canvasLayout.setY(activity.movedCanvasTop);
            activity.canvasLayout.setTopLimit(activity.toolbarBottom);
        }
        // The listener is removed after its first call, so the check runs once per registration.
        activity.toolbarLayout.removeOnLayoutChangeListener(this);
    }

}
