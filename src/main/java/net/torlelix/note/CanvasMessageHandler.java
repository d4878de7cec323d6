/*
 * Turns numbered messages into changes on a CanvasActivity: it closes panels, pushes the picked
 * color and text options into the brushes and canvas, drives two progress spinners (sdkProgress
 * and appProgress), locks and unlocks the UI and canvas touch, and reports load and save results.
 * Each spinner follows a start, update and finish sequence of messages. The finish message for
 * sdkProgress drops queued updates, so a late update cannot show the spinner again. The handler
 * keeps no state of its own; everything is read and written through the activity's fields, on the
 * thread whose Looper the no-argument Handler constructor bound.
 */
package net.torlelix.note;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

class CanvasMessageHandler extends Handler {

    /**
     * Every case reaches the UI only through this reference, which is set once in the constructor.
     */
    final CanvasActivity activity;

    CanvasMessageHandler(CanvasActivity activity) {
       this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // All three panel kinds close together, so no menu, color or text panel stays open.
            case 7:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_CLOSE_MENU");
                activity.closeMenuPanels();
                activity.closeColorPanel();
                activity.closeTextPanel();
                break;
            
            case 4:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_UPDATE_COLOR_DATA");
                int color = activity.colorPicker.getColor();
                // Each brush keeps the picked RGB but its own opacity. Transparency is scaled from
                // 0–100 to 0–255 and shifted into the top byte; * and / bind before <<, which
                // binds before |. Example: color 0xFF336699 with transparency 50 gives 50*255/100
                // = 127 = 0x7F, so the brush gets 0x7F336699.
                activity.firstBrush.color = ((color & 0xffffff) | activity.firstBrush.transparency * 255 / 100 << 24);
                activity.secondBrush.color = ((color & 0xffffff) | activity.secondBrush.transparency * 255 / 100 << 24);
                activity.thirdBrush.color = ((color & 0xffffff) | activity.thirdBrush.transparency * 255 / 100 << 24);
                activity.fourthBrush.color = ((color & 0xffffff) | activity.fourthBrush.transparency * 255 / 100 << 24);
                activity.fifthBrush.color = ((color & 0xffffff) | activity.fifthBrush.transparency * 255 / 100 << 24);
                // The canvas stroke gets the current brush's alpha-adjusted color, while the text
                // color and both previews get the picked color unchanged, alpha included.
                activity.canvasView.setColor(activity.currentBrush.color);
                activity.canvasView.setTextColor(color);
                activity.textOptions.setPreviewColor(color);
                activity.colorPreview.setBackgroundColor(color);
                break;
                
            case 5:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_MODIFY_TEXT_DATA");
                // Copies all five text options from the options panel into the canvas in one pass,
                // so after this message the canvas text style matches the panel.
                String fontName = activity.textOptions.getFontPath();
                int textSize = activity.textOptions.getFontSize();
                boolean textBold = activity.textOptions.isBold();
                boolean textItalic = activity.textOptions.isItalic();
                boolean textUnderline = activity.textOptions.isUnderline();
                activity.canvasView.setTextSize(textSize);
                activity.canvasView.setTextBold(textBold);
                activity.canvasView.setTextItalic(textItalic);
                activity.canvasView.setTextUnderline(textUnderline);
                activity.canvasView.setTextFontName(fontName);
                break;
            
            case 1:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_LOAD_FINISH");
                // A finished load with no pages is treated as a broken file: a toast is shown and
                // the activity closes. Example: a count of 0 ends the activity, while 1 or more
                // leaves it open.
                int pageSize = activity.canvasView.getPageCount();
                if (pageSize <= 0) {
                    Toast.makeText(activity.getApplicationContext(),
                            activity.getString(R.string.load_broken_file), Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
                break;
                
            case 16:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_TAP_BRUSH_INDICATOR");
                // Panels close first, so only the brush panel is visible afterwards. The current
                // color is stored in the picker's history before the panel opens.
                activity.closeMenuPanels();
                activity.penButton.setChecked(true);
                activity.mode = 2;
                activity.colorPicker.saveColorHistory();
                activity.brushPanel.setVisibility(View.VISIBLE);
                break;
                
            case 8:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_FINISH_SAVE_FILE");
                // The cache is removed before finish(). The success toast uses the stored context
                // and resources and is skipped when either is null.
                activity.canvasView.deleteCacheDirectory();
                activity.finish();
                if (activity.context != null && activity.resources != null) {
                    Toast.makeText(activity.context, activity.resources.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                }
                break;
            
            case 9:
                // Shows the same toast as the save-and-close case, but the activity stays open and
                // the cache is kept.
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_FINISH_SAVE_FILE_BY_MENU");
                if (activity.context != null && activity.resources != null) {
                    Toast.makeText(activity.context, activity.resources.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                }
                break;
                
            case 10:
                // msg.obj must be an int array with at least four entries: total count, start
                // flag, UI-lock flag and touch-pause flag. A flag takes effect only when it equals
                // 1.
                int[] args = (int[]) msg.obj;
                int totalCount = args[0];
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_SDK_CIRCLE_PROGRESS_START, totalCount = " + totalCount);
                // A total of zero or less hides the spinner and a positive total shows it.
                // Visibility is changed only when it differs from the wanted state.
                activity.sdkProgress.setMax(totalCount);
                if (totalCount <= 0) {
                    if (activity.sdkProgress.getVisibility() == View.VISIBLE) {
                        activity.sdkProgress.setVisibility(View.GONE);
                    }
                } else {
                    if (activity.sdkProgress.getVisibility() != View.VISIBLE) {
                        activity.sdkProgress.setVisibility(View.VISIBLE);
                    }
                }
                
                if (args[1] == 1) {
                    activity.sdkProgress.start();
                } else {
                    // When the start flag is not 1, the spinner is stopped, but only if it is
                    // running.
                    if (activity.sdkProgress.isRunning() == true) {
                        activity.sdkProgress.stop();
                    }
                }
                
                // The finish message (what 12) undoes this lock when its arg1 is 1, and undoes the
                // paused touch when its arg2 is 1.
                if (args[2] == 1) {
                    Log.i("CanvasActivity", "UI Lock - GlobalDefine.MSG_SDK_CIRCLE_PROGRESS_START");
                    activity.setUiEnabled(false);
                }
                
                if (args[3] == 1) {
                    activity.canvasView.pauseTouch();
                }
                break;
                
            case 12:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_SDK_CIRCLE_PROGRESS_FINISH");
                // Queued progress updates (what 11) are dropped first. The update case forces the
                // spinner visible, so an update handled after this message would show it again.
                if (this.hasMessages(11) == true) {
                    this.removeMessages(11);
                }
                
                if (activity.sdkProgress.isRunning() == true) {
                    activity.sdkProgress.stop();
                }
                
                if (activity.sdkProgress.getVisibility() != View.GONE) {
                    activity.sdkProgress.setVisibility(View.GONE);
                }
                
                if (msg.arg1 == 1) {
                    // With canvas touch enabled, the whole UI is unlocked. Otherwise only the page
                    // button works: every editing, share and save button stays disabled, the side
                    // panel is closed if there is one, and the activity enters restricted mode.
                    if (activity.canvasView.isTouchEnabled()) {
                        Log.i("CanvasActivity", "UI Unlock - GlobalDefine.MSG_SDK_CIRCLE_PROGRESS_FINISH");
                        activity.setUiEnabled(true);
                    } else {
                        activity.pageButton.setEnabled(true);
                        activity.penButton.setEnabled(false);
                        activity.eraserButton.setEnabled(false);
                        activity.textButton.setEnabled(false);
                        activity.imageButton.setEnabled(false);
                        activity.redoButton.setEnabled(false);
                        activity.clearButton.setEnabled(false);
                        activity.undoButton.setEnabled(false);
                        activity.shareButton.setEnabled(false);
                        activity.saveButton.setEnabled(false);
                        if (activity.sidePanel != null) {
                            activity.sidePanel.setVisibility(View.GONE);
                            activity.sidePanel.setOpened(false);
                        }
                        activity.setRestrictedMode(true);
                    }
                }
                
                if (msg.arg2 == 1) {
                    activity.canvasView.resumeTouch();
                }
                break;
                
            case 11: // SDK progress update
                // arg1 is the current count and arg2 an optional new maximum; a maximum of zero or
                // less keeps the existing one.
                int currentCount = msg.arg1;
                int max = msg.arg2;
                if (activity.sdkProgress.getVisibility() != View.VISIBLE) {
                    activity.sdkProgress.setVisibility(View.VISIBLE);
                }
                
                if (max > 0) {
                    activity.sdkProgress.setMax(max);
                }
                
                // The count is clamped into 0..max. Example: arg1 = 120 with arg2 = 100 sets the
                // maximum to 100 and the progress to 100, and arg1 = -5 gives 0.
                if (currentCount < 0) {
                    currentCount = 0;
                } else if (currentCount > activity.sdkProgress.getMax()) {
                    currentCount = activity.sdkProgress.getMax();
                }
                
                activity.sdkProgress.setProgress(currentCount);
                break;
                
            case 13:
                // The app spinner starts with a maximum of 100; only an update message that
                // arrives while it is hidden can change that.
                activity.appProgress.setMax(100);
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_APP_CIRCLE_PROGRESS_START");
                if (msg.arg1 == 1) {
                    if (activity.appProgress.getVisibility() != View.VISIBLE) {
                        activity.appProgress.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (activity.appProgress.getVisibility() == View.VISIBLE) {
                        activity.appProgress.setVisibility(View.GONE);
                    }
                }
                
                if (msg.arg2 == 1) {
                    activity.appProgress.start();
                } else {
                    if (activity.appProgress.isRunning() == true) {
                        activity.appProgress.stop();
                    }
                }
                
                // msg.obj must be a Boolean; it is unboxed here, so a null value throws. When
                // true, canvas touch is paused and the UI locked, to be undone by the finish
                // message (what 15) with arg1 equal to 1.
                boolean pauseSurfaceView = (Boolean) msg.obj;
                if (pauseSurfaceView) {
                    Log.i("CanvasActivity", "UI, Surfaceview Lock - GlobalDefine.MSG_APP_CIRCLE_PROGRESS_START");
                    activity.canvasView.pauseTouch();
                    activity.setUiEnabled(false);
                }
                break;

            case 14: // app progress update
                // The maximum is taken from arg2 only when this update is what makes the spinner
                // visible; later updates keep the existing maximum.
                if (activity.appProgress.getVisibility() != View.VISIBLE) {
                    activity.appProgress.setVisibility(View.VISIBLE);

                    if (msg.arg2 > 0) {
                        activity.appProgress.setMax(msg.arg2);
                    }
                }

                // Clamped like the SDK update: a count above the maximum shows as full and a
                // negative count as zero.
                int appCount = msg.arg1;
                if (appCount < 0) {
                    appCount = 0;
                } else if (appCount > activity.appProgress.getMax()) {
                    appCount = activity.appProgress.getMax();
                }

                activity.appProgress.setProgress(appCount);
                break;

            case 15:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_APP_CIRCLE_PROGRESS_FINISH");
                
                // The spinner is hidden before it is stopped. The UI is unlocked only when arg1 is
                // 1, so a finish without it leaves any start-time lock in place.
                if (activity.appProgress.getVisibility() != View.GONE) {
                    activity.appProgress.setVisibility(View.GONE);
                }
                
                if (activity.appProgress.isRunning() == true) {
                    activity.appProgress.stop();
                }
                
                if (msg.arg1 == 1) {
                    Log.i("CanvasActivity", "UI, Surfaceview Unlock - GlobalDefine.MSG_APP_CIRCLE_PROGRESS_FINISH");
                    activity.canvasView.resumeTouch();
                    activity.setUiEnabled(true);
                }
                break;
                
            case 19:
                Log.e("CanvasActivity", "handleMessage() - GlobalDefine.MSG_LOAD_PAGE_ERROR");
                // arg1 is the zero-based page index and arg2 an error code. Codes 9 and 10 open an
                // error dialog; any other code shows the broken-file toast.
                int page = msg.arg1;
                int error = msg.arg2;
                
                if ((error == 9) || (error == 10)) {
                    activity.showErrorDialog(error);
                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            activity.getString(R.string.load_broken_file), Toast.LENGTH_SHORT).show();
                }
                
                int count = activity.canvasView.getPageCount();
                // The page label is still updated: page index 0 with 5 pages fills the page_num
                // format with 1 and 5. Clearing pageLoading and invalidating the options menu lets
                // the menu be rebuilt.
                activity.pageNumberText.setText(String.format(activity.resources.getString(R.string.page_num), page + 1, count));
                activity.pageLoading = false;
                activity.invalidateOptionsMenu();
                break;
                
            case 20:
                Log.e("CanvasActivity", "handleMessage() - GlobalDefine.MSG_SAVE_PAGE_ERROR");
                int savePage = msg.arg1;
                int saveError = msg.arg2;
                // Only codes 4 and 5 get a dialog. A page value of -1 also unlocks touch and the
                // UI; an error for a specific page does not.
                if ((saveError == 4) || (saveError == 5)) {
                    activity.showErrorDialog(saveError);
                }
                if (savePage == -1) {
                    Log.i("CanvasActivity", "UI, Surfaceview Unlock - GlobalDefine.MSG_SAVE_PAGE_ERROR");
                    activity.canvasView.resumeTouch();
                    activity.setUiEnabled(true);
                }
                break;
                
            case 17:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_SAVE_FILE_FOR_UPLOAD");
                activity.saveFileForUpload();
                break;
                
            case 18:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_SAVE_FILE_FOR_PENUP");
                activity.saveFileForPenup();
                // The UI is re-enabled right after the save call returns.
                activity.setUiEnabled(true);
                break;
                
            case 22:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_SCREEN_RGBA_PIXEL_DATA");
                // Pixel data is ignored when the canvas is gone or the activity is stopped.
                // Otherwise msg.obj must be an int array, and it is passed on with the page's left
                // and top offsets from getPageOffset().
                if (activity.canvasView != null && !activity.stopped) {
                    float[] leftTopPos = activity.canvasView.getPageOffset();
                    activity.handleScreenPixelData((int[]) msg.obj, leftTopPos[0], leftTopPos[1]);
                }
                break;
        
            case 23:
                Log.i("CanvasActivity", "handleMessage() - GlobalDefine.MSG_SCREEN_RGBA_PIXEL_DATA");
                // Only switches the activity's tool mode; nothing is read from the message.
                activity.setToolMode(4);
                break;
                
            default :
                // Unknown codes are logged and otherwise ignored.
                Log.i("CanvasActivity", "handleMessage() - " + msg.what);
                break;
        }
    }
}
