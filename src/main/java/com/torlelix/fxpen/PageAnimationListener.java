package com.torlelix.fxpen;

/**
 * Joins the flip effect to the view. A drag from a page edge starts the page change, every
 * animation step draws one flip frame on the GL thread, and the end of the animation either
 * loads the new page, finishes an added page, or restores the current one.
 */
class PageAnimationListener implements FlipController {

	final FXRenderer renderer;
	private final Runnable drawFlip;

	PageAnimationListener(final FXRenderer renderer) {
		this.renderer = renderer;
		this.drawFlip = new Runnable() {
			@Override
			public void run() {
				renderer.flipEffect.draw();
			}
		};
	}

	@Override
	public boolean isActive() {
		return renderer.surfaceView.pendingOperation == 0 && renderer.surfaceView.pageStore.getPageCount() > 1;
	}

	@Override
	public void setActive(boolean rightSide) {
		renderer.startFlipEffect(false, rightSide);
	}

	@Override
	public void onStart() {
		renderer.surfaceView.queueEvent(drawFlip);
		renderer.surfaceView.requestRender();
	}

	@Override
	public void onStop() {
		renderer.surfaceView.requestRender();
	}

	@Override
	public void onFlip(boolean pageChange, boolean addPage, boolean canceled) {
		FXSurfaceView view = renderer.surfaceView;
		if (canceled || !pageChange) {
			view.pendingOperation = 0;
			renderer.mode = 61;
			view.requestRender();
		} else if (addPage) {
			// The page being left keeps its index for the thumbnail capture of mode 57.
			int leftPage = view.currentPage;
			view.pageStore.addPage(false);
			view.addPageInnerOperation();
			view.addedPageIndex = leftPage;
			view.sendPageChangedMessage();
		} else {
			boolean forward = renderer.flipEffect.isRightSide();
			int count = view.pageStore.getPageCount();
			view.pageStore.shiftThumbnailPool(forward);
			view.currentPage = (view.currentPage + (forward ? 1 : count - 1)) % count;
			view.pageStore.updatePixelBuffer(view.currentPage);
			view.sendPageChangedMessage();
			// The flip is drawn; frames run again, so mode 60 can end the page load.
			view.pendingOperation = 0;
			if (view.handler != null) {
				view.handler.sendEmptyMessage(10);
			}
		}
	}
}
