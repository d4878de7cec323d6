/*
 * Immutable value holder: every field is final and set once by the constructor, and the getters
 * only return them. The aspect values are stored as int but returned as float.
 */
package net.torlelix.note.imagecrop;

import android.net.Uri;

/**
 * The crop request read from the intent extras. The output width and height are the outputX and
 * outputY extras; scale and spotlight are read but not used by the crop.
 */
class CropOptions {
    private final int outputX;
    private final int outputY;
    private final int aspectX;
    private final int aspectY;
    private final boolean setAsWallpaper;
    private final boolean returnData;
    private final Uri outputUri;
    private final String outputFormat;
    private final boolean showWhenLocked;
    private final boolean staticRect;
    private final String staticTitle;
    private final String staticInfo;
    private final String title;

    /**
     * Sixteen parameters in a fixed order; callers must pass them positionally, since scaleUp,
     * spotlightX and spotlightY are accepted but not stored.
     */
    CropOptions(int outputX, int outputY, boolean scaleUp, int aspectX, int aspectY,
            boolean setAsWallpaper, boolean returnData, Uri outputUri, String outputFormat,
            boolean showWhenLocked, float spotlightX, float spotlightY, boolean staticRect,
            String staticTitle, String staticInfo, String title) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.setAsWallpaper = setAsWallpaper;
        this.returnData = returnData;
        this.outputUri = outputUri;
        this.outputFormat = outputFormat;
        this.showWhenLocked = showWhenLocked;
        this.staticRect = staticRect;
        this.staticTitle = staticTitle;
        this.staticInfo = staticInfo;
        this.title = title;
    }

    int getOutputX() {
        return outputX;
    }

    int getOutputY() {
        return outputY;
    }

    /**
     * Same value as getOutputX; both names read outputX, as getOutputHeight and getOutputY both
     * read outputY.
     */
    int getOutputWidth() {
        return outputX;
    }

    int getOutputHeight() {
        return outputY;
    }

    /**
     * Widened to float, so a caller dividing the two gets a fractional ratio, for example 4 and 3
     * give about 1.33 instead of 1.
     */
    float getAspectX() {
        return aspectX;
    }

    float getAspectY() {
        return aspectY;
    }

    boolean isSetAsWallpaper() {
        return setAsWallpaper;
    }

    boolean isReturnData() {
        return returnData;
    }

    Uri getOutputUri() {
        return outputUri;
    }

    String getOutputFormat() {
        return outputFormat;
    }

    boolean isShowWhenLocked() {
        return showWhenLocked;
    }

    boolean isStaticRect() {
        return staticRect;
    }

    String getStaticTitle() {
        return staticTitle;
    }

    String getStaticInfo() {
        return staticInfo;
    }

    String getTitle() {
        return title;
    }
}
