package net.torlelix.note;

import android.view.View;

class ToolbarLayoutListener implements View.OnLayoutChangeListener {

    final CanvasActivity activity;

    ToolbarLayoutListener(CanvasActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        float crow_max_top = activity.canvasLayout.getY();
        float crow_max_bottom = (float) activity.canvasLayout.getMaxBottom();
        // The toolbar's bottom edge measured from the canvas top.
        float toolbar_min_top = activity.toolbarLayout.getY() + (float) activity.toolbarLayout.getToolbar().getHeight() - crow_max_top;

        // Move the canvas down when the toolbar overlaps it
        if(crow_max_bottom < toolbar_min_top && activity.toolbarLayout.isShown()) {
            activity.isCanvasMoved = true;
            activity.savedCanvasBottom = crow_max_bottom;
            activity.savedCanvasTop = crow_max_top;
            activity.toolbarBottom = toolbar_min_top;
            // Keeps the canvas height. Top 100, bottom 400 and toolbar bottom 500 give a new top
            // of 500 + 100 - 400 = 200.
            activity.movedCanvasTop = toolbar_min_top + activity.savedCanvasTop - activity.savedCanvasBottom;

            activity.canvasLayout.setY(activity.movedCanvasTop);
            activity.canvasLayout.setTopLimit(activity.toolbarBottom);
        }
        // One-shot: the listener removes itself after the first layout pass, whether or not the
        // canvas moved.
        activity.toolbarLayout.removeOnLayoutChangeListener(this);
    }

}
