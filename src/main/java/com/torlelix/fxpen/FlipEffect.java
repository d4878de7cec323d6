/*
 * Draws a page-turn effect with OpenGL ES 2.0 and drives it from finger drags that begin at a
 * screen edge. Touch handling records which edge the drag came from and the latest finger x. draw
 * turns that x into a signed ratio, which sets both the background shading and the Y-axis angle of
 * the turning page. On release, a swipe decision hands off to a FlipAnimationTask on its own
 * thread, and a lock object lets a touch-up wake whatever waits on it. setSurfaceSize must come
 * before initGl, and initGl must run on the GL thread before draw or any bitmap upload.
 */
package com.torlelix.fxpen;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One instance owns one shader program, one quad geometry and one uploadable texture, and its
 * touch state is read again by draw on every frame.
 */
class FlipEffect {

    private final String TAG = "FlipEffect";
    /**
     * Minimum horizontal travel in pixels from where the drag started for a short, fast swipe to
     * count as a page change in onTouchEvent.
     */
    private final float swipeThreshold = 100.0f;
    /**
     * Split point of currentX / surfaceWidth; below it, draw shifts the ratio down by one to mark
     * the left half.
     */
    private final float halfFactor = 0.5f;

    /**
     * Positions go through uMVP, but normals are turned only by uRot, so lighting follows the
     * page's rotation and not the projection; v_Position carries the clip-space position on to the
     * fragment shader.
     */
    private final String vertexShaderSource =
            "attribute vec2 a_TexCoord;                                                              \n" +
            "attribute vec4 a_Position;                                                              \n" +
            "attribute vec4 a_Normal;                                                                \n" +
            "varying vec3 v_Normal;                                                                  \n" +
            "varying vec3 v_Position;                                                                \n" +
            "varying vec2 v_TexCoord;                                                                \n" +
            "uniform mat4 uMVP;                                                                      \n" +
            "uniform mat4 uRot;                                                                      \n" +
            "void main() {                                                                           \n" +
            "    v_Normal = (uRot*a_Normal).xyz;                                                     \n" +
            "    gl_Position = uMVP*a_Position;                                                      \n" +
            "    v_Position = vec3(gl_Position);                                                     \n" +
            "    v_TexCoord = a_TexCoord;                                                            \n" +
            "}";

    /**
     * u_IsBG picks one of two modes. In background mode, texture x at or above 0.5 shows the back
     * texture and x below it shows the front texture, and the half matching the sign of
     * u_Direction is blended toward u_BorderColor by (|u_Direction| - 0.5) * 2, which is 0 at
     * mid-width and 1 at an edge. In page mode, a positive direction shows the front on the right
     * half and a negative one shows the back on the left half; texels on the other half or outside
     * the matching rect get alpha 0, which blending hides.
     */
    private final String fragmentShaderSource =
            "precision mediump float;                                                                \n" +
                    "varying vec2 v_TexCoord;                                                                \n" +
                    "varying vec3 v_Normal;                                                                  \n" +
                    "varying vec3 v_Position;\t\t                                                           \n" +
                    "uniform sampler2D sFrontTexture;                                                        \n" +
                    "uniform sampler2D sBackTexture;                                                         \n" +
                    "uniform int u_IsBG;                                                                     \n" +
                    "uniform float u_Direction;                                                              \n" +
                    "uniform vec4 u_FrontBoundingRect;                                                       \n" +
                    "uniform vec4 u_BackBoundingRect;                                                        \n" +
                    "uniform vec4 u_BorderColor;                                                             \n" +

                    "void main() {                                                                           \n" +
                    "    vec3 n = normalize(v_Normal);                                                       \n" +
                    "    vec3 DirectionalLight = vec3(0.0, 0.0, 1.0);                                        \n" +
                    "    vec3 DirectionalSpecLight = vec3(1.0, 0.0, 0.0);                                    \n" +
                    "    vec3 LightPos = vec3(0.0, 0.0, 2.0);                                                \n" +
                    "    vec3 EyePos = vec3(0.0, 0.0, 2.0);                                                  \n" +
                    "    vec3 lightDir = normalize(LightPos - v_Position);                                   \n" +
                    "    vec3 EyeDir = normalize(-EyePos + vec3(v_Position.x, 0.0, 0.0));                    \n" +
                    "    vec3 LightReflect = normalize(reflect(DirectionalSpecLight, n));                    \n" +
                    "    float SpecularFactor = abs(dot(EyeDir, LightReflect));                              \n" +
                    "    SpecularFactor = pow(SpecularFactor, 20.0);                                         \n" +
                    "    float Diffuse = max(dot(n, DirectionalLight), 0.0);                                 \n" +
                    "    vec4 color;                                                                         \n" +
                    "    vec4 colorBack = vec4(texture2D(sBackTexture, v_TexCoord).rgb, 1.0);                                                                         \n" +
                    "    vec4 colorFront = vec4(texture2D(sFrontTexture, v_TexCoord).rgb, 1.0);                                                                         \n" +

                    "        if(u_IsBG==1) \t\t\t\t\t\t\t\t\t                               \n" +
                    "        {                                                                               \n" +
                    "            float colorMixFactor = (abs(u_Direction)-0.5)*2.0;                          \n" +
                    "            if(v_TexCoord.x >= 0.5)                                                     \n" +
                    "            {                                                                           \n" +
                    "                gl_FragColor = colorBack;                     \n" +
                    "                if(u_Direction >= 0.0)                                                   \n" +
                    "                {                                                                       \n" +
                    "                    gl_FragColor = u_BorderColor * colorMixFactor + gl_FragColor * (1.0 - colorMixFactor);   \n" +
                    "                }                                                                       \n" +
                    "            }                                                                           \n" +
                    "            else                                                                        \n" +
                    "            {                                                                           \n" +
                    "                gl_FragColor = colorFront;                    \n" +
                    "                if(u_Direction <= 0.0)                                                   \n" +
                    "                {                                                                       \n" +
                    "                    gl_FragColor = u_BorderColor * colorMixFactor + gl_FragColor * (1.0 - colorMixFactor);   \n" +
                    "                }                                                                       \n" +
                    "            }                                                                           \n" +
                    "\t       }                                                                               \n" +
                    "        else                                                                            \n" +
                    "        {                                                                               \n" +
                    "            if(u_Direction > 0.0)                                                       \n" +
                    "            {                                                                           \n" +
                    "                if(v_TexCoord.x >= 0.5)                                                 \n" +
                    "                    color = colorFront;                       \n" +
                    "                else color = vec4(1.0, 0.0, 0.0, 0.0);                                                           \n" +
                    "                if(u_FrontBoundingRect.x > v_TexCoord.x || u_FrontBoundingRect.z < v_TexCoord.x ||                    u_FrontBoundingRect.y > v_TexCoord.y || u_FrontBoundingRect.w < v_TexCoord.y)   \n" +
                    "                    color = vec4(1.0, 0.0, 0.0, 0.0);                                                            \n" +
                    "            }                                                                           \n" +
                    "            else                                                                        \n" +
                    "            {                                                                           \n" +
                    "                if(v_TexCoord.x <= 0.5)                                                 \n" +
                    "                    color = colorBack;                        \n" +
                    "                else color = vec4(1.0, 0.0, 0.0, 0.0);                                                           \n" +
                    "                if(u_BackBoundingRect.x > v_TexCoord.x || u_BackBoundingRect.z < v_TexCoord.x ||                    u_BackBoundingRect.y > v_TexCoord.y || u_BackBoundingRect.w < v_TexCoord.y)   \n" +
                    "                    color = vec4(1.0, 0.0, 0.0, 0.0);                                                            \n" +
                    "            }                                                                           \n" +
                    "            color.rgb *= 0.7 + 0.3*Diffuse + 0.05*SpecularFactor;                           \n" +
                    "            gl_FragColor = color;                                        \n" +
                    "        }                                                                               \n" +
                    "}                                                                                       \n";

    // positions
    private final float[] positionVertices = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f,
    };
    // texCoords
    private final float[] texCoordVertices = {
            0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f,  1.0f, 1.0f
    };
    // indices
    private final short[] indices = {
            0, 1, 2, 0, 2, 3
    };

    /**
     * Direct, native-order buffers, as GLES20 client-side vertex arrays require; each is filled
     * once in the constructor and rewound before every draw.
     */
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer normalBuffer;
    private ShortBuffer indexBuffer;

    /**
     * Program id from ShaderUtils.createProgram; initGl treats 0 as a failed build.
     */
    private int shaderProgram;

    /**
     * Attribute and uniform locations looked up once in initGl; they belong to shaderProgram only.
     */
    private int texCoordLocation;
    private int positionLocation;
    private int isBgLocation;
    private int frontRectLocation;
    private int backRectLocation;
    private int borderColorLocation;
    private int frontTexLocation;
    private int backTexLocation;
    private int normalLocation;
    private int mvpLocation;
    private int rotLocation;
    private int directionLocation;

    /**
     * rightSide is true when the flip started at the right edge; currentX is the latest finger x
     * in view pixels. Package-private fields here are reachable from other classes in this
     * package.
     */
    boolean rightSide;
    float currentX;
    /**
     * Position of the accepted ACTION_DOWN, used to measure swipe distance at release.
     */
    private float startX;
    private float currentY;
    private float startY;
    /**
     * Set by an accepted edge touch or by startFlip; while it is false, onTouchEvent handles
     * nothing but ACTION_DOWN.
     */
    boolean isActive;
    /**
     * While true, onTouchEvent only turns up or cancel into a wake-up and asks for no redraw.
     */
    boolean isAutoAnimating;
    /**
     * Id of the pointer that began the drag, so moves and ups follow that finger even when others
     * touch down.
     */
    private int pointerId;
    /**
     * Set on an accepted ACTION_DOWN and cleared on up or cancel; the notifyAll in onTouchEvent is
     * only sent while it is set.
     */
    boolean waitingForNotify;
    Object lockObject;
    /**
     * Obtained on an accepted ACTION_DOWN and recycled on release or in releaseAnimation; null
     * means no drag is being tracked.
     */
    private VelocityTracker velocityTracker;
    private Thread animThread;
    FlipController controller;

    /**
     * Front and back content bounds in normalised device coordinates, -1 to 1, as passed to
     * setBoundingRects; draw maps them to texture space.
     */
    private float frontLeft;
    private float frontTop;
    private float frontRight;
    private float frontBottom;
    private float backLeft;
    private float backTop;
    private float backRight;
    private float backBottom;

    /**
     * Shared by both passes of draw: set to identity for the background quad, then overwritten by
     * updateMatrices for the turning page.
     */
    float[] mvpMatrix;
    float[] rotationMatrix;

    /**
     * Surface size in pixels from setSurfaceSize. The width scales the drag ratio; both values set
     * the viewport and the size of the texture allocated in initGl.
     */
    int surfaceWidth;
    private int surfaceHeight;
    /**
     * Width in raw screen pixels of the band at each edge where ACTION_DOWN may start a flip; at
     * 0, only touches on or beyond an edge qualify.
     */
    private int edgeMargin;

    /**
     * Bound as sFrontTexture on unit 0 in draw; 0 binds no texture.
     */
    private int frontTexture;
    /**
     * The single texture made in initGl that uploadBitmap refills; setFrontPage or setBackPage
     * points one side at it.
     */
    private int bitmapTexture;
    private int backTexture;

    /**
     * Builds the CPU-side geometry buffers only and makes no GL calls, so it can run before a GL
     * context exists.
     */
    FlipEffect(FlipController controller) {

        mvpMatrix = new float[16];
        rotationMatrix = new float[16];
        pointerId = 0;
        waitingForNotify = false;
        lockObject = new Object();
        currentY = 0;
        currentX = 0;

        frontTexture = 0;
        backTexture = 0;

        positionBuffer = ByteBuffer.allocateDirect(positionVertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the buffer position at the end, which is why draw rewinds each buffer before
        // passing it to GL.
        positionBuffer.put(positionVertices);

        texCoordBuffer = ByteBuffer.allocateDirect(texCoordVertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(texCoordVertices);

        // Sized for four 3-float normals: 8 * 6 = 48 bytes, which is 12 floats.
        normalBuffer = ByteBuffer.allocateDirect(positionVertices.length *6)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // For this quad computeNormal gives (0, 0, 4); since the quad is flat, each of the four
        // vertices gets the same normal, and the fragment shader normalizes its length away.
        float[] normal = computeNormal(positionVertices).clone();
        for (int i = 0; i < 4; i++) {
            normalBuffer.put(normal);
        }

        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indices);

        this.controller = controller;
    }

    // normal of the plane through the first three vertices
    private float[] computeNormal(float[] vertices) {
        // Crosses the edge vectors v0 - v1 and v1 - v2 of x,y pairs; with z forced to 0, only the
        // z component can be nonzero. For (-1,1), (-1,-1), (1,-1): A = (0, 2) and B = (-2, 0), so
        // z = 0*0 - 2*(-2) = 4.
        float[] A = new float[3];
        float[] B = new float[3];
        float[] normal = new float[3];

        A[0] = vertices[0] - vertices[2];
        A[1] = vertices[1] - vertices[3];
        A[2] = 0.0f;

        B[0] = vertices[2] - vertices[4];
        B[1] = vertices[3] - vertices[5];
        B[2] = 0.0f;

        normal[0] = A[1] * B[2] - A[2] * B[1];
        normal[1] = A[2] * B[0] - A[0] * B[2];
        normal[2] = A[0] * B[1] - A[1] * B[0];

        return normal;
    }

    /**
     * Must be called before initGl, which allocates the texture at this size, and before drags,
     * since the drag ratio divides currentX by the width.
     */
    void setSurfaceSize(int width, int height) {
        Log.i(TAG, "[c] SetSurfaceViewSize() " + width + ", " + height);
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * Returns false when the program fails to build, leaving the locations and texture unset. On
     * success it also allocates an empty RGBA texture of the surface size for uploadBitmap to
     * refill.
     */
    boolean initGl(GL10 gl10){
        shaderProgram = ShaderUtils.createProgram(vertexShaderSource, fragmentShaderSource);
        if (shaderProgram == 0) {
            Log.e(TAG, "GenInitShader occur error!!!");
            return false;
        }

        texCoordLocation = GLES20.glGetAttribLocation(shaderProgram, "a_TexCoord");
        positionLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
        isBgLocation = GLES20.glGetUniformLocation(shaderProgram, "u_IsBG");
        frontRectLocation = GLES20.glGetUniformLocation(shaderProgram, "u_FrontBoundingRect");
        backRectLocation = GLES20.glGetUniformLocation(shaderProgram, "u_BackBoundingRect");
        borderColorLocation = GLES20.glGetUniformLocation(shaderProgram, "u_BorderColor");
        frontTexLocation = GLES20.glGetUniformLocation(shaderProgram, "sFrontTexture");
        backTexLocation = GLES20.glGetUniformLocation(shaderProgram, "sBackTexture");
        mvpLocation = GLES20.glGetUniformLocation(shaderProgram, "uMVP");
        rotLocation = GLES20.glGetUniformLocation(shaderProgram, "uRot");
        directionLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Direction");
        normalLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Normal");

        int[] textureArray = new int[1];
        GLES20.glGenTextures(1, textureArray, 0);
        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textureArray[0]);
        // Null data reserves storage without contents. Nearest filtering needs no mipmaps, and
        // edge clamping keeps samples from wrapping across the page border.
        GLES20.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, surfaceWidth, surfaceHeight, 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        this.bitmapTexture = textureArray[0];

        return true;
    }

    /**
     * Stops tracking and interrupts a running animation without waiting for its thread to end.
     */
    void finalizeEffect() {
        Log.i(TAG, "[c] FinalizeFlipEffect()+");
        releaseAnimation();
    }

    /**
     * Degrees to radians in float; for example, 180 gives pi.
     */
    private static float toRadians(float angle) {
        return (float) Math.PI * angle / 180.0f;
    }

    /**
     * Rebuilds mvpMatrix as projection * view * model, where model is a rotation of angle degrees
     * about the Y axis, and leaves that rotation in rotationMatrix for the normals. At angle 0 the
     * page faces the camera; at -90 it is edge-on.
     */
    private void updateMatrices(float angle) {
        float[] view = new float[16];
        float[] model = new float[16];
        float[] temp = new float[16];
        float[] proj = new float[16];

        // An aspect of 1 is used whatever the surface size. With eyeZ = 1 / tan(10°), about 5.67,
        // the -1..1 quad at angle 0 spans the whole viewport in both directions.
        float fov = 20.0f;
        float aspect = 1.0f;
        float znear = 0.1f;
        float zfar = 1000.0f;

        // camera position
        float eyeX = 0.0f;
        float eyeY = 0.0f;
        // distance at which the unit quad fills the field of view
        float eyeZ = 1.0f / (float) (Math.tan(toRadians(fov / 2)));

        float centerX = 0.0f;
        float centerY = 0.0f;
        float centerZ = 0.0f;

        float upX = 0.0f;
        float upY = 1.0f;
        float upZ = 0.0f;

        Matrix.perspectiveM(proj, 0, fov, aspect, znear, zfar);
        Matrix.setLookAtM(view, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);

        Matrix.setIdentityM(model, 0);

        // setRotateM overwrites the field, and multiplying it by the identity model leaves model
        // equal to that rotation.
        Matrix.setRotateM(rotationMatrix, 0, angle, 0, 1.0f, 0.0f);
        Matrix.multiplyMM(model, 0, rotationMatrix, 0, model, 0);

        // Multiplying proj * view first and then by model means a vertex is rotated, then viewed,
        // then projected.
        Matrix.multiplyMM(temp, 0, proj, 0, view, 0);
        Matrix.multiplyMM(mvpMatrix, 0, temp, 0, model, 0);

    }

    /**
     * Renders one frame in two passes over the same quad into the default framebuffer. The first
     * is a flat background drawn with identity matrices. The second is the turning page, blended
     * so its alpha-0 texels let the background show through.
     */
    void draw(){
        Log.d(TAG, "DrawFlipEffect()");

        GLES20.glUseProgram(shaderProgram);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        FxUtils.checkGlError("flipeffect a");

        // Rects go from -1..1 to 0..1 in (left, bottom, right, top) order to match the shader's x,
        // y, z, w tests; for example, frontLeft -1 and frontRight 0 become 0 and 0.5. A flip from
        // the left edge swaps which rect applies to which side.
        if (rightSide) {
            GLES20.glUniform4f(frontRectLocation, (frontLeft + 1) / 2, (frontBottom + 1) / 2,
                    (frontRight + 1) / 2, (frontTop + 1) / 2);
            GLES20.glUniform4f(backRectLocation, (backLeft + 1) / 2, (backBottom + 1) / 2,
                    (backRight + 1) / 2, (backTop + 1) / 2);
        } else {
            GLES20.glUniform4f(backRectLocation, (frontLeft + 1) / 2, (frontBottom + 1) / 2,
                    (frontRight + 1) / 2, (frontTop + 1) / 2);
            GLES20.glUniform4f(frontRectLocation, (backLeft + 1) / 2, (backBottom + 1) / 2,
                    (backRight + 1) / 2, (backTop + 1) / 2);
        }

        // Border colour given as 0 to 255 components scaled to 0..1, fully opaque.
        GLES20.glUniform4f(borderColorLocation, 66/255f, 71/255f, 74/255f, 1.0f);

        // Targets the on-screen framebuffer even if an offscreen one was bound earlier in the
        // frame.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, frontTexture);
        GLES20.glUniform1i(frontTexLocation, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, backTexture);
        GLES20.glUniform1i(backTexLocation, 1);

        // Rewound so GL reads from the first vertex; the constructor's put left each position at
        // the end.
        positionBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GL10.GL_FLOAT, false, 0, positionBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(
                texCoordLocation, 2, GL10.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        normalBuffer.position(0);
        GLES20.glVertexAttribPointer(
                normalLocation, 3, GL10.GL_FLOAT, false, 0, normalBuffer);
        GLES20.glEnableVertexAttribArray(normalLocation);

        // Signed drag ratio: on the right half it is currentX / width, in 0.5..1; on the left half
        // one is subtracted, giving -1..-0.5, so the sign tells the shader which half the finger
        // is in. With width 1000, x 800 gives 0.8 and x 300 gives -0.7.
        float mRatio = (float) currentX / (float) surfaceWidth;
        if (mRatio < halfFactor) {
            mRatio = mRatio - 1;
        }
        GLES20.glUniform1f(directionLocation, mRatio);

        GLES20.glDisable(GL10.GL_DEPTH_TEST);
        GLES20.glEnable(GL10.GL_BLEND);
        GLES20.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // Background pass: the page images are drawn flat over the whole viewport.
        GLES20.glUniform1i(isBgLocation, 1);

        // Identity matrices place the -1..1 quad straight over the viewport.
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(rotationMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(rotLocation, 1, false, rotationMatrix, 0);

        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        FxUtils.checkGlError("flipeffect1");

        GLES20.glUniform1i(isBgLocation, 0);
        // Page angle in degrees: ratio 1 (finger at the right edge) gives 0, 0.5 gives -90, -0.5
        // just left of centre gives -270, and -1 gives -360. The page is thus flat at both edges
        // and edge-on at mid-screen.
        float direction = mRatio * 180 + -180;

        // Overwrites the identity matrices of the background pass with the rotated ones.
        updateMatrices(direction);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(rotLocation, 1, false, rotationMatrix, 0);

        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        FxUtils.checkGlError("flipeffect2");

        // Units, attribute arrays and blending are reset so later GL work starts from a neutral
        // state.
        GLES20.glActiveTexture(GL10.GL_TEXTURE0);
        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        GLES20.glActiveTexture(GL10.GL_TEXTURE1);
        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glDisableVertexAttribArray(normalLocation);

        GLES20.glDisable(GL10.GL_BLEND);

    }

    /**
     * Replaces the whole content of bitmapTexture from buff, passing bufferOffset as the width and
     * bufferLength as the height. A null buff leaves the texture as it was. glTexImage2D
     * reallocates storage, so the size may differ from the one set in initGl.
     */
    private void uploadBitmap(BufferSlice buff) {
        Log.d(TAG, "SetBitmapToTexture()");
        if (buff != null) {

            // GL reads from the buffer's current position, so it is rewound first.
            buff.buffer.position(0);
            Log.d(TAG, "[c] .array() SetBitmapToTexture() w:" + buff.bufferOffset + ", h:" + buff.bufferLength + ", buff.buffer.array().length:" + buff.buffer.array().length + ", buff.buffer.arrayOffset():" + buff.buffer.arrayOffset() + ", buff.buffer.capcity():" + buff.buffer.capacity());
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, buff.bufferOffset,
                    buff.bufferLength, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buff.buffer);
            FxUtils.checkGlError("SetBitmapToTexture");
        }

    }

    /**
     * Uploads buff into the shared bitmap texture and shows it as the front, with bckTexture as
     * the back. A later setFrontPage or setBackPage overwrites this image, since both fill the
     * same texture.
     */
    void setFrontPage(BufferSlice buff, int bckTexture) {
        uploadBitmap(buff);
        frontTexture = bitmapTexture;
        backTexture = bckTexture;
    }

    /**
     * Mirror of setFrontPage: the uploaded bitmap becomes the back and the given id the front.
     */
    void setBackPage(int frontTexture, BufferSlice buff) {
        uploadBitmap(buff);
        this.frontTexture = frontTexture;
        backTexture = bitmapTexture;
    }

    /**
     * Points both sides at existing textures without uploading anything.
     */
    void setTextureIds(int frontTexture, int backTexture) {
        this.frontTexture = frontTexture;
        this.backTexture = backTexture;
    }

    /**
     * Starts a flip without touch. currentX is put at the chosen edge, where the ratio gives an
     * angle of 0 or -360 so the page starts flat, and isAutoAnimating blocks drags. No thread is
     * started here.
     */
    void startFlip(boolean isRightTouchDirection) {
        isActive = true;
        rightSide = isRightTouchDirection;
        currentX = isRightTouchDirection ? surfaceWidth : 0;
        isAutoAnimating = true;
    }

    /**
     * Feeds one touch event into the drag state and returns whether the caller should redraw. It
     * returns false for ignored events and while an automatic animation runs, and it handles
     * finger input only, and only when LogFlags.fingerDrawing is off.
     */
    boolean onTouchEvent(MotionEvent event) {

        int pid;
        int index = 0;
        boolean needRedraw = true;

        // Drags are ignored during an automatic animation, but lifting or cancelling the touch
        // wakes any thread waiting on lockObject, clearing waitingForNotify so the wake-up is sent
        // once.
        if (isAutoAnimating) {
            Log.e(TAG, "[c] OnTouchEvent() mIsAutoAnimationWorking return; " + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                synchronized (lockObject) {
                    if (waitingForNotify) {
                        waitingForNotify = false;
                        try {
                            lockObject.notifyAll();
                        } catch (Exception ignored) {
                            Log.e(TAG, "[c] OnTouchEvent not mLockObject.notifyAll()");
                        }
                    }
                }
            }
            needRedraw = false;
        } else if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER && !LogFlags.fingerDrawing) {

            int action = event.getAction();
            Log.i(TAG, "[c] OnTouchEvent() action:" + event.getAction());

            // Once a drag is under way every action is handled; otherwise only a fresh ACTION_DOWN
            // may start one.
            if (isActive || action == MotionEvent.ACTION_DOWN) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        float x1;
                        // Raw x is in screen coordinates to match FxUtils.getScreenWidth, while
                        // the positions stored below come from view-relative getX.
                        x1 = event.getRawX();

                        // a flip only starts from the left or right screen edge
                        if( (x1 <= edgeMargin || x1 >= (FxUtils.getScreenWidth()-edgeMargin))
                                && controller.isActive()) {
                            // x at or below the left margin means a flip from the left; anything
                            // else that passed the edge test came from the right edge.
                            if(x1 <= edgeMargin)
                                rightSide = false;
                            else rightSide = true;

                            Log.i(TAG, "[c] ACTION_DOWN pid:" + event.getPointerId(0) + ", mX:"+currentX);
                            if(currentX != 0 && currentX != surfaceWidth)
                                Log.e(TAG, "[c] ACTION_DOWN mX wrong: " + currentX);
                            // Remember the first pointer so later moves and ups follow the same
                            // finger.
                            pointerId = event.getPointerId(0);
                            currentX = event.getX(0);
                            startX = currentX;
                            currentY = event.getY(0);
                            startY = currentY;

                            // A tracker left over from an earlier drag is reused rather than
                            // obtaining another.
                            if (velocityTracker == null) {
                                velocityTracker = VelocityTracker.obtain();
                            }

                            isActive = true;
                            // The controller learns which side the flip starts from before any
                            // move arrives.
                            controller.setActive(rightSide);

                            waitingForNotify = true;

                        }
                        else
                            needRedraw = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Find the tracked pointer's index in this event; if it is absent, the
                        // loop ends at the count and the first pointer is used instead.
                        for (index = 0; index < event.getPointerCount(); index++) {
                            pid = event.getPointerId(index);
                            if (pointerId == pid) {
                                break;
                            }

                        }
                        if (index >= event.getPointerCount()) {
                            index = 0;
                        }
                        currentX = event.getX(index);
                        currentY = event.getY(index);
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }

                        // Called on every move, not just the first one.
                        controller.onStart();

                        break;
                    // Up and cancel clear waitingForNotify, then fall through to the same release
                    // handling as a pointer going up.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        waitingForNotify = false;
                    // getAction() keeps the pointer-index bits, so these constants match pointer
                    // ups at indices 0, 1 and 2.
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_POINTER_2_UP:
                    case MotionEvent.ACTION_POINTER_3_UP:
                        index = 0;
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            pid = event.getPointerId(i);
                            if (pointerId == pid) {
                                index = i;
                                break;
                            }
                        }

                        // A finger other than the tracked one lifting ends nothing, and the drag
                        // goes on.
                        if (event.getActionIndex() != index) {
                            Log.e(TAG, "[c] UP:event.getActionIndex() return:" + index);
                            break;
                        }
                        // Without a tracker no swipe can be judged, so the drag ends at once with
                        // currentX at the left edge and onFlip sent to the controller.
                        if (velocityTracker == null) {
                            Log.e(TAG, "[c] ACTION_UP return error! - force complete");
                            waitingForNotify = false;
                            currentX = 0;
                            isActive = false;
                            controller.onFlip(false, false, true);
                            break;
                        }
                        velocityTracker.addMovement(event);
                        // A unit of 1 ms gives velocity in pixels per millisecond, so the 0.5
                        // limit below means 500 pixels per second.
                        velocityTracker.computeCurrentVelocity(1);
                        Log.e(TAG, "[c] mIsRightTouchDirection:" + rightSide + ", mStartX - x:" + (startX - event.getX(index)) + ", Velocity:" + velocityTracker.getXVelocity());

                        // Set before the thread starts so touches arriving in between are ignored.
                        isAutoAnimating = true;
                        // The page changes if the finger ended past mid-width on the far side, or
                        // if it travelled more than swipeThreshold toward that side while still
                        // moving that way faster than 0.5 px/ms. With width 1000 and a right-edge
                        // drag from 980, a last x of 400 changes the page; a release at 700 needs
                        // a velocity below -0.5, or the page falls back. The half test uses
                        // currentX from the last move, while the swipe test uses this event's x.
                        if ((rightSide && currentX < surfaceWidth / 2) ||
                                (!rightSide && currentX > surfaceWidth / 2) ||
                                (rightSide && startX - event.getX(index) > swipeThreshold && velocityTracker.getXVelocity() < -0.5f) ||
                                (!rightSide && event.getX(index) - startX > swipeThreshold && velocityTracker.getXVelocity() > 0.5f)) {
                            startAutoAnimation(true, false);
                        } else {
                            startAutoAnimation(false, false);
                        }

                        // Recycled here so the next drag obtains a fresh tracker.
                        if (velocityTracker != null) {
                            velocityTracker.recycle();
                            velocityTracker = null;
                        }

                        break;
                    // Extra fingers going down change nothing, though a redraw is still reported.
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_2_DOWN:
                    case MotionEvent.ACTION_POINTER_3_DOWN:
                        break;
                    default:
                        Log.i(TAG, "onTouch() - ACTION = " + action);
                }

            }
            else
                needRedraw = false;
        }
        else
            needRedraw = false;

        return needRedraw;
    }

    /**
     * Synchronized so two callers cannot start threads at once. A live animation is interrupted
     * and joined first, which blocks the caller until that thread ends. If the join itself is
     * interrupted, the new thread starts anyway.
     */
    synchronized void startAutoAnimation(boolean isPageChange, boolean isAddPage) {
        Log.e(TAG, "[c] doFlipAutoAnimation()+ isPageChange:" + isPageChange + ", isAddPage:" + isAddPage);
        if (animThread != null) {
            if (animThread.isAlive()) {
                animThread.interrupt();
                try {
                    animThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        animThread = new Thread(new FlipAnimationTask(this, isPageChange, isAddPage));
        animThread.start();
    }

    /**
     * Returns true only if a live animation thread was interrupted; unlike startAutoAnimation, it
     * does not wait for that thread to finish.
     */
    private boolean releaseAnimation() {
        boolean ret = false;
        Log.i(TAG, "[c] ReleaseFlipAnimation()+");
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        if (animThread != null) {
            if (animThread.isAlive()) {
                animThread.interrupt();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Stores the front and back content bounds in -1..1 device coordinates; they take effect on
     * the next draw, which maps them to texture space.
     */
    void setBoundingRects(float nfrontLeft, float nfrontTop, float nfrontRight, float nfrontBottom,
                          float nbackLeft, float nbackTop, float nbackRight, float nbackBottom) {

        frontLeft = nfrontLeft;
        frontTop = nfrontTop;
        frontRight = nfrontRight;
        frontBottom = nfrontBottom;

        Log.i(TAG, "front : left = " + frontLeft + ", top = " + frontTop + ", right = " + frontRight + ", bottom = " + frontBottom);

        backLeft = nbackLeft;
        backTop = nbackTop;
        backRight = nbackRight;
        backBottom = nbackBottom;

        Log.i(TAG, "back : left = " + backLeft + ", top = " + backTop + ", right = " + backRight + ", bottom = " + backBottom);
    }

    /**
     * Margin in raw screen pixels used by the ACTION_DOWN edge test.
     */
    public void setEdgeMargin(int edgeMargin) {
        this.edgeMargin = edgeMargin;
    }

    /**
     * True when the latest flip started at the right edge, whether from a touch or from startFlip.
     */
    public boolean isRightSide() {
        return rightSide;
    }

}
