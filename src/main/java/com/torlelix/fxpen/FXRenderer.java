/*
 * Renders a note page with OpenGL ES 2.0 for a GLSurfaceView: a background texture and the objects
 * in noteContents' display list are drawn into offscreen framebuffers, and one of these is then
 * copied to the screen as a full-viewport quad. onDrawFrame branches on the integer mode field,
 * which other code sets, as do undo, redo and the seek branch. Most branches rebuild or extend the
 * main framebuffer, drawn with the pan and zoom matrix currentMatrix, and the other framebuffer,
 * drawn with identityMatrix, and then show main. Touch and pinch methods rewrite surfaceView's
 * scale and translation and rebuild currentMatrix and overlayMatrix, which later frames read. A
 * third framebuffer, 525 by 870, serves captureFromGLSurface, whose pixel copies go to pageStore
 * or to background threads as page thumbnails. onSurfaceCreated must run first, since it builds
 * the program, framebuffers, quad buffers and textures that every draw call uses.
 */
package com.torlelix.fxpen;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.renderscript.Matrix4f;
import android.util.Log;
import android.view.MotionEvent;

import com.torlelix.fxpen.render.StrokeRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class FXRenderer implements GLSurfaceView.Renderer {
    private final String tag;
    /**
     * Texture handle for a stored page image. onSurfaceCreated creates it without storage, and
     * updateTextureFromPixels refills it each time drawFullThumbnail, drawCurrentThumbnail or mode
     * 59 draws a stored pixel buffer.
     */
    private int texPageThumbnail;

    /**
     * Selects the branch onDrawFrame runs. undo sets it to 50 and redo to 51, and the seek branch
     * (54) switches it to 55 once drawing has finished. updateTransform also reads it to choose
     * how a pinch moves the page. A value with no case draws nothing beyond the trailing
     * flipToggle step.
     */
    int mode;
    /**
     * Three framebuffer and texture pairs made by createFrameBuffers and indexed through
     * mainFboIndex, otherFboIndex and captureFboIndex. Texture i is the colour attachment of
     * framebuffer i, so a frame rendered into frameBuffers[k] can be drawn elsewhere by passing
     * frameTextures[k] to drawTexture.
     */
    int[] frameBuffers;
    int[] frameTextures;
    /**
     * One of the six PenStyle objects built in the constructor, swapped by setBrushType. Its
     * getIndex value picks the stroke routine in mode 1, and beginTouch copies its shape, index
     * and colour into each new stroke.
     */
    PenStyle currentBrush;
    private PenStyle eraserBrush;
    private PenStyle normalBrush;
    private PenStyle pencilBrush;
    StrokeRenderer pageDrawer;
    private PenStyle highlighterBrush;
    FlipEffect flipEffect;
    /**
     * Clip-space corners of a quad covering the whole viewport, in the order top-left,
     * bottom-left, bottom-right, top-right. quadTexCoords gives the matching texture corners, and
     * quadIndices splits the quad into triangles 0-1-2 and 0-2-3. drawTexture draws only this
     * quad, so every texture copy here is a full-viewport rectangle moved by the gScale matrix.
     */
    private final float[] quadVertices = {
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f,
            1.0f, 1.0f
    };
    private final float[] quadTexCoords = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
    };
    private final short[] quadIndices = {
            0, 1, 2,
            0, 2, 3
    };
    /**
     * Column-major identity, passed as gScale when a framebuffer texture should land exactly on
     * the viewport. It is also the page transform for the other framebuffer, which holds the page
     * unzoomed.
     */
    final float[] identityMatrix = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };
    /**
     * Stays -1 unless onSurfaceCreated finds a screen scale other than 1 on either axis. In that
     * case addPageWithAnimation hands it to the flip effect instead of backgroundTexture.
     */
    private int paperTexture;
    /**
     * The mode last chosen with setMode. Sent as arg1 of message 16 in several modes.
     */
    int toolMode;
    StyleHolder drawHelper;
    /**
     * Framebuffer slots all start at -1, and createFrameBuffers sets main to 0, other to 1 and
     * capture to 2. onDrawFrame writes main 0 and swap 1 again at the start of each frame that
     * gets past its pendingOperation check.
     */
    int otherFboIndex;
    int mainFboIndex;
    private int swapFboIndex;
    private int captureFboIndex;
    /**
     * Inverted at the end of each onDrawFrame pass that gets past the pendingOperation check,
     * except in modes 21 and 22, and once more by drawFullThumbnail.
     */
    private boolean flipToggle;
    private int positionLocation;
    int scaleLocation;
    private int texCoordLocation;
    /**
     * Four floats that are reset to -1 after drawDataItemSized draws an object of id 3 or 4.
     */
    private float[] clipRect;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;
    private int textureLocation;
    int program;
    final FXSurfaceView surfaceView;
    boolean multisampleSupported;
    /**
     * Sixteen 2D points in four groups of four; boxIndices turns each group into two triangles
     * with the same 0-1-2, 0-2-3 pattern as the quad.
     */
    private float[] boxVertices;
    private final short[] boxIndices;
    private int backgroundTexture;
    /**
     * Page-to-screen transform: translate by surfaceView's translateX and translateY, then scale
     * by scale times screenScaleX and scale times screenScaleY. updatePinchCenter,
     * updateTransform, drawFullThumbnail and mode 57 rebuild it by assigning a new array, and
     * onDrawFrame takes a clone before use.
     */
    float[] currentMatrix;
    private PenStyle softBrush;
    /**
     * Zoom overlay transform built from surfaceView's accumX, accumY and accumScale, with the same
     * translate-then-scale order. When zoomEnabled is set, modes 21 and 22 draw the main
     * framebuffer with it on top of a stretched copy of the other framebuffer.
     */
    float[] overlayMatrix;
    private PenStyle sprayBrush;
    /**
     * Pinch midpoint in normalized device coordinates, where x and y each run from -1 to 1 across
     * the screen. pageCenterX and pageCenterY hold the same point in page units under the current
     * scale and translation. updateTransform solves for a translation that keeps that page point
     * under the midpoint after a scale change.
     */
    double centerX, centerY;
    double pageCenterX, pageCenterY;
    /**
     * Quad program: the vertex shader multiplies each corner by the gScale matrix, and the
     * fragment shader copies the texel at the interpolated coordinate, with no blending of its
     * own.
     */
    private final String vertexShader = "attribute vec2 a_texCoord;                                         \nvarying vec2 v_texCoord;                                       \nattribute vec4 aPosition;                                      \nuniform mat4 gScale;                                           \nvoid main() {                                                  \n    gl_Position = gScale * aPosition;                          \n    v_texCoord = a_texCoord;                                   \n}                                                              \n";
    private final String fragmentShader = "precision mediump float;                                                               \nvarying vec2 v_texCoord;                                                           \nuniform sampler2D sTexture;                                                        \nvoid main() {                                                                      \n        gl_FragColor = texture2D(sTexture, v_texCoord);                            \n}                                                                                  \n";
    private final String colorVertexShader = "attribute vec4 aPosition;          \nvoid main() {                  \n    gl_Position = aPosition;   \n}                              \n";
    private final String colorFragmentShader = "precision mediump float;                           \nuniform vec3 sColor;                           \nvoid main() {                                  \n        gl_FragColor = vec4(sColor.rgb, 1.0);  \n}                                              \n";

    /**
     * Counterparts of pageCenter and center for the zoom overlay, measured against accumX, accumY
     * and accumScale; they are written only while zoomEnabled is set.
     */
    double pageTouchX, pageTouchY;
    double touchNormX, touchNormY;

    /**
     * Only non-GL state is prepared here; shaders, framebuffers and textures need a live context
     * and wait for onSurfaceCreated. The StrokeRenderer shares surfaceView.touchPoints, the array
     * that beginTouch and handlePinch write. The pencil style, index 1, starts as the current
     * brush.
     */
    public FXRenderer(FXSurfaceView FXSurfaceView) {
        this.surfaceView = FXSurfaceView;
        this.tag = "FXRender";
        this.paperTexture = -1;
        this.toolMode = 1;
        this.drawHelper = null;
        this.flipToggle = true;
        this.clipRect = new float[4];
        this.boxVertices = new float[]{
                -1.0f, 1.0f, -1.0f, 1.0f,
                1.0f, 1.0f, 1.0f, 1.0f,
                -1.0f, 1.0f, -1.0f, -1.0f,
                -1.0f, -1.0f, -1.0f, 1.0f,
                -1.0f, -1.0f, -1.0f, -1.0f,
                1.0f, -1.0f, 1.0f, -1.0f,
                1.0f, 1.0f, 1.0f, -1.0f,
                1.0f, -1.0f, 1.0f, 1.0f
        };
        this.boxIndices = new short[]{
                0, 1, 2,
                0, 2, 3,
                4, 5, 6,
                4, 6, 7,
                8, 9, 10,
                8, 10, 11,
                12, 13, 14,
                12, 14, 15
        };
        this.currentMatrix = new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };
        this.overlayMatrix = new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };
        this.mainFboIndex = -1;
        this.swapFboIndex = -1;
        this.otherFboIndex = -1;
        this.captureFboIndex = -1;
        this.multisampleSupported = false;
        Log.i(tag, "FXRender() is call");
        this.pageDrawer = new StrokeRenderer(FXSurfaceView.context, FXSurfaceView.touchPoints, new TouchEventListener(this));
        // Brush styles exist for indices 0, 1, 2, 4, 6 and 7; setBrushType maps requests onto
        // these six, and no style is made for 3 or 5.
        this.eraserBrush = new PenStyle(4);
        this.normalBrush = new PenStyle(0);
        this.pencilBrush = new PenStyle(1);
        this.highlighterBrush = new PenStyle(2);
        this.softBrush = new PenStyle(6);
        this.sprayBrush = new PenStyle(7);
        this.drawHelper = new StyleHolder();
        this.currentBrush = this.pencilBrush;
        this.flipEffect = new FlipEffect(new PageAnimationListener(this));
    }

    /**
     * Setting pendingOperation to 1 makes onDrawFrame return at once, leaving the screen to the
     * flip effect; mode 60 sets it back to 0. When pdfFile is false no flip animation starts, but
     * the progress listener, the BookFlagTask thread and the queued FlipGeometryTask still run.
     * FlipGeometryTask goes through queueEvent so it executes on the GL thread, while BookFlagTask
     * runs on a new plain thread.
     */
    void startFlipEffect(boolean pdfFile, boolean forward) {
        Log.e(tag, "[c] FlipEffectChangePageStart()+ mTargetPageIndex:" + this.surfaceView.currentPage
                + ", mCurrentPageIndex:" + this.surfaceView.pageStore.getPageIndex());
        this.surfaceView.pendingOperation = 1;
        Log.i(tag, "OnStartProgress() is call! - FlipEffectChangePageStart()");
        if (this.surfaceView.progressListener != null) {
            this.surfaceView.progressListener.start(0, false, true, true);
        }
        if (pdfFile) {
            this.flipEffect.startFlip(forward);
        }
        if (this.surfaceView.progressListener != null) {
            this.surfaceView.progressListener.reset();
        }
        new Thread(new BookFlagTask(this, forward)).start();
        this.surfaceView.queueEvent(new FlipGeometryTask(this, forward));
        if (pdfFile) {
            this.flipEffect.startAutoAnimation(true, false);
        }
    }

    /**
     * Reads both arrays as {minX, minY, maxX, maxY} and reports overlap unless, on either axis,
     * one lies wholly to one side of the other; shared edges count as overlap. Example: {0, 0, 1,
     * 1} and {1, 0.5, 2, 2} give true, since 1 is not greater than 1.
     */
    private boolean rectsIntersect(float[] rect1, float[] rect2) {
        boolean intersect = true;
        if (rect2[0] > rect1[2] || rect2[2] < rect1[0]) {
            intersect = false;
        }
        if (rect2[1] > rect1[3]
                || rect2[3] < rect1[1]) {
            intersect = false;
        }
        return intersect;
    }

    /**
     * Returns the part of the page the screen shows, in page units, as {minX, minY, maxX, maxY}.
     * It is built from a centre and a half-extent of 1/(scale*screenScale) per axis. Example:
     * scale 2, both screen scales 1, translateX 0.4 and translateY 0 give centre x -0.2 and
     * half-width 0.5, so the result is {-0.7, -0.5, 0.3, 0.5}.
     */
    private float[] computeViewRect() {
        float viewL = -this.surfaceView.translateX / this.surfaceView.screenScaleX / this.surfaceView.scale;
        float viewT = -this.surfaceView.translateY / this.surfaceView.screenScaleY / this.surfaceView.scale;
        float halfW = 1.0f / this.surfaceView.scale / this.surfaceView.screenScaleX;
        float halfH = 1.0f / this.surfaceView.scale / this.surfaceView.screenScaleY;
        return new float[]{viewL - halfW, viewT - halfH, viewL + halfW, viewT + halfH};
    }

    /**
     * Draws at full screen size. fullViewport is passed on as drawPages' clipViewport flag, so
     * true culls objects outside computeViewRect.
     */
    private void drawScene(float[] matrix, boolean fullViewport) {
        drawPages(matrix, this.surfaceView.screenWidth, this.surfaceView.screenHeight, fullViewport);
    }

    /**
     * Repaints the bound framebuffer from scratch: it clears, draws the background quad under
     * matrix, then draws display-list objects. It binds no framebuffer, so the caller binds the
     * target first. The clear colour is 66, 71, 74 out of 255, the same grey onSurfaceCreated
     * paints around the paper bitmap.
     */
    private void drawPages(float[] matrix, int width, int height, boolean clipViewport) {
        GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUniformMatrix4fv(scaleLocation, 1, false, matrix, 0);
        drawTexture(this.backgroundTexture, false);
        pageDrawer.lastStrokeList = null;
        float[] viewRect = computeViewRect();
        ArrayList<SceneObject> list = surfaceView.noteContents.getDisplayList();
        int size = list.size();
        if (size > 0) {
            int startIndex = 0;
            // An object with id 1 starts a fresh page (mode 51 answers one by repainting only the
            // background), so drawing begins after the last such object. Example: ids {2, 2, 1, 2,
            // 2} give startIndex 3, so items 3 and 4 are drawn. With no id-1 object startIndex
            // stays 0.
            for (int k = size - 1; k >= 0; k--) {
                if (list.get(k).getObjectId() == 1) {
                    startIndex = k + 1;
                    break;
                }
            }
            int drawed = 0;
            int total = 0;
            for (int k = startIndex; k < size; k++) {
                SceneObject item = list.get(k);
                // A null entry ends the pass at once, so later objects are not drawn and no count
                // is logged.
                if (item == null) {
                    return;
                }
                float[] bounds = {item.getLeft(), item.getRight(), item.getBottom(), item.getTop()};
                // With clipViewport false every object is drawn, which drawByUserScale needs for
                // tiles far from the current view.
                if (!clipViewport || rectsIntersect(bounds, viewRect)) {
                    drawDataItemSized(item, matrix, width, height);
                    drawed++;
                }
                total++;
            }
            if (clipViewport) {
                Log.i(tag, "RedrawAll dataCnt = " + total + " drawedCnt = " + drawed);
            }
            return;
        }
        // Reached only for an empty list, which leaves just the background.
        pageDrawer.lastStrokeList = null;
    }

    /**
     * Screen-size wrapper for drawPagesUpToIndex, used by the seek branch when main must be
     * repainted.
     */
    private void drawPagesUpTo(float[] matrix, boolean clipViewport, int targetIndex) {
        drawPagesUpToIndex(matrix, this.surfaceView.screenWidth, this.surfaceView.screenHeight, clipViewport, targetIndex);
    }

    /**
     * Works like drawPages but stops at noteContents' display index: only the first
     * getDisplayIndex()+1 display objects are candidates, still starting after the last id-1
     * object among them. When clipFirstItem is true, each object, not only the first, is tested
     * against computeViewRect. A display index of -1 gives displayIndex 0, so only the background
     * is drawn.
     */
    private void drawPagesUpToIndex(float[] matrix, int width, int height, boolean clipFirstItem, int targetIndex) {
        GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUniformMatrix4fv(scaleLocation, 1, false, matrix, 0);
        drawTexture(this.backgroundTexture, false);
        pageDrawer.lastStrokeList = null;
        float[] bounds = computeViewRect();
        ArrayList<SceneObject> list = surfaceView.noteContents.getDisplayList();
        int displayIndex = surfaceView.noteContents.getDisplayIndex() + 1;
        if (displayIndex > 0) {
            int startIndex = 0;
            for (int i = displayIndex - 1; i >= 0; i--) {
                if (list.get(i).getObjectId() == 1) {
                    startIndex = i + 1;
                    break;
                }
            }
            int visibleCount = 0;
            int totalDrawn = 0;
            ArrayList<SceneObject> allItems = surfaceView.noteContents.getDataHistory();
            for (int i = startIndex; i < displayIndex; i++) {
                SceneObject item = list.get(i);
                if (item == null) {
                    return;
                }
                // While a refresh is pending and targetIndex is ahead of drawProgress, the
                // object's position in the full history is compared with drawProgress. If it lies
                // past drawProgress, stopDraw records where drawing halted and the loop ends. Once
                // an object passes, targetIndex drops to drawProgress, so the test is not repeated
                // for later objects. Example: with drawProgress 5 and targetIndex 8, a first
                // object at history index 3 passes and targetIndex becomes 5.
                if (surfaceView.refreshPending && targetIndex > surfaceView.drawProgress) {
                    int globalIdx = allItems.indexOf(item);
                    if (globalIdx > surfaceView.drawProgress) {
                        surfaceView.noteContents.stopDraw(globalIdx, i);
                        break;
                    }
                    targetIndex = surfaceView.drawProgress;
                }
                float[] itemBounds = {item.getLeft(), item.getRight(), item.getBottom(), item.getTop()};
                if (!clipFirstItem || rectsIntersect(itemBounds, bounds)) {
                    drawDataItemSized(item, matrix, width, height);
                    visibleCount++;
                }
                totalDrawn++;
            }
            if (clipFirstItem) {
                Log.i(tag, "RedrawAll dataCnt = " + totalDrawn + " drawedCnt = " + visibleCount);
            }
            return;
        }
        pageDrawer.lastStrokeList = null;
    }

    /**
     * Renders the page userScale times larger than its on-screen area. The page is drawn in tiles
     * through a temporary framebuffer the size of that area; each tile is read back and pasted
     * into one large bitmap, which saveToImageFile writes out. Returns the path from that call, or
     * null if reading pixels throws a GLException. The temporary framebuffer and texture are
     * deleted on both exits.
     */
    String drawByUserScale(float userScale, String filename) {
        int[] fboId = new int[1];
        int[] textureId = new int[1];
        // Tile size is the page's on-screen extent. For a 1000 by 1600 screen with screenScaleX
        // 0.8 and screenScaleY 1, each tile is 800 by 1600 pixels.
        int width = (int) (this.surfaceView.screenWidth * this.surfaceView.screenScaleX);
        int height = (int) (this.surfaceView.screenHeight * this.surfaceView.screenScaleY);
        Log.i(tag, "[c] DrawByUserScale() " + width + ", " + height);
        GLES20.glGenFramebuffers(1, fboId, 0);
        GLES20.glGenTextures(1, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId[0]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Attaches the texture the same way createFrameBuffers does, with four samples through the
        // JNI call when the multisample extension was found.
        if (multisampleSupported) {
            JniFXPenSDK.glFramebufferTexture2DMultisample(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId[0], 0, 4);
        } else {
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId[0], 0);
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.i(tag, "TempFrameBuffer error : " + status);
        }
        // The final image is width*userScale by height*userScale, and the tile loops below run
        // (int)userScale times per side. With userScale 2, an 800 by 1600 tile gives a 1600 by
        // 3200 bitmap filled by four tiles.
        Bitmap bitmap = Bitmap.createBitmap((int) (width * userScale), (int) (height * userScale), Bitmap.Config.ARGB_8888);
        Matrix4f matrix4f = new Matrix4f();
        matrix4f.loadIdentity();
        matrix4f.scale(userScale, userScale, userScale);
        int[] tempScreen = new int[width * height];
        IntBuffer glPixelBuf = IntBuffer.wrap(tempScreen);
        // Elements 12 and 13 of the column-major array are the x and y translation. They are
        // written before each drawPages call, which passes matrix4f.getArray(), to set the tile
        // offset without rebuilding the matrix.
        float[] matrixElements = matrix4f.getArray();
        int i = 0;
        // Tile offsets are in clip units. Scaling by userScale spreads the page over -userScale to
        // userScale, and each step of 2 brings a different 2-unit window into the viewport. For
        // userScale 2, row 0 uses top -1 and the columns use left 1 then -1, so the first column
        // shows the page's left half.
        float top = 1.0f + -userScale;
        while (i < (int) userScale) {
            // left restarts at userScale-1 for every row and steps by -2 per column; top steps by
            // +2 per row.
            float left = userScale - 1.0f;
            for (int j = 0; j < (int) userScale; j++) {
                matrixElements[12] = left;
                matrixElements[13] = top;
                drawPages(matrix4f.getArray(), width, height, false);
                ((Buffer) glPixelBuf).position(0);
                try {
                    // glReadPixels writes starting at the buffer's position, which is rewound just
                    // above for each tile.
                    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, glPixelBuf);
                    // RGBA from GL to ARGB for Bitmap
                    for (int k = 0; k < width * height; k++) {
                        // On a little-endian device each int read holds the bytes R, G, B, A as
                        // 0xAABBGGRR. The shifts swap the red and blue bytes and force alpha to
                        // 0xff, so the clear colour's zero alpha is dropped. Example: opaque red
                        // reads as 0xFF0000FF and becomes 0xFFFF0000.
                        tempScreen[k] = 0xff000000 | tempScreen[k] << 16 & 0xff0000 | tempScreen[k] & 0xff00 | tempScreen[k] >> 16 & 0xff;
                    }
                } catch (GLException e) {
                    e.printStackTrace();
                    if (fboId != null) {
                        GLES20.glDeleteFramebuffers(1, fboId, 0);
                    }
                    if (textureId != null) {
                        GLES20.glDeleteTextures(1, textureId, 0);
                    }
                    Log.i(tag, "DrawByUserScale(), GLException");
                    return null;
                }
                // GL rows run bottom-up, so the tile is mirrored vertically through a second
                // bitmap. Its pixels are then copied back into tempScreen and pasted at column
                // j*width, row i*height.
                Bitmap refinedScreenshot = Bitmap.createBitmap(tempScreen, width, height, Bitmap.Config.ARGB_8888);
                Matrix flip = new Matrix();
                flip.preScale(1.0f, -1.0f);
                Bitmap flippedScreenshot = Bitmap.createBitmap(refinedScreenshot, 0, 0, width, height, flip, false);
                if (refinedScreenshot != null) {
                    refinedScreenshot.recycle();
                }
                flippedScreenshot.getPixels(tempScreen, 0, width, 0, 0, width, height);
                bitmap.setPixels(tempScreen, 0, width, j * width, i * height, width, height);
                if (flippedScreenshot != null) {
                    flippedScreenshot.recycle();
                }
                left -= 2.0f;
                // Percent of tiles done: with userScale 2 the four tiles report 25, 50, 75 and
                // 100.
                int progress = ((int) (i * userScale + j) + 1) * 100 / (int) (userScale * userScale);
                Log.i(tag, "SaveBitmapCurrentScreenNSave() -> DrawByUserScale() - OnUpdateProgress() is call!");
                if (this.surfaceView.progressListener != null) {
                    this.surfaceView.progressListener.update(100, progress);
                }
            }
            i++;
            top += 2.0f;
        }
        String filePath = this.surfaceView.saveToImageFile(bitmap, this.surfaceView.pageStore.getNoteName(), filename);
        Log.i(tag, "DrawByUserScale(), complete");
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (fboId != null) {
            GLES20.glDeleteFramebuffers(1, fboId, 0);
        }
        if (textureId != null) {
            GLES20.glDeleteTextures(1, textureId, 0);
        }
        return filePath;
    }

    /**
     * Each frame runs one branch chosen by mode. Most branches draw into
     * frameBuffers[mainFboIndex] with currentMatrix and into frameBuffers[otherFboIndex] with
     * identityMatrix. They then bind framebuffer 0, clear, and draw the main texture across the
     * screen with identityMatrix. The program, viewport and gScale are set again after calls into
     * pageDrawer and selectionBox rather than assumed to survive them.
     */
    @Override
    @SuppressLint({"WrongCall"})
    public void onDrawFrame(GL10 gl) {
        Log.i(tag, "onDrawFrame() is call -> mCurrentMode : " + this.mode);
        // While pendingOperation is 1 the frame draws nothing here and skips the flipToggle step
        // as well.
        if (this.surfaceView.pendingOperation == 1) {
            Log.i(tag, "onDrawFrame() FE is running");
            return;
        }
        // The main and swap slots are forced back to 0 and 1 on every frame that draws.
        this.mainFboIndex = 0;
        this.swapFboIndex = 1;
        switch (mode) {
            // Live drawing: the stroke in progress is rendered onto the main framebuffer, which is
            // not cleared, so strokes from earlier frames and the page beneath stay. The current
            // brush index picks the routine; an index with no case draws nothing for the stroke.
            case 1: {
                boolean saveLast = surfaceView.needsSave;
                Stroke lastStroke = surfaceView.lastItem;
                float[] matrix = currentMatrix.clone();
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                int brushIndex = currentBrush.getIndex();
                Stroke currentStroke = (Stroke) surfaceView.noteContents.getCurrentItem();
                if (currentStroke != null) {
                    switch (brushIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            pageDrawer.drawLoopBlinnBrushAtViewSize(currentStroke, matrix);
                            break;
                        case 4:
                            drawEraserStroke(currentStroke, matrix);
                            break;
                        case 6:
                            pageDrawer.drawGradientAirBrushAtViewSize(currentStroke, matrix);
                            break;
                        case 7:
                            pageDrawer.drawGradientPencilAtViewSize(currentStroke, matrix);
                            break;
                        default:
                            break;
                    }
                    // When a stroke has finished and needs saving, it is drawn once more into the
                    // other framebuffer at identityMatrix, which keeps the unzoomed page copy
                    // current without a full rebuild. Clearing lastItem and needsSave makes this
                    // happen once per stroke.
                    if (saveLast && lastStroke != null) {
                        surfaceView.needsSave = false;
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                        pageDrawer.lastStrokeList = null;
                        drawDataItem(lastStroke, identityMatrix);
                        surfaceView.lastItem = null;
                    }
                }
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // The stroke tail is drawn straight to the screen after the blit. No framebuffer
                // keeps it, so it is drawn again on each frame.
                drawTexture(frameTextures[mainFboIndex], false);
                pageDrawer.drawStrokeTail(matrix);

                surfaceView.needsReload = true;
                if (surfaceView.tapPending && pageDrawer.drawnCount > 0) {
                    surfaceView.tapPending = false;
                }
                // Message 5 is sent when the touch has ended or been cancelled.
                if (surfaceView.lastAction == MotionEvent.ACTION_UP || surfaceView.lastAction == MotionEvent.ACTION_CANCEL) {
                    surfaceView.handler.sendEmptyMessage(5);
                }
                break;
            }
            // Selection display. With no selected item (id -1) the main framebuffer is shown
            // unchanged. Otherwise main is rebuilt from the background and every display object
            // after the last id-1 object. The object whose timestamp equals selectedItemId is
            // skipped, so it can be drawn separately on top with no copy beneath it.
            case 2:
            case 3: {
                float[] mat = currentMatrix.clone().clone();
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                if (surfaceView.selectedItemId == -1L) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                    drawTexture(frameTextures[mainFboIndex], false);
                    break;
                }

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, mat, 0);
                drawTexture(backgroundTexture, false);

                pageDrawer.lastStrokeList = null;
                ArrayList<SceneObject> displayItems = surfaceView.noteContents.getDisplayList();
                int cnt = displayItems.size();
                if (cnt > 0) {
                    int LastPosition = 0;
                    for (int item = cnt - 1; item >= 0; item--) {
                        if (displayItems.get(item).getObjectId() == 1) {
                            LastPosition = item + 1;
                            break;
                        }
                    }
                    for (int item = LastPosition; item < cnt; item++) {
                        SceneObject FXItems = displayItems.get(item);
                        if (FXItems == null) {
                            return;
                        }
                        if (surfaceView.selectedItemId != displayItems.get(item).getTimestamp()) {
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                            pageDrawer.lastStrokeList = null;
                            drawDataItem(FXItems, mat);
                        }
                    }
                }

                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(frameTextures[mainFboIndex], false);
                // Only mode 3 draws the selected object over the blit. Objects of id 3 are drawn
                // without GL blending and others with it; then message 16 goes out with arg1 set
                // to 4.
                if (mode == 3 && surfaceView.selectedItemId != -1L) {
                    SceneObject currentItem = surfaceView.selectionBox.getCurrentData();
                    if (currentItem != null) {
                        if (currentItem.getObjectId() == 3) {
                            surfaceView.selectionBox.drawSelected(mat);
                        } else {
                            GLES20.glEnable(GLES20.GL_BLEND);
                            surfaceView.selectionBox.drawSelected(mat);
                            GLES20.glDisable(GLES20.GL_BLEND);
                        }
                        if (surfaceView.handler != null) {
                            Message FxMsg = surfaceView.handler.obtainMessage(16, 4, 0);
                            surfaceView.handler.sendMessage(FxMsg);
                        }
                    }
                }
                break;
            }
            // Shows the main framebuffer and, when objectEditor exists but is not showing, draws
            // the selected object on top, with blending for every id except 3. The main
            // framebuffer is left as it was.
            case 4: {
                float[] mat1 = currentMatrix.clone();
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(frameTextures[mainFboIndex], false);
                if (surfaceView.objectEditor != null && !surfaceView.objectEditor.isShowing()) {
                    if (surfaceView.selectionBox.getCurrentData().getObjectId() == 3) {
                        surfaceView.selectionBox.drawSelected(mat1);
                        break;
                    }
                    GLES20.glEnable(GLES20.GL_BLEND);
                    surfaceView.selectionBox.drawSelected(mat1);
                    GLES20.glDisable(GLES20.GL_BLEND);
                }
                break;
            }
            // Pan and zoom frames. With zoomEnabled and no pending redraw, the other framebuffer,
            // which holds the unzoomed page, is stretched by currentMatrix as a fast preview. Once
            // scale reaches fLimit, the main framebuffer is drawn over it with overlayMatrix.
            // fLimit is the scale at which the page reaches the screen edges on its narrower axis:
            // screenScaleX 0.8 gives 1.25.
            case 21:
            case 22: {
                float scale = surfaceView.scale;
                float[] mat1 = currentMatrix.clone();
                float[] mat2 = overlayMatrix.clone();
                float[] mat = mat1.clone();
                if (surfaceView.zoomEnabled && !surfaceView.needsRedraw) {
                    GLES20.glUseProgram(program);
                    GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glUniformMatrix4fv(scaleLocation, 1, false, mat, 0);
                    drawTexture(frameTextures[otherFboIndex], false);
                    float fLimit = 1.0f;
                    if (surfaceView.screenScaleX < 1.0f) {
                        fLimit = 1.0f / surfaceView.screenScaleX;
                    } else if (surfaceView.screenScaleY < 1.0f) {
                        fLimit = 1.0f / surfaceView.screenScaleY;
                    }
                    if (scale >= fLimit) {
                        GLES20.glUniformMatrix4fv(scaleLocation, 1, false, mat2, 0);
                        drawTexture(frameTextures[mainFboIndex], false);
                    }
                    break;
                }
                // needsRedraw asks for a real render. Main is rebuilt with culling at the current
                // matrix and shown, and the flag is cleared so the following frames return to the
                // preview.
                if (surfaceView.needsRedraw) {
                    if (surfaceView.progressListener != null) {
                        surfaceView.progressListener.start(100, true, true, true);
                    }
                    surfaceView.needsRedraw = false;
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                    drawScene(mat, true);
                    GLES20.glUseProgram(program);
                    GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                    drawTexture(frameTextures[mainFboIndex], false);
                    if (surfaceView.progressListener != null) {
                        surfaceView.progressListener.stop(true, true, false);
                    }
                    break;
                }
                // With zoomEnabled off, the page is drawn straight to the screen with culling on
                // every frame, and no framebuffer keeps the result.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawScene(mat, true);
                break;
            }
            // Full rebuild of both framebuffers: main at currentMatrix with culling, and other at
            // identityMatrix with every object; then main is shown. undo sets mode 50 before this
            // runs. Modes 50 and 52 mark a reload and a dirty page; 50 then sends message 6, while
            // 52 sends message 11 and clears undoPending. Mode 56 clears undoPending and sends
            // message 16 with toolMode.
            case 50:
            case 52:
            case 56: {
                if (surfaceView.progressListener != null) {
                    surfaceView.progressListener.start(100, true, true, true);
                }
                float[] mat5 = currentMatrix.clone().clone();
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                drawScene(mat5, true);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                drawScene(identityMatrix, false);
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(frameTextures[mainFboIndex], false);
                if (surfaceView.progressListener != null) {
                    surfaceView.progressListener.stop(true, true, false);
                }
                if (mode == 50) {
                    surfaceView.needsReload = true;
                    surfaceView.pageStore.setDirty(true);
                    surfaceView.handler.sendEmptyMessage(6);
                    break;
                }
                if (mode == 52) {
                    surfaceView.needsReload = true;
                    surfaceView.pageStore.setDirty(true);
                    surfaceView.handler.sendEmptyMessage(11);
                    surfaceView.undoPending = false;
                    break;
                }
                if (mode == 56) {
                    surfaceView.undoPending = false;
                    if (surfaceView.handler != null) {
                        Message FxMsg = surfaceView.handler.obtainMessage(16, toolMode, 0);
                        surfaceView.handler.sendMessage(FxMsg);
                    }
                }
                break;
            }
            // Applies the current data item after redo. For a type-1 item with object id 1, both
            // framebuffers are cleared and only the background is drawn, since an id-1 object
            // hides everything before it. For any other type-1 item, the object is drawn on top of
            // both framebuffers (main at the current matrix, other at identity), which avoids a
            // rebuild. Any other type forces the same full rebuild that modes 50, 52 and 56 use.
            case 51: {
                float[] matrix = currentMatrix.clone().clone();
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                SceneObject currentDataItem = surfaceView.noteContents.getCurrentDataItem();
                if (currentDataItem.getType() == 1) {
                    if (currentDataItem.getObjectId() == 1) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                        GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                        GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                        drawTexture(backgroundTexture, false);
                    } else {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                        pageDrawer.lastStrokeList = null;
                        drawDataItem(currentDataItem, matrix);
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                        pageDrawer.lastStrokeList = null;
                        drawDataItem(currentDataItem, identityMatrix);
                    }
                } else {
                    if (surfaceView.progressListener != null) {
                        surfaceView.progressListener.start(100, true, true, true);
                    }
                    GLES20.glUseProgram(program);
                    GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                    drawScene(matrix, true);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                    drawScene(identityMatrix, false);
                    if (surfaceView.progressListener != null) {
                        surfaceView.progressListener.stop(true, true, false);
                    }
                }
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                // For an id-1 item, main was only cleared above. The background is therefore drawn
                // onto the screen and then into main as well, which leaves main as a blank page.
                if (currentDataItem.getObjectId() == 1) {
                    drawTexture(backgroundTexture, false);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                    drawTexture(backgroundTexture, false);
                } else {
                    drawTexture(frameTextures[mainFboIndex], false);
                }
                surfaceView.needsReload = true;
                surfaceView.pageStore.setDirty(true);
                surfaceView.handler.sendEmptyMessage(6);
                break;
            }
            // Ends a selection. If the selected object is last in the display list, drawing it on
            // top of main puts it back in its place, since modes 2 and 3 left main with everything
            // except it. The other framebuffer then gets the object drawn on top when it is type
            // 1, or a full rebuild otherwise. If the selected object is not last, drawing it on
            // top would cover later objects, so both framebuffers are rebuilt.
            case 53: {
                if (surfaceView.progressListener != null) {
                    surfaceView.progressListener.start(100, true, true, true);
                }
                float[] matrix = currentMatrix.clone().clone();
                int lastIndex = surfaceView.noteContents.getDisplayCount() - 1;
                if (surfaceView.noteContents.getDisplayItem(lastIndex).getTimestamp() == surfaceView.selectedItemId) {
                    GLES20.glUseProgram(program);
                    GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                    GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                    GLES20.glUniformMatrix4fv(scaleLocation, 1, false, matrix, 0);
                    surfaceView.selectionBox.drawUnselected(surfaceView.noteContents.getDisplayItem(lastIndex), matrix);
                    GLES20.glUseProgram(program);
                    GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    drawTexture(frameTextures[mainFboIndex], false);
                    if (surfaceView.noteContents.getDisplayItem(lastIndex).getType() == 1) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                        surfaceView.selectionBox.drawUnselected(surfaceView.noteContents.getDisplayItem(lastIndex), identityMatrix);
                    } else {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                        drawScene(identityMatrix, false);
                    }
                } else {
                    GLES20.glUseProgram(program);
                    GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                    drawScene(matrix, true);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                    drawScene(identityMatrix, false);
                    GLES20.glUseProgram(program);
                    GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                    drawTexture(frameTextures[mainFboIndex], false);
                }
                // The selection box's data is destroyed unless it is type 1. Afterwards no item is
                // selected, the contents and page are marked dirty, and messages 5 and 16 (with
                // arg1 toolMode) are sent.
                if (surfaceView.selectionBox.getCurrentData() != null && surfaceView.selectionBox.getCurrentData().getType() != 1) {
                    surfaceView.selectionBox.destroyCurrentData();
                }
                surfaceView.selectedItemId = -1L;
                surfaceView.noteContents.setDirty(true);
                surfaceView.needsReload = true;
                surfaceView.pageStore.setDirty(true);
                if (surfaceView.progressListener != null) {
                    surfaceView.progressListener.stop(true, true, false);
                }
                if (surfaceView.handler != null) {
                    surfaceView.handler.sendEmptyMessage(5);
                    Message FxMsg = surfaceView.handler.obtainMessage(16, toolMode, 0);
                    surfaceView.handler.sendMessage(FxMsg);
                }
                break;
            }
            // Moves the drawing to history position drawProgress. dataIndex, the position before
            // seekTo, decides whether this frame can add objects onto main or must repaint it.
            case 54: {
                boolean isDrawEnd = surfaceView.drawFinished;
                int seekMax = surfaceView.drawProgress;
                int dataIndex = surfaceView.noteContents.getDataIndex();
                boolean redrawAll = false;
                surfaceView.noteContents.seekTo(seekMax);
                // A backward seek always repaints, since objects already on main cannot be taken
                // off.
                if (seekMax - dataIndex < 0) {
                    redrawAll = true;
                }
                if (!redrawAll) {
                    // A forward seek adds objects dataIndex+1 through seekMax, and any of them
                    // with id 1 or a type other than 1 forces a repaint. A negative dataIndex also
                    // forces one. Example: moving from 3 to 6 checks objects 6, 5 and 4; if each
                    // is type 1 with an id other than 1, only those three are drawn onto main.
                    if (dataIndex >= 0) {
                        dataIndex++;
                        if (dataIndex < 0) {
                            dataIndex = 0;
                        }
                        // only plain strokes can be drawn on top of the current framebuffer
                        for (int i = seekMax; i >= dataIndex; i--) {
                            SceneObject item = surfaceView.noteContents.getDataAt(i);
                            if (item.getObjectId() == 1 || item.getType() != 1) {
                                redrawAll = true;
                                break;
                            }
                        }
                    } else {
                        redrawAll = true;
                    }
                }
                float[] matrix = currentMatrix.clone().clone();
                if (!redrawAll) {
                    pageDrawer.lastStrokeList = null;
                    boolean stopped = false;
                    for (int i = dataIndex; i <= seekMax; i++) {
                        SceneObject abstractItem = surfaceView.noteContents.getDataAt(i);
                        // seekMax was read from drawProgress at the start, so this check fires
                        // only if drawProgress falls while the loop runs. The loop then records
                        // the stop point with stopDraw, marks refreshPending and ends early.
                        if (i > surfaceView.drawProgress) {
                            stopped = true;
                            surfaceView.noteContents.stopDraw(i, surfaceView.noteContents.getDisplayList().indexOf(abstractItem));
                            surfaceView.refreshPending = true;
                            break;
                        }
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                        if (dataIndex == 0) {
                            GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                            GLES20.glUseProgram(program);
                            GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                            drawTexture(backgroundTexture, false);
                        }
                        drawDataItem(abstractItem, matrix);
                    }
                    pageDrawer.lastStrokeList = null;
                    if (!stopped) {
                        surfaceView.refreshPending = false;
                    }
                } else {
                    // Repaint path: main is rebuilt with culling up to the display index, and
                    // drawPagesUpToIndex also honours refreshPending and drawProgress.
                    GLES20.glUseProgram(program);
                    GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                    drawPagesUpTo(matrix, true, seekMax);
                }
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(frameTextures[mainFboIndex], false);
                // When the history drawing has finished, the display list is cleaned and the other
                // framebuffer is rebuilt from it at identityMatrix.
                if (isDrawEnd) {
                    surfaceView.noteContents.cleanDisplayList();
                    Log.i(tag, "onDrawFrame() - MODE_DRAW_DATA_BY_HISTORYSEEKBAR(), update FullScreen Framebuffer");
                    GLES20.glUseProgram(program);
                    GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                    drawScene(identityMatrix, false);
                }
                surfaceView.needsReload = true;
                surfaceView.pageStore.setDirty(true);
                if (surfaceView.handler != null) {
                    // Message 9 carries 1 when drawing has finished. Mode then switches to 55,
                    // which has no branch here, so later frames draw nothing until another mode is
                    // set. This switch happens only when a handler exists.
                    Message FxMsg = surfaceView.handler.obtainMessage(9, isDrawEnd ? 1 : 0, 0);
                    if (isDrawEnd) {
                        mode = 55;
                        surfaceView.refreshPending = false;
                    }
                    surfaceView.handler.sendMessage(FxMsg);
                }
                // A stopped pass requests one more frame while drawProgress still differs from the
                // contents' data index, so the seek continues.
                if (surfaceView.refreshPending) {
                    surfaceView.refreshPending = false;
                    if (surfaceView.drawProgress != surfaceView.noteContents.getDataIndex()) {
                        surfaceView.requestRender();
                    }
                }
                break;
            }
            // Adds a page. If needsReload is set or the view differs from pageTranslate, and
            // addedPageIndex is not negative, main is captured and handed to AddPageThumbnailTask
            // on a new thread. Otherwise the current page's pixel buffer is refreshed. Capturing
            // binds the capture framebuffer and a 525 by 870 viewport, which is why each later
            // step rebinds and resets the viewport.
            case 57: {
                if ((surfaceView.needsReload || surfaceView.pageTranslate[0] != surfaceView.scale ||
                        surfaceView.pageTranslate[1] != surfaceView.translateX ||
                        surfaceView.pageTranslate[2] != surfaceView.translateY) &&
                        surfaceView.addedPageIndex >= 0) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                    int pageIdx = surfaceView.addedPageIndex;
                    BufferSlice snapshot = captureFromGLSurface(null, frameTextures[mainFboIndex]);
                    new Thread(new AddPageThumbnailTask(this, snapshot, pageIdx)).start();
                } else {
                    this.surfaceView.pageStore.updatePixelBuffer(this.surfaceView.currentPage);
                }
                // Without a reload and with a stored pixel buffer, only the index is cleared.
                // Otherwise the other framebuffer is captured for AddPageCleanupTask. Either way,
                // addedPageIndex ends at -1.
                if (!this.surfaceView.needsReload && this.surfaceView.pageStore.getPixelBuffer() != null) {
                    this.surfaceView.addedPageIndex = -1;
                } else {
                    int pageIdx = this.surfaceView.addedPageIndex;
                    BufferSlice snapshot = captureFromGLSurface(gl, frameTextures[otherFboIndex]);
                    new Thread(new AddPageCleanupTask(this, snapshot, pageIdx)).start();
                    this.surfaceView.addedPageIndex = -1;
                }
                // The view is reset to scale 1 with no offset and saved in pageTranslate, so the
                // new page starts unzoomed. The matrix then applies only the screen scales; for
                // example, 0.8 and 1 give a page 80 percent as wide as the screen.
                this.surfaceView.scale = 1.0f;
                this.surfaceView.translateY = 0.0f;
                this.surfaceView.translateX = 0.0f;
                this.surfaceView.pageTranslate[0] = this.surfaceView.scale;
                this.surfaceView.pageTranslate[1] = this.surfaceView.translateX;
                this.surfaceView.pageTranslate[2] = this.surfaceView.translateY;
                Matrix4f matrix4f = new Matrix4f();
                matrix4f.translate(this.surfaceView.translateX, this.surfaceView.translateY, 0.0f);
                matrix4f.scale(this.surfaceView.scale * this.surfaceView.screenScaleX, this.surfaceView.scale * this.surfaceView.screenScaleY, 0.0f);
                this.currentMatrix = matrix4f.getArray().clone();
                if (this.surfaceView.zoomEnabled) {
                    this.overlayMatrix = this.identityMatrix.clone();
                }
                // Both framebuffers are painted with the background alone, as a blank page; then
                // main is shown and message 2 is sent.
                GLES20.glUseProgram(this.program);
                GLES20.glViewport(0, 0, this.surfaceView.screenWidth, this.surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[mainFboIndex]);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, currentMatrix, 0);
                drawTexture(backgroundTexture, false);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[otherFboIndex]);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(backgroundTexture, false);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(frameTextures[mainFboIndex], false);
                surfaceView.needsReload = true;
                surfaceView.pageStore.setDirty(true);
                surfaceView.handler.sendEmptyMessage(2);
                break;
            }
            // drawFullThumbnail repaints both framebuffers for the current page. Mode 60 then ends
            // the flip: it stops progress, sets pendingOperation to 0 so onDrawFrame draws again,
            // and sends message 16. Mode 58 sends message 3 instead.
            case 58:
            case 60:
                drawFullThumbnail();
                if (mode == 60) {
                    Log.i(tag, "OnFinishProgress() is call! - FXGlobal.MSG_CHANGE_PAGE_DATA_BY_FE, OnLoadDataFinish()");
                    if (surfaceView.progressListener != null) {
                        surfaceView.progressListener.stop(true, true, false);
                    }
                    surfaceView.pendingOperation = 0;
                    if (surfaceView.handler != null) {
                        Message msg = surfaceView.handler.obtainMessage(16, toolMode, 0);
                        surfaceView.handler.sendMessage(msg);
                    }
                    break;
                }
                if (mode == 58 && surfaceView.handler != null) {
                    surfaceView.handler.sendEmptyMessage(3);
                }
                break;
            // Shows the stored pixel buffer at currentMatrix on main, or the background when there
            // is none, then copies main unchanged into the other framebuffer. No display objects
            // are drawn.
            case 59: {
                float[] matrix = currentMatrix.clone();
                BufferSlice thumbSlice = surfaceView.pageStore.getPixelBuffer();
                int texId1;
                if (thumbSlice != null) {
                    updateTextureFromPixels(thumbSlice, texPageThumbnail);
                    texId1 = texPageThumbnail;
                } else {
                    texId1 = backgroundTexture;
                }
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, matrix, 0);
                drawTexture(texId1, false);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawTexture(frameTextures[mainFboIndex], false);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(frameTextures[mainFboIndex], false);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                break;
            }
            // Saves the previous page's thumbnail through refreshAfterFlip. If pageStore's data
            // thread is no longer alive, the current page is also redrawn with drawFullThumbnail.
            // pendingOperation is not changed here.
            case 61: {
                refreshAfterFlip(true);
                if (!surfaceView.pageStore.isDataThreadAlive()) {
                    Log.i(tag, "[c] MODE_RECOVERY_FLIPEFFECT_OPERATION_TO_ONRESUME - ThreadDataLoad !alive()");
                    drawFullThumbnail();
                }
                Log.i(tag, "OnFinishProgress() is call! - FXGlobal.MSG_CHANGE_PAGE_DATA_BY_FE, OnLoadDataFinish()");
                if (surfaceView.progressListener != null) {
                    surfaceView.progressListener.stop(true, true, false);
                }
                if (surfaceView.handler != null) {
                    Message msg = surfaceView.handler.obtainMessage(16, toolMode, 0);
                    surfaceView.handler.sendMessage(msg);
                }
                break;
            }
            // Draws the other framebuffer, the unzoomed page, through currentMatrix straight to
            // the screen. Main is not touched, so this is a cheap preview.
            case 62: {
                float[] matrix = currentMatrix.clone();
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, matrix, 0);
                drawTexture(frameTextures[otherFboIndex], false);
                break;
            }
            // Shows main and sends message 16 with toolMode.
            case 63: {
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(frameTextures[mainFboIndex], false);
                Message msg = surfaceView.handler.obtainMessage(16, toolMode, 0);
                surfaceView.handler.sendMessage(msg);
                break;
            }
            // Clears both framebuffers to the background alone and shows main.
            case 100:
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[mainFboIndex]);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, currentMatrix, 0);
                drawTexture(backgroundTexture, false);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[otherFboIndex]);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(backgroundTexture, false);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                drawTexture(frameTextures[mainFboIndex], false);
                break;
            // Shows main and clears pageChanged.
            case 101: {
                float[] matrix_4 = currentMatrix.clone();
                GLES20.glUseProgram(program);
                GLES20.glViewport(0, 0, surfaceView.screenWidth, surfaceView.screenHeight);
                GLES20.glUniformMatrix4fv(scaleLocation, 1, false, identityMatrix, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawTexture(frameTextures[mainFboIndex], false);
                surfaceView.pageChanged = false;
                break;
            }
            default:
                break;
        }
        // Pan and zoom frames in modes 21 and 22 leave flipToggle as it is.
        if (mode != 21 && mode != 22) {
            flipToggle = !flipToggle;
        }
    }

    /**
     * Starts a forward page-turn animation for a new page. pendingOperation 1 stops onDrawFrame,
     * the current view is saved in pageStore, and the flip effect gets the rectangles and textures
     * of the current and next page. The vertical edges are always 1 and -1; only the horizontal
     * extent depends on scale.
     */
    public void addPageWithAnimation() {
        Log.i(tag, "AddPageWithAnimation()");
        surfaceView.pendingOperation = 1;
        flipEffect.startFlip(true);
        surfaceView.pageStore.setPageScale(surfaceView.currentPage, surfaceView.scale, surfaceView.translateX, surfaceView.translateY);
        // curPageScale is the scale at which the page reaches the screen edges. Example:
        // screenScaleX 0.8 gives 1.25. At scale 1 the current page spans -0.8 to 0.8, and the next
        // page, shown at scale 1, spans -0.8 to 0.8 as well. At scale 1.25 or more, the current
        // page fills -1 to 1.
        float curPageScale = 1.0f;
        if (surfaceView.screenScaleX < 1.0f) {
            curPageScale = 1.0f / surfaceView.screenScaleX;
        } else if (surfaceView.screenScaleY < 1.0f) {
            curPageScale = 1.0f / surfaceView.screenScaleY;
        }
        float curR = 1.0f;
        float curL = -1.0f;
        if (surfaceView.scale < curPageScale) {
            curL = -surfaceView.scale * surfaceView.screenScaleX;
            curR = surfaceView.scale * surfaceView.screenScaleX;
        }
        float nextR = 1.0f;
        float nextL = -1.0f;
        if (curPageScale > 1.0f) {
            nextL = -1.0f * surfaceView.screenScaleX;
            nextR = 1.0f * surfaceView.screenScaleX;
        }
        flipEffect.setBoundingRects(curL, 1.0f, curR, -1.0f, nextL, 1.0f, nextR, -1.0f);
        // The current page comes from main's texture. The next page is the background texture when
        // both screen scales are exactly 1, and otherwise paperTexture, which onSurfaceCreated
        // builds in exactly that case.
        if (Float.compare(surfaceView.screenScaleX, 1.0f) == 0 && Float.compare(surfaceView.screenScaleY, 1.0f) == 0) {
            flipEffect.setTextureIds(frameTextures[0], backgroundTexture);
        } else {
            flipEffect.setTextureIds(frameTextures[0], paperTexture);
        }
        flipEffect.startAutoAnimation(true, true);
    }

    /**
     * Captures main at 525 by 870 and passes it to pageStore with pageIndex and the side; a
     * negative index skips the capture. The capture framebuffer stays bound afterwards.
     */
    private void saveScaleThumbnail(int pageIndex, boolean rightSide) {
        Log.e(tag, "[c] SaveScaleThumbnail()+ " + pageIndex + ", " + rightSide);
        if (pageIndex >= 0) {
            BufferSlice renderedPixels = captureFromGLSurface(null, this.frameTextures[mainFboIndex]);
            this.surfaceView.pageStore.updateScaleThumbnailAfterSave(renderedPixels, pageIndex, rightSide);
        }
        Log.e(tag, "[c] SaveScaleThumbnail()-");
    }

    /**
     * Runs only while surfaceView.loaded is set and then clears it, so it acts once per load. A
     * thumbnail is captured only if needsReload is set or the view has moved since pageTranslate
     * was last synced; pageTranslate is then updated. drawCurrentThumbnail then repaints main from
     * the stored page image.
     */
    final void saveThumbnailIfNeeded(int pageIndex, boolean rightSide) {
        if (this.surfaceView.loaded) {
            if (this.surfaceView.needsReload || (this.surfaceView.pageTranslate[0] != this.surfaceView.scale) || (this.surfaceView.pageTranslate[1] != this.surfaceView.translateX) || (this.surfaceView.pageTranslate[2] != this.surfaceView.translateY)) {
                this.surfaceView.renderer.saveScaleThumbnail(pageIndex, rightSide);
                this.surfaceView.pageTranslate[0] = this.surfaceView.scale;
                this.surfaceView.pageTranslate[1] = this.surfaceView.translateX;
                this.surfaceView.pageTranslate[2] = this.surfaceView.translateY;
            }
            this.surfaceView.renderer.drawCurrentThumbnail();
            this.surfaceView.loaded = false;
        }
    }

    /**
     * Saves a thumbnail for the page the flip came from: on the right side that is the page before
     * currentPage, otherwise the one after, wrapping around. Example: with 5 pages and currentPage
     * 0, the right side gives 4 and the other side gives 1; adding pageCount before the modulo
     * keeps the index from going negative. If a page was just added and needs a reload, the other
     * framebuffer is also captured and saved by ThumbnailSaveTask on a new thread.
     */
    private void refreshAfterFlip(boolean saveThumbnail) {
        if (saveThumbnail) {
            int pageCount = this.surfaceView.pageStore.getPageCount();
            int shifted = this.surfaceView.currentPage + pageCount;
            saveThumbnailIfNeeded(((this.flipEffect.isRightSide() ? -1 : 1) + shifted) % pageCount, this.flipEffect.isRightSide());
        }
        if (this.surfaceView.needsReload && this.surfaceView.addedPageIndex >= 0) {
            BufferSlice renderedPixels = captureFromGLSurface(null, this.frameTextures[otherFboIndex]);
            new Thread(new ThumbnailSaveTask(this, renderedPixels)).start();
        }
    }

    /**
     * Rebuilds both framebuffers for the current page. The other framebuffer gets the stored pixel
     * buffer, or the background if there is none, and main gets a full culled render at the page's
     * saved view; then main is shown. The saved scale and translation are also copied into
     * surfaceView and pageTranslate and currentMatrix is rebuilt, so later frames use that page's
     * view.
     */
    private void drawFullThumbnail() {
        GLES20.glUseProgram(this.program);
        GLES20.glViewport(0, 0, this.surfaceView.screenWidth, this.surfaceView.screenHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[otherFboIndex]);
        GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The stored image is stretched by the inverse screen scales; for example, screenScaleX
        // 0.8 gives a horizontal factor of 1.25.
        float[] matrixFullThumbnail = this.identityMatrix.clone();
        matrixFullThumbnail[0] = matrixFullThumbnail[0] / this.surfaceView.screenScaleX;
        matrixFullThumbnail[5] = matrixFullThumbnail[5] / this.surfaceView.screenScaleY;
        GLES20.glUniformMatrix4fv(this.scaleLocation, 1, false, matrixFullThumbnail, 0);
        BufferSlice fullThumbnail = this.surfaceView.pageStore.getPixelBuffer();
        if (fullThumbnail != null) {
            updateTextureFromPixels(fullThumbnail, this.texPageThumbnail);
            drawTexture(this.texPageThumbnail, false);
        } else {
            // A missing buffer only logs a stack trace, and the background is drawn instead.
            new Exception().printStackTrace();
            Log.i(tag, "MODE_CHANGE_FULL_THUMBNAIL_FRAMEBUFFER, working : draw fullThumbnail - currentFullThumbnail is null!");
            drawTexture(this.backgroundTexture, false);
        }
        GLES20.glUseProgram(this.program);
        GLES20.glViewport(0, 0, this.surfaceView.screenWidth, this.surfaceView.screenHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[mainFboIndex]);
        GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The returned array is read as scale, translateX and translateY in elements 0, 1 and 2.
        float[] matrix = this.surfaceView.pageStore.getPageScale(this.surfaceView.currentPage);
        float[] pageTranslate = this.surfaceView.pageTranslate;
        float value = matrix[0];
        this.surfaceView.scale = value;
        pageTranslate[0] = value;
        pageTranslate = this.surfaceView.pageTranslate;
        value = matrix[1];
        this.surfaceView.translateX = value;
        pageTranslate[1] = value;
        pageTranslate = this.surfaceView.pageTranslate;
        value = matrix[2];
        this.surfaceView.translateY = value;
        pageTranslate[2] = value;
        Matrix4f matrix4f = new Matrix4f();
        matrix4f.translate(this.surfaceView.translateX, this.surfaceView.translateY, 0.0f);
        matrix4f.scale(this.surfaceView.scale * this.surfaceView.screenScaleX, this.surfaceView.scale * this.surfaceView.screenScaleY, 0.0f);
        this.currentMatrix = matrix4f.getArray().clone();
        drawScene(this.currentMatrix, true);
        GLES20.glUseProgram(this.program);
        GLES20.glViewport(0, 0, this.surfaceView.screenWidth, this.surfaceView.screenHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUniformMatrix4fv(this.scaleLocation, 1, false, this.identityMatrix, 0);
        drawTexture(this.frameTextures[mainFboIndex], false);
        this.flipToggle = !this.flipToggle;
        this.surfaceView.pageChanged = false;
    }

    /**
     * Paints main with the current page's stored image at identityMatrix, or with the background
     * if the page has none. Nothing is drawn to the screen here.
     */
    private void drawCurrentThumbnail() {
        int textureId;
        BufferSlice thumbnail = this.surfaceView.pageStore.getCurrentPageData().pageBuffer;
        if (thumbnail != null) {
            updateTextureFromPixels(thumbnail, this.texPageThumbnail);
            textureId = this.texPageThumbnail;
        } else {
            textureId = this.backgroundTexture;
        }
        GLES20.glUseProgram(this.program);
        GLES20.glViewport(0, 0, this.surfaceView.screenWidth, this.surfaceView.screenHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[mainFboIndex]);
        GLES20.glClearColor(0.25882354f, 0.2784314f, 0.2901961f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUniformMatrix4fv(this.scaleLocation, 1, false, this.identityMatrix, 0);
        drawTexture(textureId, false);
    }

    /**
     * Draws the shared quad with textureId on unit 0 into whatever framebuffer, viewport and
     * gScale the caller set; the quad program must be in use. The buffer positions are rewound on
     * each call because glVertexAttribPointer reads from the current position. With blend true it
     * composites premultiplied colour (GL_ONE, GL_ONE_MINUS_SRC_ALPHA) and then turns blending off
     * again.
     */
    final void drawTexture(int textureId, boolean blend) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(this.textureLocation, 0);
        ((Buffer) this.vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        ((Buffer) this.texCoordBuffer).position(0);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
            GLES20.glDisable(GLES20.GL_BLEND);
            return;
        }
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
    }

    /**
     * Screen-size form of drawDataItemSized, used for framebuffer rendering.
     */
    void drawDataItem(SceneObject fxObject, float[] transformMatrix) {
        drawDataItemSized(fxObject, transformMatrix, this.surfaceView.screenWidth, this.surfaceView.screenHeight);
    }

    /**
     * Object id 2 of any type but 3 is a stroke drawn by layer. Layers 5 and anything unknown draw
     * nothing. Objects 3 and 4 are drawn through selectionBox only when visible. Every other object
     * id draws nothing.
     */
    private void drawDataItemSized(SceneObject fxObject, float[] transformMatrix, int viewportWidth, int viewportHeight) {
        int objectId = fxObject.getObjectId();
        if (objectId == 2) {
            if (fxObject.getType() != 3) {
                Stroke stroke = (Stroke) fxObject;
                switch (stroke.getLayer()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        pageDrawer.drawLoopBlinnBrush(stroke, transformMatrix, viewportWidth, viewportHeight);
                        return;
                    case 4:
                        // The eraser routine also receives backgroundTexture.
                        pageDrawer.drawLoopBlinnEraser(stroke, transformMatrix, viewportWidth, viewportHeight, this.backgroundTexture);
                        return;
                    case 6:
                        pageDrawer.drawGradientAirBrush(stroke, transformMatrix, viewportWidth, viewportHeight);
                        return;
                    case 7:
                        pageDrawer.drawGradientPencil(stroke, transformMatrix, viewportWidth, viewportHeight);
                        return;
                    default:
                        return;
                }
            }
        } else if ((objectId == 3 || objectId == 4) && fxObject.isVisible()) {
            // The quad program, viewport and gScale are set before selectionBox draws, since the
            // previous object may have been a stroke drawn through pageDrawer's own shaders.
            GLES20.glUseProgram(this.program);
            GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
            GLES20.glUniformMatrix4fv(this.scaleLocation, 1, false, transformMatrix, 0);
            this.surfaceView.selectionBox.drawUnselected(fxObject, transformMatrix);
            this.clipRect[0] = -1.0f;
            this.clipRect[1] = -1.0f;
            this.clipRect[2] = -1.0f;
            this.clipRect[3] = -1.0f;
        }
    }

    /**
     * Live eraser path for mode 1: the full-size eraser routine at screen size, given
     * backgroundTexture.
     */
    private void drawEraserStroke(Stroke stroke, float[] transformMatrix) {
        pageDrawer.drawLoopBlinnEraser(stroke, transformMatrix, this.surfaceView.screenWidth, this.surfaceView.screenHeight, this.backgroundTexture);
    }

    /**
     * Builds every GL resource on a new context, in order. First come the program and pageDrawer's
     * shaders; a failure returns early and leaves everything else unbuilt. Then comes the
     * multisample check that createFrameBuffers reads, then the framebuffers, quad buffers and
     * textures. The selection box, brush shapes and flip effect are set up last.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(tag, "onSurfaceCreated() is call");
        pageDrawer.setOutlineEnabled(true);
        if (!createProgram()) {
            Log.e(tag, "onSurfaceCreated() error!!!");
            return;
        }
        // The result must be known before createFrameBuffers, which picks the attach call from it.
        if (GLES20.glGetString(GLES20.GL_EXTENSIONS).contains("GL_EXT_multisampled_render_to_texture")) {
            this.multisampleSupported = true;
        }
        // One specific renderer string turns on flushOnOverflow.
        if (GLES20.glGetString(GLES20.GL_RENDERER).contains("Mali-T760")) {
            pageDrawer.flushOnOverflow = true;
        }
        Log.d(tag, "GL_EXT_multisampled_render_to_texture = " + this.multisampleSupported);
        createFrameBuffers();
        createVertexBuffers();
        this.backgroundTexture = TextureLoader.loadTexture(this.surfaceView.colorBitmap, true);
        // paperTexture is a 525 by 525 grey square with a page-coloured rectangle drawn into it,
        // made only when a screen scale is not 1. Example: with both scales 0.8, the rectangle is
        // 420 by 420, placed 52.5 pixels from the left, which centres it across, and 87 pixels
        // from the top.
        if (!(Float.compare(this.surfaceView.screenScaleX, 1.0f) == 0 && Float.compare(this.surfaceView.screenScaleY, 1.0f) == 0)) {
            Bitmap img = Bitmap.createBitmap((int) (1050.0f * this.surfaceView.screenScaleX / 2.0f), (int) (1050.0f * this.surfaceView.screenScaleY / 2.0f), Bitmap.Config.ARGB_8888);
            // The page colour is the top-left pixel of colorBitmap, the bitmap backgroundTexture
            // is made from.
            img.eraseColor(this.surfaceView.colorBitmap.getPixel(0, 0));
            Bitmap paper = Bitmap.createBitmap(525, 525, Bitmap.Config.ARGB_8888);
            paper.eraseColor(Color.rgb(66, 71, 74));
            new Canvas(paper).drawBitmap(img, 1050.0f * (1.0f - this.surfaceView.screenScaleX) / 2.0f / 2.0f, 1740.0f * (1.0f - this.surfaceView.screenScaleY) / 2.0f / 2.0f, null);
            this.paperTexture = TextureLoader.loadTexture(paper, true);
            img.recycle();
            paper.recycle();
        }

        //ObjectEditor preprocessing
        this.surfaceView.selectionBox.initialize(gl, this.surfaceView.screenWidth, this.surfaceView.screenHeight, this.surfaceView.pageColors);
        this.surfaceView.selectionBox.setLineColor(this.surfaceView.backgroundStyle);
        this.surfaceView.selectionBox.setHandleSize(this.surfaceView.paperStyle);
        this.surfaceView.selectionBox.setAngleStep(this.surfaceView.selectionMode);

        //Brush init
        this.eraserBrush.setShape(-1);
        this.normalBrush.setShape(-1);
        this.pencilBrush.setShape(-1);
        this.highlighterBrush.setShape(-1);
        this.softBrush.setShape(-1);
        this.sprayBrush.setShape(-1);
        // The thumbnail texture gets linear filtering and edge clamping now;
        // updateTextureFromPixels gives it storage later.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        this.texPageThumbnail = textures[0];
        this.flipEffect.initGl(gl);
    }

    /**
     * Only the flip effect learns of the new size. The framebuffers keep the screenWidth and
     * screenHeight that were read when onSurfaceCreated ran.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(tag, "[c] onSurfaceChanged() is call " + width + ", " + height);
        this.flipEffect.setSurfaceSize(width, height);
    }

    /**
     * Direct, native-order buffers, as GL reads client arrays from native memory. 32 bytes hold
     * eight floats for the four corners, and 12 bytes hold six shorts. The float buffers are left
     * positioned at their end after put, which drawTexture undoes by rewinding them before each
     * draw; the index buffer is rewound here.
     */
    private void createVertexBuffers() {
        Log.d(tag, "CreateBackgroundBuffer() is call");
        vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(quadVertices);
        texCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(quadTexCoords);
        indexBuffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) indexBuffer.put(quadIndices)).position(0);
    }

    /**
     * Compiles the quad program and looks up its attribute and uniform locations; a program id of
     * 0 fails at once. Otherwise the result is that of pageDrawer.initShaders, so failure of
     * either program stops onSurfaceCreated.
     */
    private boolean createProgram() {
        Log.d(tag, "GenerateProgram() is call");
        this.program = ShaderUtils.createProgram(vertexShader, fragmentShader);
        if (this.program == 0) {
            Log.e(tag, "GenInitShader occur error!!!");
            return false;
        }
        this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "a_texCoord");
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "aPosition");
        this.scaleLocation = GLES20.glGetUniformLocation(this.program, "gScale");
        this.textureLocation = GLES20.glGetUniformLocation(this.program, "sTexture");
        return this.pageDrawer.initShaders();
    }

    /**
     * Starts a stroke at touch-down. All four x,y pairs of touchPoints are set to the down
     * position. handlePinch keeps the previous midpoint in slots 0-1, the current midpoint in 2-3
     * and the two fingers in 4-5 and 6-7, so a pinch that follows starts with no pan delta. The
     * pinch centres are zeroed, then pageDrawer begins the stroke and noteContents records one
     * with the brush's shape, index and colour and the current scale.
     */
    void beginTouch(MotionEvent event) {
        this.centerY = 0.0d;
        this.centerX = 0.0d;
        this.pageCenterY = 0.0d;
        this.pageCenterX = 0.0d;
        float x = event.getX();
        this.surfaceView.touchPoints[6] = x;
        this.surfaceView.touchPoints[4] = x;
        this.surfaceView.touchPoints[2] = x;
        this.surfaceView.touchPoints[0] = x;
        float y = event.getY();
        this.surfaceView.touchPoints[7] = y;
        this.surfaceView.touchPoints[5] = y;
        this.surfaceView.touchPoints[3] = y;
        this.surfaceView.touchPoints[1] = y;
        if (this.surfaceView.zoomEnabled) {
            this.touchNormY = 0.0d;
            this.touchNormX = 0.0d;
            this.pageTouchY = 0.0d;
            this.pageTouchX = 0.0d;
        }
        this.surfaceView.renderer.pageDrawer.beginStroke(event, this.surfaceView.renderer.currentBrush, this.surfaceView.scale, this.surfaceView.translateX, this.surfaceView.translateY);
        if (this.currentBrush != null) {
            this.surfaceView.noteContents.createStroke(2, 1, this.currentBrush.getShape(), this.currentBrush.getIndex(), this.currentBrush.getRgba(), surfaceView.scale);
        }
    }

    /**
     * Called with a second pointer's position; the midpoint between it and the first finger
     * (touchPoints 6-7) becomes the zoom centre. Pixels map to device units by p*2/size-1, so x
     * 750 on a 1000-pixel width gives 0.5. The page point under it is (centre - translateX)/scale,
     * so centreX 0.5, translateX 0.1 and scale 2 give 0.2. For y the formula adds translateY
     * instead of subtracting it, the same sign updateTransform uses. currentMatrix is rebuilt, and
     * overlayMatrix too when zoomEnabled is set.
     */
    void updatePinchCenter(float x, float y) {
        this.centerX = (this.surfaceView.touchPoints[6] + x) / 2.0f;
        this.centerY = (this.surfaceView.touchPoints[7] + y) / 2.0f;
        this.centerX = this.centerX * 2.0d / this.surfaceView.screenWidth - 1.0d;
        this.centerY = this.centerY * 2.0d / this.surfaceView.screenHeight - 1.0d;
        this.pageCenterX = (this.centerX - this.surfaceView.translateX) / this.surfaceView.scale;
        this.pageCenterY = (this.centerY + this.surfaceView.translateY) / this.surfaceView.scale;
        Matrix4f matrix4f = new Matrix4f();
        matrix4f.translate(this.surfaceView.translateX, this.surfaceView.translateY, 0.0f);
        matrix4f.scale(this.surfaceView.scale * this.surfaceView.screenScaleX, this.surfaceView.scale * this.surfaceView.screenScaleY, 0.0f);
        this.currentMatrix = matrix4f.getArray().clone();
        if (this.surfaceView.zoomEnabled) {
            this.touchNormX = (this.surfaceView.touchPoints[6] + x) / 2.0f;
            this.touchNormY = (this.surfaceView.touchPoints[7] + y) / 2.0f;
            this.touchNormX = this.touchNormX * 2.0d / this.surfaceView.screenWidth - 1.0d;
            this.touchNormY = this.touchNormY * 2.0d / this.surfaceView.screenHeight - 1.0d;
            this.pageTouchX = (this.touchNormX - this.surfaceView.accumX) / this.surfaceView.accumScale;
            this.pageTouchY = (this.touchNormY + this.surfaceView.accumY) / this.surfaceView.accumScale;
            Matrix4f matrixZoom = new Matrix4f();
            matrixZoom.translate(this.surfaceView.accumX, this.surfaceView.accumY, 0.0f);
            matrixZoom.scale(this.surfaceView.accumScale, this.surfaceView.accumScale, 0.0f);
            this.overlayMatrix = matrixZoom.getArray().clone();
        }
    }

    /**
     * Ignores events with a single pointer. The previous midpoint moves into touchPoints 0-1
     * before the new one goes into 2-3, and updateTransform reads the pair as the pan delta.
     * Finger distances of 10 pixels or less are ignored. touchScale is 1 plus the distance change
     * since the last event, times 3 over the screen diagonal. On a 1200 by 1600 screen the
     * diagonal is 2000, so a distance that grows by 100 pixels gives 1.15. pinchDistance is
     * updated so each event applies only its own change.
     */
    void handlePinch(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            Point midpoint = this.surfaceView.midpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            this.surfaceView.touchPoints[0] = this.surfaceView.touchPoints[2];
            this.surfaceView.touchPoints[2] = midpoint.x;
            this.surfaceView.touchPoints[1] = this.surfaceView.touchPoints[3];
            this.surfaceView.touchPoints[3] = midpoint.y;
            this.surfaceView.touchPoints[4] = event.getX(1);
            this.surfaceView.touchPoints[6] = event.getX(0);
            this.surfaceView.touchPoints[5] = event.getY(1);
            this.surfaceView.touchPoints[7] = event.getY(0);
            float dist = this.surfaceView.distance(this.surfaceView.touchPoints[6], this.surfaceView.touchPoints[7], this.surfaceView.touchPoints[4], this.surfaceView.touchPoints[5]);
            if (dist > 10.0f) {
                this.surfaceView.touchScale = 1.0f + (dist - this.surfaceView.pinchDistance) * (3.0f / this.surfaceView.distance(0.0f, 0.0f, this.surfaceView.screenWidth, this.surfaceView.screenHeight));
                this.surfaceView.pinchDistance = dist;
                updateTransform();
                this.surfaceView.progressListener.reportZoom(this.surfaceView.scale * this.surfaceView.scale);
            }
        }
    }

    /**
     * Makes three framebuffers, each with one colour texture: slots 0 and 1 at screen size, and
     * slot 2 at 525 by 870 to match captureFromGLSurface. With the multisample extension, the
     * texture is attached through the JNI call with 4 samples. The filter and wrap settings apply
     * to the texture that is still bound. An incomplete framebuffer is only logged, and creation
     * goes on.
     */
    private void createFrameBuffers() {
        Log.d(tag, "CreateFrameBuffer() is call");
        this.mainFboIndex = 0;
        this.otherFboIndex = 1;
        this.captureFboIndex = 2;
        this.frameBuffers = new int[3];
        this.frameTextures = new int[3];
        GLES20.glGenFramebuffers(3, this.frameBuffers, 0);
        GLES20.glGenTextures(3, this.frameTextures, 0);
        for (int i = 0; i < 3; i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[i]);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.frameTextures[i]);
            if (i == this.captureFboIndex) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 525, 870, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            } else {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.surfaceView.screenWidth, this.surfaceView.screenHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
            if (this.multisampleSupported) {
                JniFXPenSDK.glFramebufferTexture2DMultisample(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.frameTextures[i], 0, 4);
            } else {
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.frameTextures[i], 0);
            }
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.i(tag, "FrameBuffer error : " + i + " " + status);
            }
        }
    }

    /**
     * Types 1 and 3 both select the pencil style; any type not listed leaves the current brush
     * unchanged.
     */
    void setBrushType(int type) {
        Log.i(tag, "SetBrushType() is call");
        switch (type) {
            case 0:
                this.currentBrush = this.normalBrush;
                return;
            case 1:
            case 3:
                this.currentBrush = this.pencilBrush;
                return;
            case 2:
                this.currentBrush = this.highlighterBrush;
                return;
            case 4:
                this.currentBrush = this.eraserBrush;
                return;
            case 6:
                this.currentBrush = this.softBrush;
                return;
            case 7:
                this.currentBrush = this.sprayBrush;
                return;
            default:
                return;
        }
    }

    /**
     * Also sets pageDrawer's thickness scale from the colour's alpha: 128 gives about 0.50 and 255
     * gives 1.
     */
    void setBrushColor(int color) {
        Log.i(tag, "SetCurrentBrushColor() is call");
        this.currentBrush.setColor(color);
        this.pageDrawer.setThicknessScale(Math.min(1.0f, Color.alpha(color) / 255.0f));
    }

    /**
     * pageDrawer's tilt angle gets width/100, so width 50 gives 0.5.
     */
    final void setBrushThickness(int width) {
        Log.i(tag, "SetCurrentBrushThickness() is call");
        this.currentBrush.setWidth(width);
        this.pageDrawer.setTiltAngle(width / 100.0f);
    }

    /**
     * Only the data and the mode change here; the next onDrawFrame, in mode 50, rebuilds both
     * framebuffers.
     */
    final void undo() {
        Log.i(tag, "UnDo() is call");
        this.surfaceView.noteContents.undo();
        this.surfaceView.pageStore.setDirty(true);
        this.surfaceView.renderer.mode = 50;
    }

    /**
     * Mode 51 lets the next frame draw just the restored item when it is type 1, instead of
     * rebuilding.
     */
    final void redo() {
        Log.i(tag, "ReDo() is call");
        this.surfaceView.noteContents.redo();
        this.surfaceView.pageStore.setDirty(true);
        this.surfaceView.renderer.mode = 51;
    }

    /**
     * Multiplies scale by touchScale and clamps it to the range 1 to 1000. With zoomEnabled,
     * accumScale gets the same factor, and when clamping cuts scale back, accumScale's factor is
     * cut back to match. Example: scale 1.2 with touchScale 0.5 gives 0.6, which is clamped to 1.
     * accumScale is multiplied by 0.5 and then by 1/0.6, a net 1/1.2, the same ratio by which
     * scale moved.
     */
    private void clampScale() {
        float previousScale = this.surfaceView.scale;
        this.surfaceView.scale = this.surfaceView.scale * this.surfaceView.touchScale;
        if (this.surfaceView.zoomEnabled) {
            this.surfaceView.accumScale = this.surfaceView.accumScale * this.surfaceView.touchScale;
        }
        if (this.surfaceView.scale < 1.0f) {
            this.surfaceView.scale = 1.0f;
            if (this.surfaceView.zoomEnabled) {
                this.surfaceView.accumScale = this.surfaceView.accumScale * 1.0f / (previousScale * this.surfaceView.touchScale);
            }
        } else if (this.surfaceView.scale > 1000.0f) {
            this.surfaceView.scale = 1000.0f;
            if (this.surfaceView.zoomEnabled) {
                this.surfaceView.accumScale = this.surfaceView.accumScale * 1000.0f / (previousScale * this.surfaceView.touchScale);
            }
        }
    }

    /**
     * Applies touchScale and the pan delta to surfaceView's scale and translation, then rebuilds
     * currentMatrix, overlayMatrix and the page's entry in pageStore. The predicted scale, clamped
     * to 1 to 1000, picks the path. Below curPageScale, the page is narrower than the screen on
     * one axis: that axis is centred, and the other moves to keep the pinch point still, within
     * bounds. Otherwise modes 21 and 22 pan and zoom about the pinch point; in other modes scale
     * is not changed here, and only mode 62 re-centres the translation. That last path clamps both
     * translations so the page edges never move inside the screen edges.
     */
    final void updateTransform() {
        float curPageScale = 1.0f;
        if (this.surfaceView.screenScaleX < 1.0f) {
            curPageScale = 1.0f / this.surfaceView.screenScaleX;
        } else if (this.surfaceView.screenScaleY < 1.0f) {
            curPageScale = 1.0f / this.surfaceView.screenScaleY;
        }
        float scale = this.surfaceView.scale * this.surfaceView.touchScale;
        if (scale < 1.0f) {
            scale = 1.0f;
        } else if (scale > 1000.0f) {
            scale = 1000.0f;
        }
        if (scale < 1.0f) {
            clampScale();
            this.surfaceView.translateY = 0.0f;
            this.surfaceView.translateX = 0.0f;
        } else if (scale < curPageScale) {
            clampScale();
            // The page is narrower than the screen horizontally, so translateX is pinned to 0 to
            // centre it, and the zoom overlay moves by the same amount. translateY keeps the pinch
            // point still and is then limited to scale*screenScaleY-1 in either direction; scale
            // 1.1 with screenScaleY 1 allows -0.1 to 0.1.
            if (this.surfaceView.screenScaleX < 1.0f) {
                float prevTranslateX = this.surfaceView.translateX;
                this.surfaceView.translateX = 0.0f;
                this.surfaceView.translateY = (float) (this.pageCenterY * this.surfaceView.scale - this.centerY);
                if (this.surfaceView.zoomEnabled) {
                    this.surfaceView.accumX -= prevTranslateX;
                    this.surfaceView.accumY = (float) (this.pageTouchY * this.surfaceView.accumScale - this.touchNormY);
                }
                float minTransY = -this.surfaceView.scale * this.surfaceView.screenScaleY;
                float maxTransY = this.surfaceView.scale * this.surfaceView.screenScaleY;
                float prevTranslateY = this.surfaceView.translateY;
                if (minTransY > this.surfaceView.translateY - 1.0f) {
                    this.surfaceView.translateY = minTransY + 1.0f;
                    if (this.surfaceView.zoomEnabled) {
                        this.surfaceView.accumY -= prevTranslateY - this.surfaceView.translateY;
                    }
                } else if (maxTransY < this.surfaceView.translateY + 1.0f) {
                    this.surfaceView.translateY = maxTransY - 1.0f;
                    if (this.surfaceView.zoomEnabled) {
                        this.surfaceView.accumY -= prevTranslateY - this.surfaceView.translateY;
                    }
                }
            } else if (this.surfaceView.screenScaleY < 1.0f) {
                // Applies the same rule with the axes swapped, for a page narrower than the screen
                // vertically.
                float prevTranslateY = this.surfaceView.translateY;
                this.surfaceView.translateX = (float) (this.pageCenterX * this.surfaceView.scale - this.centerX) * -1.0f;
                this.surfaceView.translateY = 0.0f;
                if (this.surfaceView.zoomEnabled) {
                    this.surfaceView.accumY -= prevTranslateY;
                    this.surfaceView.accumX = (float) (this.pageTouchX * this.surfaceView.accumScale - this.touchNormX) * -1.0f;
                }
                float maxTransX = this.surfaceView.scale * this.surfaceView.screenScaleX;
                float minTransX = -this.surfaceView.scale * this.surfaceView.screenScaleX;
                float prevTranslateX = this.surfaceView.translateX;
                if (maxTransX < this.surfaceView.translateX + 1.0f) {
                    this.surfaceView.translateX = maxTransX - 1.0f;
                    if (this.surfaceView.zoomEnabled) {
                        this.surfaceView.accumX -= prevTranslateX - this.surfaceView.translateX;
                    }
                } else if (minTransX > this.surfaceView.translateX - 1.0f) {
                    this.surfaceView.translateX = 1.0f + minTransX;
                    if (this.surfaceView.zoomEnabled) {
                        this.surfaceView.accumX -= prevTranslateX - this.surfaceView.translateX;
                    }
                }
            }
        } else {
            if (mode != 21 && mode != 22) {
                if (mode == 62) {
                    this.surfaceView.translateX = (float) (this.pageCenterX * this.surfaceView.scale - this.centerX) * -1.0f;
                    this.surfaceView.translateY = (float) (this.pageCenterY * this.surfaceView.scale - this.centerY);
                    if (this.surfaceView.zoomEnabled) {
                        this.surfaceView.accumX = (float) (this.pageTouchX * this.surfaceView.accumScale - this.touchNormX) * -1.0f;
                        this.surfaceView.accumY = (float) (this.pageTouchY * this.surfaceView.accumScale - this.touchNormY);
                    }
                }
            } else {
                // The pan delta is the midpoint's move in pixels, mapped to device units: a
                // 50-pixel move right on a 1000-pixel width gives dx 0.1. Y is not negated, which
                // matches the sign used for translateY.
                double dx = (this.surfaceView.touchPoints[0] - this.surfaceView.touchPoints[2]) * 2.0f / this.surfaceView.screenWidth * -1.0f;
                double dy = (this.surfaceView.touchPoints[1] - this.surfaceView.touchPoints[3]) * 2.0f / this.surfaceView.screenHeight;
                this.surfaceView.translateX = this.surfaceView.translateX + (float) dx;
                this.surfaceView.translateY = this.surfaceView.translateY + (float) dy;
                if (this.surfaceView.zoomEnabled) {
                    this.surfaceView.accumX = (float) dx + this.surfaceView.accumX;
                    this.surfaceView.accumY = this.surfaceView.accumY + (float) dy;
                }
                // The centre and page point are recomputed after the pan, so the zoom pivots on
                // the current midpoint.
                this.centerX = (this.surfaceView.touchPoints[6] + this.surfaceView.touchPoints[4]) / 2.0f;
                this.centerY = (this.surfaceView.touchPoints[7] + this.surfaceView.touchPoints[5]) / 2.0f;
                this.centerX = 2.0d * this.centerX / this.surfaceView.screenWidth - 1.0d;
                this.centerY = 2.0d * this.centerY / this.surfaceView.screenHeight - 1.0d;
                this.pageCenterX = (this.centerX - this.surfaceView.translateX) / this.surfaceView.scale;
                this.pageCenterY = (this.centerY + this.surfaceView.translateY) / this.surfaceView.scale;
                if (this.surfaceView.zoomEnabled) {
                    this.touchNormX = (this.surfaceView.touchPoints[6] + this.surfaceView.touchPoints[4]) / 2.0f;
                    this.touchNormY = (this.surfaceView.touchPoints[7] + this.surfaceView.touchPoints[5]) / 2.0f;
                    this.touchNormX = 2.0d * this.touchNormX / this.surfaceView.screenWidth - 1.0d;
                    this.touchNormY = 2.0d * this.touchNormY / this.surfaceView.screenHeight - 1.0d;
                    this.pageTouchX = (this.touchNormX - this.surfaceView.accumX) / this.surfaceView.accumScale;
                    this.pageTouchY = (this.touchNormY + this.surfaceView.accumY) / this.surfaceView.accumScale;
                }
                // After clampScale, the translation is solved so the same page point stays under
                // the centre: translateX = centreX - pageX*scale. Example: with centre 0.5 over
                // page point 0.5 at scale 1 and translateX 0, zooming to 2 gives translateX -0.5,
                // which keeps that point at 0.5.
                clampScale();
                this.surfaceView.translateX = (float) (this.pageCenterX * this.surfaceView.scale - this.centerX) * -1.0f;
                this.surfaceView.translateY = (float) (this.pageCenterY * this.surfaceView.scale - this.centerY);
                if (this.surfaceView.zoomEnabled) {
                    this.surfaceView.accumX = (float) (this.pageTouchX * this.surfaceView.accumScale - this.touchNormX) * -1.0f;
                    this.surfaceView.accumY = (float) (this.pageTouchY * this.surfaceView.accumScale - this.touchNormY);
                }
            }
            // The page spans translate ± scale*screenScale on each axis. Each translation is
            // clamped so that span still covers -1 to 1, and the zoom overlay is shifted by the
            // same correction. Example: with scale 2, screenScaleX 1 and translateX 1.4, the value
            // exceeds 2-1, so it becomes 1.
            float maxTransX = this.surfaceView.scale * this.surfaceView.screenScaleX;
            float minTransX = -this.surfaceView.scale * this.surfaceView.screenScaleX;
            float minTransY = -this.surfaceView.scale * this.surfaceView.screenScaleY;
            float maxTransY = this.surfaceView.scale * this.surfaceView.screenScaleY;
            float prevTranslateX = this.surfaceView.translateX;
            float prevTranslateY = this.surfaceView.translateY;
            if (maxTransX < this.surfaceView.translateX + 1.0f) {
                this.surfaceView.translateX = maxTransX - 1.0f;
                if (this.surfaceView.zoomEnabled) {
                    this.surfaceView.accumX -= prevTranslateX - this.surfaceView.translateX;
                }
            } else if (minTransX > this.surfaceView.translateX - 1.0f) {
                this.surfaceView.translateX = minTransX + 1.0f;
                if (this.surfaceView.zoomEnabled) {
                    this.surfaceView.accumX -= prevTranslateX - this.surfaceView.translateX;
                }
            }
            if (minTransY > this.surfaceView.translateY - 1.0f) {
                this.surfaceView.translateY = 1.0f + minTransY;
                if (this.surfaceView.zoomEnabled) {
                    this.surfaceView.accumY -= prevTranslateY - this.surfaceView.translateY;
                }
            } else if (maxTransY < this.surfaceView.translateY + 1.0f) {
                this.surfaceView.translateY = maxTransY - 1.0f;
                if (this.surfaceView.zoomEnabled) {
                    this.surfaceView.accumY -= prevTranslateY - this.surfaceView.translateY;
                }
            }
        }
        Matrix4f matrix4f = new Matrix4f();
        matrix4f.translate(this.surfaceView.translateX, this.surfaceView.translateY, 0.0f);
        matrix4f.scale(this.surfaceView.scale * this.surfaceView.screenScaleX, this.surfaceView.scale * this.surfaceView.screenScaleY, 0.0f);
        this.currentMatrix = matrix4f.getArray().clone();
        Matrix4f matrixZoom = new Matrix4f();
        matrixZoom.translate(this.surfaceView.accumX, this.surfaceView.accumY, 0.0f);
        matrixZoom.scale(this.surfaceView.accumScale, this.surfaceView.accumScale, 0.0f);
        this.overlayMatrix = matrixZoom.getArray().clone();
        // The view is saved for the page that pageStore reports as current, so drawFullThumbnail
        // can restore it later.
        this.surfaceView.pageStore.setPageScale(this.surfaceView.pageStore.getPageIndex(), this.surfaceView.scale, this.surfaceView.translateX, this.surfaceView.translateY);
    }

    /**
     * Reallocates the texture's storage from the slice's buffer, which is rewound first because
     * glTexImage2D reads from its position. bufferOffset and bufferLength are used as the width
     * and height; captureFromGLSurface fills them with 525 and 870. textureId stays bound on unit
     * 0 afterwards.
     */
    private void updateTextureFromPixels(BufferSlice animPage, int textureId) {
        ((Buffer) animPage.buffer).position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, animPage.bufferOffset, animPage.bufferLength, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, animPage.buffer);
        FxUtils.checkGlError("UpdateTextureFromPixelsData()");
    }

    /**
     * Copies a texture into a 525 by 870 RGBA buffer: the texture is drawn as a full quad into the
     * capture framebuffer, which scales it to that size, and then read back. Returns null if the
     * read throws a GLException. The capture framebuffer stays bound and the viewport stays 525 by
     * 870, so callers must rebind and reset the viewport before drawing again. The buffer is
     * rewound so readers start at its first pixel.
     */
    BufferSlice captureFromGLSurface(GL10 gl, int mTextureID) {
        Log.e(tag, "[c] CaptureFromGLSurface()+ " + 525 + ", " + 870);
        BufferSlice pageCopy = new BufferSlice();
        pageCopy.bufferOffset = 525;
        pageCopy.bufferLength = 870;
        // 525 * 870 pixels * 4 bytes = 1,827,000 bytes.
        // A heap buffer: the thumbnail encoder reads its backing array.
        pageCopy.buffer = ByteBuffer.allocate(1827000).order(ByteOrder.nativeOrder());
        GLES20.glUseProgram(this.program);
        GLES20.glViewport(0, 0, 525, 870);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[this.captureFboIndex]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUniformMatrix4fv(this.scaleLocation, 1, false, this.identityMatrix, 0);
        drawTexture(mTextureID, false);
        try {
            long start = System.nanoTime();
            GLES20.glReadPixels(0, 0, 525, 870, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pageCopy.buffer);
            Log.e(tag, "glReadPixels takes " + (System.nanoTime() - start) / 1000000L + "ms");
        } catch (GLException ex) {
            ex.printStackTrace();
            return null;
        }
        ((Buffer) pageCopy.buffer).position(0);
        return pageCopy;
    }
}
