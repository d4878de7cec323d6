/*
 * Turns touch samples into OpenGL ES 2.0 stroke geometry and draws it. beginStroke seeds six-slot
 * sample histories and a four-point window. onTouchMove thins the batched samples by distance and
 * builds geometry once enough have been accepted. onTouchUp adds the end piece or, if nothing was
 * produced, replays the recorded events. generateBrushOperation routes brush indexes 0, 1, 2 and 4
 * to Loop-Blinn curve strips and 6 and 7 to spaced stamps, and pieces built while the touch is
 * classified start or slow wait in pendingBatches. After initShaders, the draw methods draw only
 * buffers added since their last call, and drawStrokeTail draws a predicted tail during a stroke.
 */
package com.torlelix.fxpen.render;

import android.content.Context;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import com.torlelix.fxpen.FxUtils;
import com.torlelix.fxpen.PenStyle;
import com.torlelix.fxpen.ShaderUtils;
import com.torlelix.fxpen.Stroke;
import com.torlelix.fxpen.VertexBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class StrokeRenderer {

    private final String logTag = "StrokeRenderer";

    // Shader programs
    private int loopBlinnBrushProgram;
    /**
     * Program handles stay 0 until initShaders links them. initShaders links the brush, eraser,
     * air-brush and pencil programs in that order and stops at the first that fails, so the
     * handles after a failure stay 0.
     */
    private int loopBlinnEraserProgram;
    private int gradientPencilProgram;
    private int airBrushProgram;

    // Attribute / uniform locations
    private int loopBlinnBrushPosLoc;
    /**
     * Locations for the brush program, read right after it links in initShaders. a_Position
     * carries four floats per vertex (x, y, alpha factor, type tag), and u_Scale receives the
     * caller's matrix.
     */
    private int loopBlinnBrushScaleLoc;
    private int loopBlinnBrushColorLoc;

    private int eraserPosLoc;
    private int eraserScaleLoc;
    /**
     * Sampler uniform that drawLoopBlinnEraser points at texture unit 0, where it binds the
     * background texture it is given.
     */
    private int eraserTextureLoc;
    private int eraserColorLoc;

    private int gradientPencilPosLoc;
    private int gradientPencilScaleLoc;
    private int gradientPencilColorLoc;

    private int airBrushPosLoc;
    private int airBrushScaleLoc;
    private int airBrushColorLoc;

    // Stroke state
    public Object lastStrokeList = null;
    /**
     * drawnCount counts how many VertexBuffers of lastStrokeList were already drawn. Each draw
     * method compares its list with lastStrokeList by identity and restarts at 0 for a different
     * list. It then draws only the entries from drawnCount on and sets drawnCount to the list
     * size, so calling again with the same growing list draws just the new buffers. All four draw
     * methods share the pair, so alternating between two lists makes each call redraw its whole
     * list.
     */
    public int drawnCount = 0;
    /**
     * Running vertex total across draw calls. Once it passes 800000 it is reset to 0, and glFinish
     * runs first only when flushOnOverflow is set.
     */
    public int pendingVertices = 0;
    /**
     * Vertices submitted by chunked air-brush and pencil draws. Above flushThreshold (3000) those
     * methods call glFinish and reset it, whatever flushOnOverflow says.
     */
    public int pendingSegments = 0;
    /**
     * When false, passing the 800000-vertex mark only resets pendingVertices and does not block on
     * glFinish.
     */
    public boolean flushOnOverflow = false;

    /**
     * Set by beginStroke and cleared by onTouchUp. drawStrokeTail draws nothing while it is false,
     * so the predicted tail appears only during a stroke.
     */
    private boolean initialized = false;

    // Draw state
    private int sampleCount = 0;
    private final int historyLimit = 100;
    /**
     * Six-slot sliding histories written by appendSegment: index 5 holds the newest sample, and
     * each call shifts every slot down one and drops index 0. beginStroke fills all six with the
     * start point and zero motion. sampleCount, raised once per appendSegment, tells callers how
     * many real samples have arrived: drawStrokeTail waits for more than 7, and geometry for more
     * than 2 or 3.
     */
    private float[] segmentLengths = new float[6];
    /**
     * Sample positions in view pixels, as read from the MotionEvent.
     */
    private float[][] positions = new float[6][2];
    /**
     * Per-sample velocity in pixels per millisecond. The first step of a stroke uses a 0.001 ms
     * interval from the down point, and onTouchUp stores zero.
     */
    private float[][] velocities = new float[6][2];
    /**
     * appendSegment does not shift this array. smoothWidthSample pushes damping factors into it
     * and smoothPressureSample pushes opacities, one per stamp, and each averages its newest two
     * or three slots.
     */
    private float[] thicknessHistory = new float[6];
    /**
     * Speed in physical units per millisecond: each velocity component is scaled by the per-pixel
     * length of its own axis.
     */
    private float[] speedHistory = new float[6];
    /**
     * Change of velocity between the two newest samples divided by their interval.
     */
    private float[][] accelerations = new float[6][2];
    /**
     * Signed turn angle between the two newest velocities divided by the interval.
     * extrapolateControlPoints averages it to bend the predicted tail.
     */
    private float[] curvatures = new float[6];
    /**
     * Holds thickness values from computeThickness, not raw pressure. Both geometry builders read
     * it at indexes 2 to 5.
     */
    private float[] pressures = new float[6];
    /**
     * Per-sample opacity from computeOpacity. It is interpolated into stamp alpha or used as
     * Loop-Blinn vertex alpha.
     */
    private float[] opacities = new float[6];
    /**
     * Left and right edge points of window points 1 and 2, saved by the last non-preview
     * buildLoopBlinnGeometry call so the next segment can start from them. A value below -5 in
     * slot 0 means no previous segment; beginStroke sets -10.
     */
    private float[] prevEndpoints = new float[8];
    public boolean drawingActive = false;
    /**
     * Set to true whenever onTouchMove builds geometry; nothing shown here clears it.
     */
    public boolean moveSeen = true;
    public boolean endOfStroke = false;
    /**
     * Position of the last historical sample examined, accepted or not; onTouchMove adds the
     * distance from it to pendingLength.
     */
    public float lastX = 0.0f;
    public float lastY = 0.0f;
    public boolean hasChanged;
    /**
     * Down position from beginStroke. The first accepted move measures its distance and velocity
     * from here.
     */
    private float startX = 0.0f;
    private float startY = 0.0f;
    private float startPressure = 0.0f;
    /**
     * Last accepted sample. It is the base for the next velocity, for the spacing threshold test
     * and for onTouchUp's final step.
     */
    private float lastSampleX = 0.0f;
    private float lastSampleY = 0.0f;
    /**
     * Event time in milliseconds of the last accepted sample. The first accepted sample of a
     * stroke does not read it and then sets it.
     */
    private long lastSampleTime;

    // Density-related values
    private float mmPerPixelX = 0.0f;
    /**
     * Physical length of one pixel on each axis and along the diagonal, derived from the display
     * dpi in the constructor. onTouchMove multiplies pixel distances by the diagonal value before
     * comparing them with its thresholds.
     */
    private float mmPerPixelY = 0.0f;
    private float mmPerPixelDiagonal = 0.0f;
    /**
     * 1 minus the ratio of currentDensity to referenceDensity, with the ratio capped at 1, so the
     * factor lies between 0 and 1.
     */
    private float densityFactor = 1.0f;

    // View size and scaling
    private float viewWidthMm = 0.0f;
    /**
     * View size in the same physical units; ndcScaleX and ndcScaleY are derived from it.
     */
    private float viewHeightMm = 0.0f;
    /**
     * NDC span per physical unit. The full view width maps to 2, so a length L in physical units
     * covers L * ndcScaleX in NDC.
     */
    private float ndcScaleX = 0.0f;
    private float ndcScaleY = 0.0f;
    /**
     * sqrt(8), the diagonal of the 2 by 2 NDC square, divided by the view diagonal in physical
     * units.
     */
    private float diagonalNormalizer = 0.0f;

    // Carry-over between batches
    private float[] carryOver = new float[4];
    /**
     * carryOver (previous curve point x and y, alpha, spacing) and spacingAccumulator persist
     * between buildStrokeGeometry calls, so stamps stay evenly spaced across segment boundaries. A
     * value of -100 in carryOver[0] means there is no previous stamp.
     */
    private float spacingAccumulator = 0.0f;

    // Touch tracking
    private float downX = -100.0f;
    /**
     * Inputs to updateTouchState: the down point, the last move point and its time, all reset by
     * resetTouchTracking. The value -100 marks them as unset before the first stroke.
     */
    private float downY = -100.0f;
    private float lastMoveX = -100.0f;
    private float lastMoveY = -100.0f;
    private long lastTouchTime = 0;
    /**
     * Touch states: start can move to slow or fast, slow can move to fast, and fast is kept until
     * resetTouchTracking.
     */
    private final int stateStart = 0;
    private final int stateSlow = 1;
    private final int stateFast = 2;
    /**
     * Starts at 1 for each stroke. While in the start state, updateTouchState adds 0.5 minus
     * speed/10 on each event.
     */
    private float stability = 0.0f;
    /**
     * Sum of pixel distances between consecutive move events, counted while the state is start or
     * slow.
     */
    private float travelledDistance = 0.0f;
    private int touchState = stateStart;

    // Base calculation constants
    private final float baseReferenceDensity = 51604.1F;
    /**
     * Defaults that the constructor copies into baseAngle, the angle clamp factors, baseWidth and
     * the width ratios.
     */
    private final float defaultBaseAngle = 0.49087387f;
    private final float upperClampFactor = 0.9f;
    private final float lowerClampFactor = 0.1f;
    private final float initialBaseWidth = 4.0f;
    /**
     * With baseWidth 4 these give maxWidth 0.92 * 4 = 3.68 and minWidth 0.05 * 4 = 0.2.
     * pressureToWidth clamps its input to the same two ratios.
     */
    private final float maxWidthRatio = 0.92f;
    private final float minWidthRatio = 0.05f;

    private final float maxSpeed = 1000.0f;
    private final float unitScale = 1.0F;
    private final float minPressure = 0.05f;
    /**
     * Vertices per glDrawArrays call in chunked draws.
     */
    private final int drawChunkSize = 600;
    /**
     * Chunked-draw vertex count after which glFinish is called.
     */
    private final int flushThreshold = 3000;

    /**
     * Geometry built while the touch is still classified start or slow. It is held back and handed
     * out, ahead of newer geometry, once the state turns fast or the stroke ends. beginStroke
     * clears it.
     */
    ArrayList<VertexBuffer> pendingBatches = new ArrayList<VertexBuffer>();
    /**
     * Move events, added once per historical sample. onTouchUp replays them only when the stroke
     * produced no geometry.
     */
    ArrayList<MotionEvent> pendingEvents = new ArrayList<MotionEvent>();

    /**
     * Reset by beginStroke and set whenever onTouchMove or onTouchUp returns geometry, so at
     * onTouchUp it tells whether the stroke produced any output at all.
     */
    private boolean hasOutputThisEvent = false;

    // Parity for stroke rendering
    private boolean strokeParity = false;

    /**
     * When true, air-brush and pencil buffers are drawn in drawChunkSize pieces with periodic
     * glFinish calls; when false, each buffer is drawn with a single glDrawArrays.
     */
    private boolean chunkedDraw = true;

    // Shader sources
    private final String brushVertexShader =
            "varying vec2 v_TexCoord;                                           \n" +
                    "attribute vec4 a_Position;                                     \n" +
                    "varying vec4 v_PosDirPressure;                                 \n" +
                    "varying vec4 v_Color;                                          \n" +
                    "uniform vec4 u_Color;                                          \n" +
                    "uniform mat4 u_Scale;                                          \n" +
                    "void main() {                                                  \n" +
                    "    gl_Position = u_Scale * vec4(a_Position.xy, 0.0, 1.0);     \n" +
                    "                                                               \n" +
                    "    v_PosDirPressure = vec4(a_Position.xy, 1.0, 1.0);          \n" +
                    "    if(a_Position.w < 0.0)                                     \n" +
                    "       v_PosDirPressure.z *= -1.0;                             \n" +
                    "                                                               \n" +
                    "    v_Color = u_Color;                                         \n" +
                    "    v_Color.a *= a_Position.z;                                 \n" +
                    "                                                               \n" +
                    "    float texCoordID = abs(a_Position.w);                      \n" +
                    "    v_TexCoord = vec2(0.5, 0.5);                               \n" +
                    "    if(texCoordID == 2.0)                                      \n" +
                    "    {                                                          \n" +
                    "       v_TexCoord *= 0.0; //vec2(0.0, 0.0);                    \n" +
                    "    }                                                          \n" +
                    "    else if(texCoordID == 3.0)                                 \n" +
                    "    {                                                          \n" +
                    "       v_TexCoord *= 2.0; //vec2(1.0, 1.0);                    \n" +
                    "    }                                                          \n" +
                    "    else if(texCoordID == 4.0)                                 \n" +
                    "    {                                                          \n" +
                    "       v_TexCoord.y *= 0.0; ////vec2(0.5, 0.0)                 \n" +
                    "    }                                                          \n" +
                    "}                                                              \n";

    /**
     * Loop-Blinn brush shaders, together with brushVertexShader above. Each vertex holds x, y, an
     * alpha factor that scales u_Color.a, and a type tag in w. A |w| of 2, 3 or 4 gives texture
     * coordinates (0,0), (1,1) or (0.5,0) for a curve triangle, any other tag gives (0.5,0.5), and
     * a negative w flips the sign carried in z. The fragment stage zeroes alpha where sign*(u*u -
     * v) >= 0, keeping one side of the quadratic curve. At (0.5,0.5) the value is -0.25, so tag-5
     * triangles with positive w fill solid. Fragments whose untransformed x or y lies outside [-1,
     * 1] are zeroed too.
     */
    private final String brushFragmentShader =
            "precision highp float;                                                                               \n" +
                    "varying vec2 v_TexCoord;                                                                             \n" +
                    "varying vec4 v_PosDirPressure;                                                                       \n" +
                    "varying vec4 v_Color;                                                                                \n" +
                    "void main()                                                                                          \n" +
                    "{                                                                                                    \n" +
                    "    gl_FragColor = v_Color;                                                                    \n" +
                    "    if(v_PosDirPressure.z*(v_TexCoord.x*v_TexCoord.x - v_TexCoord.y) >= 0.0                          \n" +
                    "      || v_PosDirPressure.x*v_PosDirPressure.x > 1.0 || v_PosDirPressure.y*v_PosDirPressure.y > 1.0) \n" +
                    "    {                                                                                                \n" +
                    "        gl_FragColor.a *= 0.0;                                                                       \n" +
                    "    }                                                                                                \n" +
                    "}                                                                                                    \n";

    /**
     * Uses the same vertex layout and tags as the brush shader. It passes the sign of w as v_dir
     * and the tag class as v_curveType (0 for tags 2 to 4, 1 otherwise). It also passes (x+1)/2
     * and (y+1)/2 of the untransformed position as the background texture coordinate.
     */
    private final String eraserVertexShader =
            "attribute vec4 a_Position;                                     \n" +
                    "varying vec2 v_texCoord;                                       \n" +
                    "varying float v_dir;                                           \n" +
                    "varying float v_touchPressure;                                 \n" +
                    "varying vec2 v_tempCoord;                                      \n" +
                    "varying vec2 v_pos;                                            \n" +
                    "varying float v_curveType;                                     \n" +
                    "uniform mat4 u_Scale;                                          \n" +
                    "void main() {                                                  \n" +
                    "    vec4 pos = vec4(a_Position.xy, 0.0, 1.0);                  \n" +
                    "    gl_Position = u_Scale * pos;                               \n" +
                    "    v_touchPressure = a_Position.z;                            \n" +
                    "    v_dir = a_Position.w;                                      \n" +
                    "    v_tempCoord = (a_Position.xy+1.0)/2.0;                     \n" +
                    "    if(a_Position.w < 0.0)                                     \n" +
                    "       v_dir = -1.0;                                           \n" +
                    "    else                                                       \n" +
                    "       v_dir = 1.0;                                            \n" +
                    "    float texCoordID = abs(a_Position.w);                      \n" +
                    "    if(texCoordID == 2.0)                                      \n" +
                    "    {                                                          \n" +
                    "       v_texCoord.xy = vec2(0.0, 0.0);                         \n" +
                    "       v_curveType = 0.0;                                      \n" +
                    "    }                                                          \n" +
                    "    else if(texCoordID == 3.0)                                 \n" +
                    "    {                                                          \n" +
                    "       v_texCoord.xy = vec2(1.0, 1.0);                         \n" +
                    "       v_curveType = 0.0;                                      \n" +
                    "    }                                                          \n" +
                    "    else if(texCoordID == 4.0)                                 \n" +
                    "    {                                                          \n" +
                    "       v_texCoord.xy = vec2(0.5, 0.0);                         \n" +
                    "       v_curveType = 0.0;                                      \n" +
                    "    }                                                          \n" +
                    "    else                                                       \n" +
                    "    {                                                          \n" +
                    "       v_texCoord.xy = vec2(0.5, 0.5);                         \n" +
                    "       v_curveType = 1.0;                                      \n" +
                    "    }                                                          \n" +
                    "    v_pos = pos.xy;                                            \n" +
                    "}                                                              \n";

    /**
     * Kept fragments copy the background texture's RGB at their own position, with alpha
     * u_Color.w, so the covered area shows the background. Curve triangles keep fragments where
     * v_dir*(u*u - v) is negative. Solid triangles are kept everywhere inside the [-1, 1] clip.
     */
    private final String eraserFragmentShader =
            "precision highp float;                                                             \n" +
                    "uniform sampler2D s_Texture_background;                                            \n" +
                    "varying vec2 v_texCoord;                                                           \n" +
                    "varying float v_touchPressure;                                                     \n" +
                    "varying float v_dir;                                                               \n" +
                    "varying float v_curveType;                                                         \n" +
                    "varying vec2 v_tempCoord;                                                          \n" +
                    "varying vec2 v_pos;                                                                \n" +
                    "uniform vec4 u_Color;                                                              \n" +
                    "void main()                                                                        \n" +
                    "{                                                                                  \n" +
                    "    if(v_pos.x*v_pos.x > 1.0 || v_pos.y*v_pos.y > 1.0)                             \n" +
                    "    {                                                                              \n" +
                    "        gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);                                   \n" +
                    "    }                                                                              \n" +
                    "    else                                                                           \n" +
                    "    {                                                                              \n" +
                    "        vec4 outColor;                                                             \n" +
                    "        if(v_curveType == 0.0)                                                     \n" +
                    "        {                                                                          \n" +
                    "            float sd = v_dir*(v_texCoord.x*v_texCoord.x - v_texCoord.y);           \n" +
                    "            if(sd<0.0)                                                             \n" +
                    "            {                                                                      \n" +
                    "                outColor.a = u_Color.w;                                            \n" +
                    "                outColor.rgb = texture2D(s_Texture_background, v_tempCoord).rgb;   \n" +
                    "            }                                                                      \n" +
                    "            else                                                                   \n" +
                    "            {                                                                      \n" +
                    "                outColor.a = 0.0;                                                  \n" +
                    "                outColor.rgb = vec3(0.0, 0.0, 0.0);                                \n" +
                    "            }                                                                      \n" +
                    "        }                                                                          \n" +
                    "        else                                                                       \n" +
                    "        {                                                                          \n" +
                    "           outColor.a = u_Color.w;                                                 \n" +
                    "           outColor.rgb = texture2D(s_Texture_background, v_tempCoord).rgb;        \n" +
                    "        }                                                                          \n" +
                    "        gl_FragColor = outColor;                                                   \n" +
                    "    }                                                                              \n" +
                    "}                                                                                  \n";

    /**
     * Shared by the air-brush and pencil programs. The integer part of w becomes texture u, and
     * the fractional part times 2 becomes v. The stamp corner tags 0.0, 0.5, 1.5 and 1.0 written
     * by buildStrokeGeometry therefore give (0,0), (0,1), (1,1) and (1,0). z passes through as
     * intensity, and the untransformed x and y travel in v_texPos.zw for clipping.
     */
    private final String airVertexShader =
            "attribute vec4 a_Pos1;                                         \n" +
                    "uniform mat4 u_Scale;                                          \n" +
                    "varying float v_intensity;                                     \n" +
                    "varying vec4 v_texPos;                                       \n" +
                    "void main() {                                                  \n" +
                    "    gl_Position = u_Scale * vec4(a_Pos1.xy, 0, 1.0);           \n" +
                    "    float texCoordID = a_Pos1.w;                               \n" +
                    "    float floorValue = floor(texCoordID);                        \n" +
                    "    v_texPos = vec4(floorValue, (texCoordID-floorValue)*2.0, a_Pos1.xy);  \n" +
                    "    v_intensity = a_Pos1.z;                                     \n" +
                    "}                                                              \n";

    /**
     * Fragments outside the [-1, 1] clip, or with u <= 0 or u >= 1, are transparent. Others get a
     * pseudo-random alpha from fract(sin(dot)), times a cosine falloff in u and v, times
     * intensity. At u = 0.5, xDis = 0.1 gives xTerm of about -0.976, and at v = 0.5, yDis = 0.3
     * gives yTerm of about -0.794, a product of about 0.775. At u = 0 or 1, xDis is 1 and cos(PI)
     * - cos(PI) makes the falloff 0.
     */
    private final String airFragmentShaderHigh =
            "#define PI 3.141592                                                                                             \n" +
                    "precision highp float;                                                                                             \n" +
                    "uniform vec4 u_Color;                                                                                              \n" +
                    "varying vec4 v_texPos;                                       \n" +
                    "varying float v_intensity;                                                                                         \n" +
                    "void main()                                                                                                        \n" +
                    "{                                                                                                                  \n" +
                    "    if(v_texPos.z*v_texPos.z > 1.0 || v_texPos.w*v_texPos.w > 1.0 || v_texPos.x <= 0.0 || v_texPos.x >= 1.0)       \n" +
                    "    {                                                                                                              \n" +
                    "        gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);                                                                   \n" +
                    "    }                                                                                                              \n" +
                    "    else                                                                                                           \n" +
                    "    {                                                                                                              \n" +
                    "       float alpha = fract(sin(dot(v_texPos.xy, vec2(13.6797,83.917))) * 48732.3637);                    \n" +
                    "       float xDis = min(1.0, abs(v_texPos.x - 0.5) * 1.8 + 0.1); \n" +
                    "       float yDis = min(1.0, abs(v_texPos.y - 0.5) * 1.4 + 0.3); \n" +
                    "       float xTerm = (cos(xDis*PI) - cos(PI))/(-1.999984); \n" +
                    "       float yTerm = (cos(yDis*PI) - cos(PI))/(-1.999864); \n" +
                    "       alpha *= xTerm*yTerm*v_intensity;                                                                      \n" +
                    "       gl_FragColor = vec4(u_Color.x, u_Color.y, u_Color.z, alpha*u_Color.w);                                      \n" +
                    "    }                                                                                                              \n" +
                    "}                                                                                                                  \n" +
                    "                                                                                                                   \n" +
                    "                                                                                                                   \n";

    /**
     * Medium-precision variant, chosen when high float precision is unavailable. Clip and falloff
     * are the same, but the random term comes from fract of each coordinate times 8129 times the
     * squared distance from the stamp center. That gives an alpha between 0.35 and 0.95 before the
     * falloff.
     */
    private final String airFragmentShaderMedium =
            "#define PI 3.141592                                                                                             \n" +
                    "precision mediump float;                                                                                           \n" +
                    "uniform vec4 u_Color;                                                                                              \n" +
                    "varying vec4 v_texPos;                                       \n" +
                    "varying float v_intensity;                                                                                         \n" +
                    "void main()                                                                                                        \n" +
                    "{                                                                                                                  \n" +
                    "    if(v_texPos.z*v_texPos.z > 1.0 || v_texPos.w*v_texPos.w > 1.0 || v_texPos.x <= 0.0 || v_texPos.x >= 1.0)       \n" +
                    "    {                                                                                                              \n" +
                    "        gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);                                                                   \n" +
                    "    }                                                                                                              \n" +
                    "    else                                                                                                           \n" +
                    "    {                                                                                                              \n" +
                    "       float distance = (v_texPos.x - 0.5)*(v_texPos.x - 0.5) + (v_texPos.y - 0.5)*(v_texPos.y - 0.5);     \n" +
                    "       float xSign = fract(abs(v_texPos.x) * 8129.0 * distance);                              \n" +
                    "       float ySign = fract(abs(v_texPos.y) * 8129.0 * distance);                              \n" +
                    "       float alpha = min(0.7, xSign*ySign+0.1)+0.25;                              \n" +
                    "       float xDis = min(1.0, abs(v_texPos.x - 0.5) * 1.8 + 0.1); \n" +
                    "       float yDis = min(1.0, abs(v_texPos.y - 0.5) * 1.4 + 0.3); \n" +
                    "       float xTerm = (cos(xDis*PI) - cos(PI))/(-1.999984); \n" +
                    "       float yTerm = (cos(yDis*PI) - cos(PI))/(-1.999864); \n" +
                    "       alpha *= xTerm*yTerm*v_intensity;                                                                      \n" +
                    "       gl_FragColor = vec4(u_Color.x, u_Color.y, u_Color.z, alpha*u_Color.w);                                      \n" +
                    "    }                                                                                                              \n" +
                    "}                                                                                                                  \n";

    /**
     * Pencil grain. A pseudo-random value seeded by intensity and texture position is remapped by
     * (r - (1 - intensity/1.2)) * 2, so lower intensity drives more fragments to zero or negative
     * alpha. A lighting term from a perturbed normal adds diffuse and a sharp specular to 0.8
     * times the color. Final alpha is the cosine falloff times the remapped value times intensity
     * times u_Color.w.
     */
    private final String pencilFragmentShaderHigh =
            "#define PI 3.141592                                                                                             \n" +
                    "precision highp float;                                                                                             \n" +
                    "uniform vec4 u_Color;                                                                                              \n" +
                    "varying vec4 v_texPos;                                       \n" +
                    "varying float v_intensity;                                                                                         \n" +
                    "void main()                                                                                                        \n" +
                    "{                                                                                                                  \n" +
                    "    if(v_texPos.z*v_texPos.z > 1.0 || v_texPos.w*v_texPos.w > 1.0 || v_texPos.x <= 0.0 || v_texPos.x >= 1.0)       \n" +
                    "    {                                                                                                              \n" +
                    "        gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);                                                                   \n" +
                    "    }                                                                                                              \n" +
                    "    else                                                                                                           \n" +
                    "    {                                                                                                              \n" +
                    "       float randValue = sin(v_intensity*dot(v_texPos.xy ,vec2(12.9898,78.233)));                                \n" +
                    "       float yFactor = abs(v_texPos.y - 0.5);                                \n" +
                    "       float xFactor = abs(v_texPos.x - 0.5);                                \n" +
                    "       randValue = fract(randValue * 43758.5453);                                                                  \n" +
                    "       vec3 lightColor = vec3(1.0, 1.0, 1.0);                                                                      \n" +
                    "       vec3 normalVector = normalize(vec3(0.0*xFactor*randValue, 0.1*yFactor*randValue, 3.0*randValue));                                  \n" +
                    "       randValue = (randValue - (1.0-v_intensity/1.2)) * 2.0;                                                      \n" +
                    "       vec3 eyeVector = vec3(0.0, 0.0, -1.0);                                                                      \n" +
                    "       vec3 reflectVector = reflect(normalVector, eyeVector);                                                      \n" +
                    "       vec3 lightVector = normalize(vec3(0.0, 0.8, 1.0));                                                          \n" +
                    "       float diffuse = 0.2;                                                                                        \n" +
                    "       float specular = 0.1;                                                                                       \n" +
                    "       float alpha = 0.0;                                                                                          \n" +
                    "       diffuse *= max(abs(dot(normalVector, lightVector)), 0.0);                                                   \n" +
                    "       specular *= max(pow(dot(reflectVector, eyeVector), 300.0), 0.0);                                            \n" +
                    "       float xDis = min(1.0, abs(v_texPos.x - 0.5) * 1.8 + 0.1); \n" +
                    "       float yDis = min(1.0, abs(v_texPos.y - 0.5) * 1.4 + 0.3); \n" +
                    "       float xTerm = (cos(xDis*PI) - cos(PI))/(-1.999984); \n" +
                    "       float yTerm = (cos(yDis*PI) - cos(PI))/(-1.999864); \n" +
                    "       float directionTerm = xTerm*yTerm;                                                                      \n" +
                    "       alpha = directionTerm*randValue*v_intensity;                                                     \n" +
                    "       gl_FragColor = vec4(u_Color.x, u_Color.y, u_Color.z, randValue*u_Color.w);                                      \n" +
                    "       gl_FragColor = (0.8)*gl_FragColor + diffuse + specular;                                                    \n" +
                    "       gl_FragColor.a = alpha*u_Color.w;                                                                           \n" +
                    "    }                                                                                                              \n" +
                    "}                                                                                                                  \n" +
                    "                                                                                                                   \n" +
                    "                                                                                                                   \n";

    /**
     * Medium-precision pencil. The grain value is min(0.8, xSign*ySign) + 0.4, so it lies between
     * 0.4 and 1.2, from the same position hash as the medium air brush; the lighting and alpha
     * steps match the high-precision pencil.
     */
    private final String pencilFragmentShaderMedium =
            "#define PI 3.141592                                                                                             \n" +
                    "precision mediump float;                                                                                             \n" +
                    "uniform vec4 u_Color;                                                                                              \n" +
                    "varying vec4 v_texPos;                                       \n" +
                    "varying float v_intensity;                                                                                         \n" +
                    "void main()                                                                                                        \n" +
                    "{                                                                                                                  \n" +
                    "    if(v_texPos.z*v_texPos.z > 1.0 || v_texPos.w*v_texPos.w > 1.0 || v_texPos.x <= 0.0 || v_texPos.x >= 1.0)       \n" +
                    "    {                                                                                                              \n" +
                    "        gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);                                                                   \n" +
                    "    }                                                                                                              \n" +
                    "    else                                                                                                           \n" +
                    "    {                                                                                                              \n" +
                    "       float distance = (v_texPos.x - 0.5)*(v_texPos.x - 0.5) + (v_texPos.y - 0.5)*(v_texPos.y - 0.5);     \n" +
                    "       float xSign = fract(abs(v_texPos.x) * 8129.0 * distance);                              \n" +
                    "       float ySign = fract(abs(v_texPos.y) * 8129.0 * distance);                              \n" +
                    "       float randValue = min(0.8, xSign*ySign) + 0.4;                              \n" +
                    "       float yFactor = abs(v_texPos.y - 0.5);                                \n" +
                    "       float xFactor = abs(v_texPos.x - 0.5);                                \n" +
                    "       vec3 lightColor = vec3(1.0, 1.0, 1.0);                                                                      \n" +
                    "       vec3 normalVector = normalize(vec3(0.0*xFactor*randValue, 0.1*yFactor*randValue, 3.0*randValue));                                  \n" +
                    "       randValue = (randValue - (1.0-v_intensity/1.2)) * 2.0;                                                      \n" +
                    "       vec3 eyeVector = vec3(0.0, 0.0, -1.0);                                                                      \n" +
                    "       vec3 reflectVector = reflect(normalVector, eyeVector);                                                      \n" +
                    "       vec3 lightVector = normalize(vec3(0.0, 0.8, 1.0));                                                          \n" +
                    "       float diffuse = 0.2;                                                                                        \n" +
                    "       float specular = 0.1;                                                                                       \n" +
                    "       float alpha = 0.0;                                                                                          \n" +
                    "       diffuse *= max(abs(dot(normalVector, lightVector)), 0.0);                                                   \n" +
                    "       specular *= max(pow(dot(reflectVector, eyeVector), 300.0), 0.0);                                            \n" +
                    "       float xDis = min(1.0, abs(v_texPos.x - 0.5) * 1.8 + 0.1); \n" +
                    "       float yDis = min(1.0, abs(v_texPos.y - 0.5) * 1.4 + 0.3); \n" +
                    "       float xTerm = (cos(xDis*PI) - cos(PI))/(-1.999984); \n" +
                    "       float yTerm = (cos(yDis*PI) - cos(PI))/(-1.999864); \n" +
                    "       float directionTerm = xTerm*yTerm;                                                                      \n" +
                    "       alpha = directionTerm*randValue*v_intensity;                                                     \n" +
                    "       gl_FragColor = vec4(u_Color.x, u_Color.y, u_Color.z, randValue*u_Color.w);                                      \n" +
                    "       gl_FragColor = (0.8)*gl_FragColor + diffuse + specular;                                                    \n" +
                    "       gl_FragColor.a = alpha*u_Color.w;                                                                           \n" +
                    "    }                                                                                                              \n" +
                    "}                                                                                                                  \n" +
                    "                                                                                                                   \n" +
                    "                                                                                                                   \n";

    /**
     * Physical distance covered by historical samples since the last accepted one. More than 0.5
     * forces the next sample to be accepted.
     */
    private double pendingLength = 0.0;
    /**
     * Four-point window of x, y pairs: oldest at 0/1, newest at 6/7, shifted by pushPoint. It is
     * the array passed to the constructor, not a copy, so it needs at least 8 slots and the caller
     * sees every update.
     */
    private float[] recentPoints;
    /**
     * True from beginStroke until the first accepted move. That sample is measured from the down
     * point and appends two history entries.
     */
    private boolean firstSample = false;
    /**
     * True until the first geometry is built. That build uses stroke state 0, so the start cap is
     * drawn.
     */
    private boolean firstWrite = false;
    /**
     * Set by onTouchUp. Once it is set, onTouchMove in the fast state logs and drops new geometry
     * instead of returning it.
     */
    private boolean upReceived = false;

    // Layout / density
    private float density;
    /**
     * Display density values read in the constructor. currentDensity is xdpi * ydpi divided by a
     * fixed constant and is compared with referenceDensity to form densityFactor.
     */
    private float referenceDensity;
    private float currentDensity;

    // Angle
    private float baseAngle;
    /**
     * maxAngle and minAngle are baseAngle times the 0.9 and 0.1 clamp factors. setTiltAngle and
     * computeBrushDiameter clamp their inputs to the same factors.
     */
    private float maxAngleFactor;
    private float minAngleFactor;
    private float maxAngle;
    private float minAngle;

    // Width
    private float baseWidth;
    /**
     * maxWidth 3.68 and minWidth 0.2, both from baseWidth 4; setTiltAngle turns them into circle
     * areas.
     */
    private float maxWidthFactor;
    private float minWidthFactor;
    private float maxWidth;
    private float minWidth;

    // Areas
    private float maxCircleArea;
    /**
     * Bounds of the area ratio in dampingFactor. The constructor sets 10000 and 0.0001, and
     * setTiltAngle recomputes them from the current tilt.
     */
    private float minCircleArea;

    // Circle width
    private float apexAngle;

    // Scaling factors
    private float pixelsScale;
    /**
     * thicknessScale multiplies the capped speed in speedToThickness, and maxThicknessScale (16 *
     * 1000) divides the result in dampingFactor, so a speed of 16 at the default scale gives 1.
     */
    private float thicknessScale;
    private float maxThicknessScale;
    /**
     * Clamp range 0.05 to 1 used by setThicknessScale.
     */
    private float maxPressure;
    private float minPressureClamp;

    /**
     * The same range in pixelsScale units: 50 to 1000.
     */
    private float maxPressurePx;
    private float minPressurePx;
    /**
     * Screen size from FxUtils at construction. It is also the viewport used by drawStrokeTail and
     * the aspect ratio applied to Loop-Blinn edge offsets.
     */
    private final int viewWidth;
    private final int viewHeight;
    /**
     * FxUtils scale that is applied, together with viewScale, whenever points move between
     * normalized coordinates and the stroke's space.
     */
    private final float scaleX;
    private final float scaleY;

    /**
     * Tool type of pointer 0 at beginStroke. For stylus strokes, computeThickness and
     * computeOpacity take pressure into account; for other tools they use speed.
     */
    private int toolType;
    /**
     * Style of the current stroke. Its index picks the geometry builder, the thickness and opacity
     * formulas and, in drawStrokeTail, the program.
     */
    private PenStyle brush;
    /**
     * Pan offset and zoom from beginStroke. Every control point has the offset subtracted and is
     * divided by viewScale, so geometry is built in unpanned, unzoomed coordinates.
     */
    private float offsetX = 0, offsetY = 0, viewScale;

    /**
     * Receives every accepted control point with its thickness, opacity and event time.
     */
    ControlPointListener strokeListener;

    /**
     * Enables the per-buffer outline lines in the Loop-Blinn draw methods.
     */
    public boolean outlineEnabled;
    /**
     * Updated by pushPoint: pressure takes the newest value and previousPressure the one before
     * it.
     */
    public float previousPressure;
    public float pressure;

    /**
     * Reads the screen size, FxUtils scale and dpi, derives the physical and NDC conversion
     * factors, and seeds the width, angle and scale parameters used by the thickness helpers.
     * controlPoints becomes recentPoints and must hold at least 8 floats.
     */
    public StrokeRenderer(Context context, float[] controlPoints, ControlPointListener listener) {
        this.viewWidth = FxUtils.getScreenWidth();
        this.viewHeight = FxUtils.getScreenHeight();

        this.scaleX = FxUtils.getScaleX();
        this.scaleY = FxUtils.getScaleY();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Pixel length on each axis: 1/dpi, then divided by 0.3937. Every distance threshold in
        // onTouchMove and onTouchUp is in these units.
        this.mmPerPixelX = 1.0f / displayMetrics.xdpi / 0.3937f;
        this.mmPerPixelY = 1.0f / displayMetrics.ydpi / 0.3937f;
        this.mmPerPixelDiagonal = (float) Math.sqrt(mmPerPixelX * mmPerPixelX + mmPerPixelY * mmPerPixelY);

        // Example: 1080 pixels at 0.06 units per pixel give 64.8 units, so ndcScaleX = 2 / 64.8 ≈
        // 0.0309.
        this.viewWidthMm = (float) viewWidth * mmPerPixelX;
        this.viewHeightMm = (float) viewHeight * mmPerPixelY;
        this.ndcScaleX = 2.0f / viewWidthMm;
        this.ndcScaleY = 2.0f / viewHeightMm;
        // Ratio of the NDC diagonal to the physical view diagonal.
        this.diagonalNormalizer = (float) Math.sqrt(8.0) /
                (float) Math.sqrt(viewWidthMm * viewWidthMm + viewHeightMm * viewHeightMm);

        Log.d("StrokeRenderer", "mViewWidth " + this.viewWidth + " mViewHeight " + this.viewHeight);

        // Sets -100 so that the first buildStrokeGeometry call finds no previous stamp.
        carryOver[0] = -100.0f;
        carryOver[1] = -100.0f;
        carryOver[2] = -100.0f;
        carryOver[3] = -100.0f;
        this.recentPoints = controlPoints;
        this.density = displayMetrics.density;
        this.referenceDensity = baseReferenceDensity;
        // Product of the two dpi values divided by a fixed constant; it is compared with
        // referenceDensity just below.
        this.currentDensity = (displayMetrics.ydpi * displayMetrics.xdpi) / 6.4515996f;
        Log.d("StrokeRenderer", "mReferencePixelDensity is " +
                this.referenceDensity + " mCurrentPixelDensity is " + this.currentDensity + "mCurrentDP is " + this.density);

        this.baseAngle = defaultBaseAngle;
        this.maxAngleFactor = upperClampFactor;
        this.minAngleFactor = lowerClampFactor;
        // With the defaults, maxAngle = 0.9 * baseAngle and minAngle = 0.1 * baseAngle.
        this.maxAngle = this.maxAngleFactor * this.baseAngle;
        this.minAngle = this.minAngleFactor * this.baseAngle;
        this.baseWidth = initialBaseWidth;
        this.maxWidthFactor = maxWidthRatio;
        this.minWidthFactor = minWidthRatio;
        // maxWidth = 0.92 * 4 = 3.68 and minWidth = 0.05 * 4 = 0.2.
        this.maxWidth = this.maxWidthFactor * this.baseWidth;
        this.minWidth = this.minWidthFactor * this.baseWidth;
        // Initial area range for dampingFactor; setTiltAngle replaces it.
        this.maxCircleArea = 10000.0f;
        this.minCircleArea = 0.0001f;
        this.apexAngle = 0.5235988f;
        this.pixelsScale = 1000.0f;
        this.thicknessScale = 1000.0f;
        // 16000 with the default thicknessScale; setThicknessScale resets it to 16 * pixelsScale.
        this.maxThicknessScale = this.thicknessScale * 16.0f;
        this.maxPressure = 1.0f;
        this.minPressureClamp = minPressure;
        // 1000 and 50 with the defaults.
        this.maxPressurePx = this.maxPressure * this.pixelsScale;
        this.minPressurePx = this.minPressureClamp * this.pixelsScale;
        // Example: if currentDensity is half of referenceDensity the factor is 0.5; at or above
        // referenceDensity it is 0.
        this.densityFactor = 1.0f - Math.min(1.0f, this.currentDensity / this.referenceDensity);

        // A null listener is replaced by a NullControlPointListener built with this renderer, so
        // strokeListener is never null afterwards.
        if (listener == null)
            this.strokeListener = new NullControlPointListener(this);
        else
            this.strokeListener = listener;
    }

    /**
     * Runs when the garbage collector finalizes the renderer. It only empties the two queues and
     * touches no GL objects.
     */
    @Override
    public void finalize() {
        pendingBatches.clear();
        pendingEvents.clear();
    }

    /**
     * Must run with a current GL context. It logs the fragment-shader float ranges, then links the
     * four programs in a chain, reading each program's locations right after it links. The first
     * failure logs, sets the result to false and skips every later program, so true comes back
     * only when all four linked.
     */
    public boolean initShaders() {
        boolean result = true;

        // One pair of output arrays serves all three queries. Their order matters: the
        // GL_HIGH_FLOAT result is written last, and it decides below between the highp and mediump
        // air-brush and pencil shaders.
        int precisionRange[] = new int[13];
        int precision[] = new int[13];
        int precisionRangeOffset = 0;
        int precisionOffset = 0;

        // With offsets of 0, each query writes range[0], range[1] and precision[0].
        GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_LOW_FLOAT, precisionRange, precisionRangeOffset, precision, precisionOffset);
        Log.d(logTag, "shader precision low data : range = " + precisionRange[0] + ", " + precisionRange[1] + " rangeOffset = " + precisionRangeOffset);
        Log.d(logTag, "shader precision low data : precision = " + precision[0] + " precisionOffset = " + precisionOffset);

        precisionRangeOffset = 0;
        precisionOffset = 0;

        GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_MEDIUM_FLOAT, precisionRange, precisionRangeOffset, precision, precisionOffset);
        Log.d(logTag, "shader precision medium data : range = " + precisionRange[0] + ", " + precisionRange[1] + " rangeOffset = " + precisionRangeOffset);
        Log.d(logTag, "shader precision medium data : precision = " + precision[0] + " precisionOffset = " + precisionOffset);

        precisionRangeOffset = 0;
        precisionOffset = 0;

        GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT, precisionRange, precisionRangeOffset, precision, precisionOffset);
        Log.d(logTag, "shader precision high data : range = " + precisionRange[0] + ", " + precisionRange[1] + " rangeOffset = " + precisionRangeOffset);
        Log.d(logTag, "shader precision high data : precision = " + precision[0] + " precisionOffset = " + precisionOffset);

        // The brush program must link before the eraser program is even tried.
        this.loopBlinnBrushProgram = ShaderUtils.createProgram(this.brushVertexShader, this.brushFragmentShader);
        if (this.loopBlinnBrushProgram == 0) {
            result = false;
            Log.e(logTag, "GenInitShader occur error!!! : mLoopBlinnBrushProgram");
        } else {
            this.loopBlinnBrushPosLoc = GLES20.glGetAttribLocation(this.loopBlinnBrushProgram, "a_Position");
            this.loopBlinnBrushScaleLoc = GLES20.glGetUniformLocation(this.loopBlinnBrushProgram, "u_Scale");
            this.loopBlinnBrushColorLoc = GLES20.glGetUniformLocation(this.loopBlinnBrushProgram, "u_Color");

            // The eraser shader also declares u_Color, but only its alpha is used.
            this.loopBlinnEraserProgram = ShaderUtils.createProgram(this.eraserVertexShader, this.eraserFragmentShader);
            if (this.loopBlinnEraserProgram == 0) {
                result = false;
                Log.e(logTag, "GenInitShader occur error!!! : mLoopBlinnEraserProgram");
            } else {
                this.eraserPosLoc = GLES20.glGetAttribLocation(this.loopBlinnEraserProgram, "a_Position");
                this.eraserScaleLoc = GLES20.glGetUniformLocation(this.loopBlinnEraserProgram, "u_Scale");
                this.eraserTextureLoc = GLES20.glGetUniformLocation(this.loopBlinnEraserProgram, "s_Texture_background");
                this.eraserColorLoc = GLES20.glGetUniformLocation(this.loopBlinnEraserProgram, "u_Color");

                // Without high float precision the fragment shaders fall back to mediump.
                if (precision[0] != 0)
                    this.airBrushProgram = ShaderUtils.createProgram(airVertexShader, airFragmentShaderHigh);
                else
                    this.airBrushProgram = ShaderUtils.createProgram(airVertexShader, airFragmentShaderMedium);

                if (this.airBrushProgram == 0) {
                    result = false;
                    Log.e(logTag, "GenInitShader occur error!!! : mGradientAirBrushProgram");
                } else {
                    this.airBrushPosLoc = GLES20.glGetAttribLocation(this.airBrushProgram, "a_Pos1");
                    this.airBrushScaleLoc = GLES20.glGetUniformLocation(this.airBrushProgram, "u_Scale");
                    this.airBrushColorLoc = GLES20.glGetUniformLocation(this.airBrushProgram, "u_Color");

                    // The same precision choice is made for the pencil fragment shader, which also
                    // uses airVertexShader.
                    if (precision[0] != 0)
                        this.gradientPencilProgram = ShaderUtils.createProgram(this.airVertexShader, this.pencilFragmentShaderHigh);
                    else
                        this.gradientPencilProgram = ShaderUtils.createProgram(this.airVertexShader, this.pencilFragmentShaderMedium);

                    if (this.gradientPencilProgram == 0) {
                        result = false;
                        Log.e(logTag, "GenInitShader occur error!!! : mGradientPencilProgram");
                    } else {
                        this.gradientPencilPosLoc = GLES20.glGetAttribLocation(this.gradientPencilProgram, "a_Pos1");
                        this.gradientPencilScaleLoc = GLES20.glGetUniformLocation(this.gradientPencilProgram, "u_Scale");
                        this.gradientPencilColorLoc = GLES20.glGetUniformLocation(this.gradientPencilProgram, "u_Color");
                    }
                }
            }
        }

        // A false result leaves the handles of the failed program and every later program at 0.
        return result;
    }

    /**
     * Draws the eraser stroke's buffers added since the last call. They are drawn as triangles
     * that show the background texture bgTexture, with alpha blending and back-face culling. viewX
     * and viewY set the viewport, and mat goes into u_Scale. Exceptions are logged and swallowed,
     * and drawnCount is then not advanced, so the same buffers are drawn again on the next call.
     */
    public void drawLoopBlinnEraser(Stroke attribute, float[] mat, int viewX, int viewY, int bgTexture) {
        try {
            GLES20.glUseProgram(loopBlinnEraserProgram);
            GLES20.glViewport(0, 0, viewX, viewY);
            GLES20.glUniformMatrix4fv(eraserScaleLoc, 1, false, mat, 0);

            // The background goes on texture unit 0, which matches the sampler value 0 set just
            // below.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bgTexture);
            GLES20.glUniform1i(eraserTextureLoc, 0);

            // The eraser shader uses only color[3], as the alpha of the background it shows.
            float color[] = attribute.getColor();
            GLES20.glUniform4f(eraserColorLoc, color[0], color[1], color[2], color[3]);

            ArrayList<VertexBuffer> points = attribute.getPoints();

            // A different list object means a different stroke, so drawing restarts at its first
            // buffer.
            if (lastStrokeList != points) {
                drawnCount = 0;
                lastStrokeList = points;
            }

            int pointSize = points.size();
            // stack is the number of new buffers. If the list shrank below drawnCount it is
            // negative, and the loop draws nothing.
            int stack = pointSize - drawnCount;
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Back-facing triangles are culled, so the winding in which the geometry builders
            // write vertices decides what is drawn.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);

            GLES20.glEnableVertexAttribArray(eraserPosLoc);

            for (int i = 0; i < stack; ++i) {
                VertexBuffer data = points.get(drawnCount + i);
                // Entries with a null buffer are skipped but still count as drawn.
                if (data.getBuffer() != null) {
                    GLES20.glVertexAttribPointer(eraserPosLoc, 4, GLES20.GL_FLOAT, false, 0, data.getBuffer());
                    // getCapacity() / 4 is used as the vertex count, with four floats per vertex.
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, data.getCapacity() / 4);
                    pendingVertices += (data.getCapacity() / 4);
                    // Crossing 800000 resets the counter, and glFinish runs first only when
                    // flushOnOverflow is set.
                    if (pendingVertices > 800000) {
                        if (flushOnOverflow) {
                            Log.d(logTag, "DrawLoopBlinnErase Vertex Data is stacked too much, glFinish called. " + pendingVertices);
                            GLES20.glFinish();
                        }
                        pendingVertices = 0;
                    }
                }
            }

            // Outline lines are drawn only when outlineEnabled is set and drawnCount was not 0
            // before this call. Each new buffer gets one line from its first vertex to its fourth,
            // whose x, y and alpha sit at floats 0 to 2 and 12 to 14.
            if (drawnCount != 0 && outlineEnabled) {
                for (int i = 0; i < stack; ++i) {
                    VertexBuffer data = points.get(drawnCount + i);
                    // Tags 2 and 3 give the two line ends the curve coordinates (0,0) and (1,1).
                    // Along the line u = v, so u*u - v < 0 between the ends and those fragments
                    // pass the shader's curve test.
                    float line[] = {
                            data.getBuffer().get(0), data.getBuffer().get(1), data.getBuffer().get(2), 2.0f,
                            data.getBuffer().get(12), data.getBuffer().get(13), data.getBuffer().get(14), 3.0f};
                    ByteBuffer bb1 = ByteBuffer.allocateDirect(line.length * 4);
                    bb1.order(ByteOrder.nativeOrder());
                    FloatBuffer fb = bb1.asFloatBuffer();
                    fb.put(line);
                    fb.position(0);
                    // Buckets the line's start alpha times the stroke alpha into levels 0 to 10.
                    // Example: 0.5 * 0.9 * 10 = 4.5 truncates to 4, giving outline alpha 0.12 and
                    // width 1. Levels outside 0 to 10 keep alpha 1 and width 1.
                    int alphaLevel = (int) (line[2] * color[3] * 10.0f);
                    float outlineAlpha = 1.0f;
                    float width = 1.0f;
                    switch (alphaLevel) {
                        case 0:
                            outlineAlpha = 0.010f;
                            width = 1.0f;
                            break;
                        case 1:
                            outlineAlpha = 0.015f;
                            width = 1.0f;
                            break;
                        case 2:
                            outlineAlpha = 0.0200f;
                            width = 1.0f;
                            break;
                        case 3:
                            outlineAlpha = 0.050f;
                            width = 1.0f;
                            break;
                        case 4:
                            outlineAlpha = 0.12f;
                            width = 1.0f;
                            break;
                        case 5:
                            outlineAlpha = 0.09f;
                            width = 2.0f;
                            break;
                        case 6:
                            outlineAlpha = 0.18f;
                            width = 1.2f;
                            break;
                        case 7:
                            outlineAlpha = 0.39f;
                            width = 1.0f;
                            break;
                        case 8:
                            outlineAlpha = 0.38f;
                            width = 1.0f;
                            break;
                        case 9:
                            outlineAlpha = 0.7f;
                            width = 1.2f;
                            break;
                        case 10:
                            outlineAlpha = 1.0f;
                            width = 2.0f;
                            break;
                    }

                    // The color uniform keeps this outline alpha after the loop; the next draw
                    // call sets it again at its start.
                    GLES20.glUniform4f(eraserColorLoc, color[0], color[1], color[2], outlineAlpha);
                    GLES20.glLineWidth(width);
                    GLES20.glVertexAttribPointer(eraserPosLoc, 4, GLES20.GL_FLOAT, false, 0, fb);
                    GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
                }
            }

            // Blending and culling are switched off so they do not carry over into other drawing.
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            drawnCount = pointSize;
        } catch (IndexOutOfBoundsException e) {
            // Errors from reading the buffers or from GL calls are logged, and drawnCount stays
            // where it was.
            Log.e(logTag, "DrawLoopBlinnEraser - IndexOutOfBoundException()");
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e(logTag, "DrawLoopBlinnEraser - NullPointerException()");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws with a viewport of the full FxUtils screen size.
     */
    public void drawLoopBlinnBrushAtViewSize(Stroke attribute, float[] mat) {
        drawLoopBlinnBrush(attribute, mat, FxUtils.getScreenWidth(), FxUtils.getScreenHeight());
    }

    /**
     * Follows the same incremental scheme as drawLoopBlinnEraser, but paints u_Color scaled by
     * each vertex's alpha factor instead of showing the background.
     */
    public void drawLoopBlinnBrush(Stroke attribute, float[] mat, int viewX, int viewY) {
        try {
            GLES20.glUseProgram(loopBlinnBrushProgram);
            GLES20.glViewport(0, 0, viewX, viewY);
            GLES20.glUniformMatrix4fv(loopBlinnBrushScaleLoc, 1, false, mat, 0);

            float color[] = attribute.getColor();
            GLES20.glUniform4f(loopBlinnBrushColorLoc, color[0], color[1], color[2], color[3]);
            ArrayList<VertexBuffer> points = attribute.getPoints();

            if (lastStrokeList != points) {
                drawnCount = 0;
                lastStrokeList = points;
            }

            int pointSize = points.size();
            int stack = pointSize - drawnCount;

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Strokes on layer 5 are drawn without face culling.
            if (attribute.getLayer() != 5) {

                GLES20.glEnable(GLES20.GL_CULL_FACE);
                GLES20.glCullFace(GLES20.GL_BACK);
            }

            GLES20.glEnableVertexAttribArray(loopBlinnBrushPosLoc);

            for (int i = 0; i < stack; ++i) {
                VertexBuffer data = points.get(drawnCount + i);
                if (data.getBuffer() != null) {
                    GLES20.glVertexAttribPointer(loopBlinnBrushPosLoc, 4, GLES20.GL_FLOAT, false, 0, data.getBuffer());
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, data.getCapacity() / 4);
                    pendingVertices += (data.getCapacity() / 4);
                    if (pendingVertices > 800000) {
                        if (flushOnOverflow) {
                            Log.d(logTag, "DrawLoopBlinn Vertex Data is stacked too much, glFinish called. " + pendingVertices);
                            GLES20.glFinish();
                        }
                        pendingVertices = 0;
                    }
                }
            }

            // Same outline pass as in drawLoopBlinnEraser, using the brush program's locations.
            if (drawnCount != 0 && outlineEnabled) {
                for (int i = 0; i < stack; ++i) {
                    VertexBuffer data = points.get(drawnCount + i);
                    float line[] = {
                            data.getBuffer().get(0), data.getBuffer().get(1), data.getBuffer().get(2), 2.0f,
                            data.getBuffer().get(12), data.getBuffer().get(13), data.getBuffer().get(14), 3.0f};
                    ByteBuffer bb1 = ByteBuffer.allocateDirect(line.length * 4);
                    bb1.order(ByteOrder.nativeOrder());
                    FloatBuffer fb = bb1.asFloatBuffer();
                    fb.put(line);
                    fb.position(0);
                    int alphaLevel = (int) (line[2] * color[3] * 10.0f);
                    float outlineAlpha = 1.0f;
                    float width = 1.0f;
                    switch (alphaLevel) {
                        case 0:
                            outlineAlpha = 0.010f;
                            width = 1.0f;
                            break;
                        case 1:
                            outlineAlpha = 0.015f;
                            width = 1.0f;
                            break;
                        case 2:
                            outlineAlpha = 0.0200f;
                            width = 1.0f;
                            break;
                        case 3:
                            outlineAlpha = 0.050f;
                            width = 1.0f;
                            break;
                        case 4:
                            outlineAlpha = 0.12f;
                            width = 1.0f;
                            break;
                        case 5:
                            outlineAlpha = 0.09f;
                            width = 2.0f;
                            break;
                        case 6:
                            outlineAlpha = 0.18f;
                            width = 1.2f;
                            break;
                        case 7:
                            outlineAlpha = 0.39f;
                            width = 1.0f;
                            break;
                        case 8:
                            outlineAlpha = 0.38f;
                            width = 1.0f;
                            break;
                        case 9:
                            outlineAlpha = 0.7f;
                            width = 1.2f;
                            break;
                        case 10:
                            outlineAlpha = 1.0f;
                            width = 2.0f;
                            break;
                    }
                    GLES20.glUniform4f(loopBlinnBrushColorLoc, color[0], color[1], color[2], outlineAlpha);
                    GLES20.glLineWidth(width);
                    GLES20.glVertexAttribPointer(loopBlinnBrushPosLoc, 4, GLES20.GL_FLOAT, false, 0, fb);
                    GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
                }
            }

            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            // Recorded only after every draw succeeded, so an exception leaves these buffers to be
            // drawn again.
            drawnCount = pointSize;
        } catch (IndexOutOfBoundsException e) {
            Log.e(logTag, "DrawLoopBlinn - IndexOutOfBoundException()");
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e(logTag, "DrawLoopBlinn - NullPointerException()");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws with a viewport of the full FxUtils screen size.
     */
    public void drawGradientAirBrushAtViewSize(Stroke attribute, float[] mat) {
        drawGradientAirBrush(attribute, mat, FxUtils.getScreenWidth(), FxUtils.getScreenHeight());
    }

    /**
     * Draws new air-brush stamp buffers with alpha blending and no culling. The color uniform gets
     * alpha 1, so stamp alpha comes only from the fragment shader's grain, falloff and per-vertex
     * intensity.
     */
    public void drawGradientAirBrush(Stroke attribute, float[] mat, int viewX, int viewY) {
        try {
            GLES20.glUseProgram(airBrushProgram);
            GLES20.glViewport(0, 0, viewX, viewY);
            GLES20.glUniformMatrix4fv(airBrushScaleLoc, 1, false, mat, 0);

            float color[] = attribute.getColor();
            // The stroke's own alpha is replaced by 1 here.
            GLES20.glUniform4f(airBrushColorLoc, color[0], color[1], color[2], 1.0f);

            ArrayList<VertexBuffer> pointList = attribute.getPoints();

            if (lastStrokeList != pointList) {
                drawnCount = 0;
                lastStrokeList = pointList;
            }

            int pointCount = pointList.size();
            int remainingChunks = pointCount - drawnCount;
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glEnableVertexAttribArray(airBrushPosLoc);

            for (int i = 0; i < remainingChunks; i++) {
                VertexBuffer geometry = pointList.get(drawnCount + i);

                // Null or empty buffers are skipped but still count as drawn.
                if (geometry.getBuffer() != null && geometry.getCapacity() != 0) {
                    GLES20.glVertexAttribPointer(airBrushPosLoc, 4, GLES20.GL_FLOAT, false, 0, geometry.getBuffer());

                    if (chunkedDraw) {
                        int vertexCount = geometry.getCapacity() / 4;
                        // Example: 1500 vertices give 1500/600 + 1 = 3 batches: 600 from vertex 0,
                        // 600 from vertex 600, then 1500 % 600 = 300 from vertex 1200. A multiple
                        // of 600 ends with a batch of 0 vertices.
                        int batchCount = (int) ((float) vertexCount / drawChunkSize) + 1;

                        for (int j = 0; j < batchCount; j++) {
                            if (j == batchCount - 1) {
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, j * drawChunkSize, vertexCount % drawChunkSize);
                                pendingSegments += vertexCount % drawChunkSize;
                            } else {
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, j * drawChunkSize, drawChunkSize);
                                pendingSegments += drawChunkSize;
                            }

                            // This check runs after every batch and does not depend on
                            // flushOnOverflow.
                            if (pendingSegments > flushThreshold) {
                                GLES20.glFinish();
                                pendingSegments = 0;
                            }
                        }
                    } else {
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, geometry.getCapacity() / 4);
                    }
                    // These vertices also count toward pendingVertices, so both limits apply.
                    pendingVertices += (geometry.getCapacity() / 4);
                    if (pendingVertices > 800000) {
                        if (flushOnOverflow) {
                            Log.d(logTag, "DrawGradientBrush Vertex Data is stacked too much, glFinish called. " + pendingVertices);
                            GLES20.glFinish();
                        }
                        pendingVertices = 0;
                    }
                }
            }

            GLES20.glDisable(GLES20.GL_BLEND);
            drawnCount = pointCount;
        } catch (IndexOutOfBoundsException e) {
            Log.e(logTag, "DrawLoopBlinn - IndexOutOfBoundException()");
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e(logTag, "DrawLoopBlinn - NullPointerException()");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws with a viewport of the full FxUtils screen size.
     */
    public void drawGradientPencilAtViewSize(Stroke attribute, float[] mat) {
        drawGradientPencil(attribute, mat, FxUtils.getScreenWidth(), FxUtils.getScreenHeight());
    }

    /**
     * Same as drawGradientAirBrush but with the pencil program, and the stroke's own alpha goes
     * into u_Color.w.
     */
    public void drawGradientPencil(Stroke attribute, float[] mat, int viewX, int viewY) {
        try {
            GLES20.glUseProgram(gradientPencilProgram);
            GLES20.glViewport(0, 0, viewX, viewY);
            GLES20.glUniformMatrix4fv(gradientPencilScaleLoc, 1, false, mat, 0);

            float color[] = attribute.getColor();
            GLES20.glUniform4f(gradientPencilColorLoc, color[0], color[1], color[2], color[3]);

            ArrayList<VertexBuffer> pointList = attribute.getPoints();

            if (lastStrokeList != pointList) {
                drawnCount = 0;
                lastStrokeList = pointList;
            }

            int pointCount = pointList.size();
            int remainingChunks = pointCount - drawnCount;
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glEnableVertexAttribArray(gradientPencilPosLoc);

            for (int i = 0; i < remainingChunks; i++) {
                VertexBuffer geometry = pointList.get(drawnCount + i);

                if (geometry.getBuffer() != null && geometry.getCapacity() != 0) {
                    GLES20.glVertexAttribPointer(gradientPencilPosLoc, 4, GLES20.GL_FLOAT, false, 0, geometry.getBuffer());

                    if (chunkedDraw) {
                        int vertexCount = geometry.getCapacity() / 4;
                        int batchCount = (int) ((float) vertexCount / drawChunkSize) + 1;

                        for (int j = 0; j < batchCount; j++) {
                            if (j == batchCount - 1) {
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, j * drawChunkSize, vertexCount % drawChunkSize);
                                pendingSegments += vertexCount % drawChunkSize;
                            } else {
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, j * drawChunkSize, drawChunkSize);
                                pendingSegments += drawChunkSize;
                            }

                            if (pendingSegments > flushThreshold) {
                                GLES20.glFinish();
                                pendingSegments = 0;
                            }
                        }
                    } else {
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, geometry.getCapacity() / 4);
                    }

                    pendingVertices += (geometry.getCapacity() / 4);
                    if (pendingVertices > 800000) {
                        if (flushOnOverflow) {
                            Log.d(logTag, "DrawGradientBrush Vertex Data is stacked too much, glFinish called. " + pendingVertices);
                            GLES20.glFinish();
                        }
                        pendingVertices = 0;
                    }
                }
            }

            GLES20.glDisable(GLES20.GL_BLEND);
            drawnCount = pointCount;
        } catch (IndexOutOfBoundsException e) {
            Log.e(logTag, "DrawLoopBlinn - IndexOutOfBoundException()");
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e(logTag, "DrawLoopBlinn - NullPointerException()");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a translucent guess of where the stroke goes next; it is rebuilt on every call and not
     * stored. The three points from extrapolateControlPoints are pushed one at a time into a copy
     * of recentPoints. Each resulting four-point window becomes one middle-state piece built in
     * preview mode, which leaves prevEndpoints and carryOver of the real stroke untouched. It
     * needs linked programs and draws only after more than 7 samples.
     */
    public void drawStrokeTail(float[] mat) {
        if (!initialized) return;

        int brushIndex = this.brush.getIndex();
        // The air brush draws no predicted tail.
        if (brushIndex == 6) return;

        // Indexes 0 to 3 use the Loop-Blinn program and 7 the pencil program; any other index
        // returns without drawing.
        switch (brushIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                GLES20.glUseProgram(loopBlinnBrushProgram);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                break;
            case 6:
                GLES20.glUseProgram(airBrushProgram);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                break;
            case 7:
                GLES20.glUseProgram(gradientPencilProgram);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                break;
            default:
                return;
        }

        // A copy, so the real window is not shifted by the preview.
        float[] lastPointList = recentPoints.clone();
        float color[] = this.brush.getRgba();

        float[][] extrapolatedP = new float[6][2];
        float[][] extrapolatedV = new float[6][2];
        float[][] extrapolatedA = new float[6][2];

        if (sampleCount > 7) {
            // Passes clones of the histories (shallow for the two-dimensional ones) and gets back
            // three absolute positions as x, y pairs.
            float[] controlPoints = extrapolateControlPoints(
                    segmentLengths.clone(), positions.clone(), velocities.clone(), accelerations.clone(),
                    curvatures.clone(), pressures.clone(), 3);

            // Uniforms are set per index. Alpha is 0.7 of the brush alpha for index 0 and 0.2 of
            // it for 1, 2 and 7.
            switch (brushIndex) {
                case 0:
                    GLES20.glUniformMatrix4fv(loopBlinnBrushScaleLoc, 1, false, mat, 0);
                    GLES20.glUniform4f(loopBlinnBrushColorLoc, color[0], color[1], color[2], color[3] * 0.7f);
                    break;
                case 1:
                    GLES20.glUniformMatrix4fv(loopBlinnBrushScaleLoc, 1, false, mat, 0);
                    GLES20.glUniform4f(loopBlinnBrushColorLoc, color[0], color[1], color[2], color[3] * 0.2f);
                    break;
                case 2:
                    GLES20.glUniformMatrix4fv(loopBlinnBrushScaleLoc, 1, false, mat, 0);
                    GLES20.glUniform4f(loopBlinnBrushColorLoc, color[0], color[1], color[2], color[3] * 0.2f);
                    break;
                case 6:
                    GLES20.glUniformMatrix4fv(airBrushScaleLoc, 1, false, mat, 0);
                    GLES20.glUniform4f(airBrushColorLoc, color[0], color[1], color[2], 0.2f);
                    break;
                case 7:
                    GLES20.glUniformMatrix4fv(gradientPencilScaleLoc, 1, false, mat, 0);
                    GLES20.glUniform4f(gradientPencilColorLoc, color[0], color[1], color[2], color[3] * 0.2f);
                    break;
                default:
                    break;
            }

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Each pass drops the oldest point and appends the next predicted one. Pass 0 uses the
            // last three real points plus one prediction, and pass 2 the last real point plus all
            // three predictions.
            for (int i = 0; i < 3; i++) {
                lastPointList[0] = lastPointList[2];
                lastPointList[2] = lastPointList[4];
                lastPointList[4] = lastPointList[6];
                lastPointList[6] = controlPoints[i * 2 + 0];

                lastPointList[1] = lastPointList[3];
                lastPointList[3] = lastPointList[5];
                lastPointList[5] = lastPointList[7];
                lastPointList[7] = controlPoints[i * 2 + 1];

                // reverse true with state 1 means a middle piece without caps. For Loop-Blinn
                // brushes it adds no random direction for repeated points, ignores and keeps the
                // saved edges; for stamp brushes it selects the preview branch with its own
                // spacing.
                VertexBuffer geometry = generateBrushOperation(lastPointList, true, 1);

                // Only Loop-Blinn geometry with a NaN or infinite coordinate comes back null;
                // preview stamps always return a buffer.
                if (geometry != null) {
                    switch (brushIndex) {
                        case 0:
                        case 1:
                        case 2:
                            GLES20.glEnableVertexAttribArray(loopBlinnBrushPosLoc);
                            GLES20.glVertexAttribPointer(loopBlinnBrushPosLoc, 4, GLES20.GL_FLOAT, false, 0, geometry.getBuffer());
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, geometry.getCapacity() / 4);
                            break;
                        case 6:
                            GLES20.glEnableVertexAttribArray(airBrushPosLoc);
                            GLES20.glVertexAttribPointer(airBrushPosLoc, 4, GLES20.GL_FLOAT, false, 0, geometry.getBuffer());
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, geometry.getCapacity() / 4);
                            break;
                        case 7:
                            GLES20.glEnableVertexAttribArray(gradientPencilPosLoc);
                            GLES20.glVertexAttribPointer(gradientPencilPosLoc, 4, GLES20.GL_FLOAT, false, 0, geometry.getBuffer());
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, geometry.getCapacity() / 4);
                            break;
                        default:
                            break;
                    }
                }
            }

            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * Controls the outline pass of drawLoopBlinnEraser and drawLoopBlinnBrush.
     */
    public void setOutlineEnabled(boolean enabled) {
        outlineEnabled = enabled;
    }

    /**
     * Shifts the four-point window one pair toward the front and puts (ax, ay) in the newest slots
     * 6 and 7; for example, the window (p0, p1, p2, p3) becomes (p1, p2, p3, new). The third
     * argument only moves into this.pressure, and the old value into previousPressure. Callers
     * pass a thickness there.
     */
    public void pushPoint(float ax, float ay, float pressure) {
        recentPoints[0] = recentPoints[2];
        recentPoints[2] = recentPoints[4];
        recentPoints[4] = recentPoints[6];
        recentPoints[6] = ax;

        recentPoints[1] = recentPoints[3];
        recentPoints[3] = recentPoints[5];
        recentPoints[5] = recentPoints[7];
        recentPoints[7] = ay;

        previousPressure = this.pressure;
        this.pressure = pressure;
    }

    /**
     * Resets all per-stroke state for a down event and seeds every history with the down point, so
     * the first geometry has a full window to read. It must run before onTouchMove and onTouchUp,
     * which read the brush set here. scale, panX and panY are kept for converting later points.
     */
    public void beginStroke(MotionEvent event, PenStyle attribute, float scale, float panX, float panY) {
        initialized = true;
        pendingBatches.clear();
        pendingEvents.clear();
        hasOutputThisEvent = false;
        // Starts touch classification over, in the start state with stability 1.
        resetTouchTracking(event);
        this.brush = attribute;
        offsetX = panX;
        offsetY = panY;
        // toolType and brush must be set before computeThickness and computeOpacity run below,
        // because both read them.
        toolType = event.getToolType(0);
        viewScale = scale;

        // -100 marks that there is no previous stamp, so the first buildStrokeGeometry call starts
        // its spacing fresh.
        carryOver[0] = -100.0f;
        carryOver[1] = -100.0f;
        carryOver[2] = -100.0f;
        carryOver[3] = -100.0f;

        lastX = startX = event.getX();
        lastY = startY = event.getY();
        // Speed 0, so a finger stroke starts at its slow-speed thickness.
        float pressure = computeThickness(event.getPressure(), 0);
        startPressure = pressure;
        float opacity = computeOpacity(event.getPressure(), 0);

        // Initialize recent points with starting position.
        recentPoints[0] = recentPoints[2] = recentPoints[4] = recentPoints[6] = startX;
        recentPoints[1] = recentPoints[3] = recentPoints[5] = recentPoints[7] = startY;
        // Below -5 means there is no previous Loop-Blinn segment, so the first segment builds its
        // own start edges.
        prevEndpoints[0] = -10.0f;

        this.pressure = pressure;
        previousPressure = pressure;

        // Mark as first sample
        firstSample = true;
        firstWrite = true;

        upReceived = false;
        pendingLength = 0;

        // Initialize all control point arrays to the starting position
        for (int i = 0; i < 6; i++) {
            positions[i][0] = startX;
            positions[i][1] = startY;
            pressures[i] = pressure;
            opacities[i] = opacity;
            curvatures[i] = 0.0F;
            segmentLengths[i] = 0.0F;
            velocities[i][0] = 0.0F;
            velocities[i][1] = 0.0F;
            thicknessHistory[i] = 0.0F;
            speedHistory[i] = 0.0F;
            accelerations[i][0] = 0.0F;
            accelerations[i][1] = 0.0F;
        }
        // Only real samples are counted; the seeded slots above are not.
        sampleCount = 0;
    }

    /**
     * Processes only the historical samples batched in the event, not its current coordinates.
     * Each sample adds its distance from the previous one to pendingLength. A sample is accepted
     * when enough distance has built up or the touch just turned fast. Accepted samples update the
     * histories, go to the listener and, once there are enough, become geometry. Returns geometry
     * ready to draw, possibly empty.
     */
    public ArrayList<VertexBuffer> onTouchMove(MotionEvent event) {
        int historySize = event.getHistorySize();
        ArrayList<VertexBuffer> geometryData = new ArrayList<VertexBuffer>();
        // Saved so that a change to fast during this event can force acceptance below.
        int prevState = touchState;
        int brushType = brush.getIndex();

        // Classification runs once per event, before the samples, and stops once the state is
        // fast.
        if (touchState == stateStart || touchState == stateSlow) {
            updateTouchState(event);
        }

        // Process historical touch events
        for (int i = 0; i < historySize; i++) {
            // The same event is recorded once per historical sample.
            pendingEvents.add(event);
            float histX = event.getHistoricalX(i);
            float histY = event.getHistoricalY(i);
            float histPressure = event.getHistoricalPressure(i);

            double accumulatedLength = Math.sqrt(
                    (histX - lastX) * (histX - lastX) +
                            (histY - lastY) * (histY - lastY));
            // pendingLength is in physical units, measured from lastX/lastY, the previous sample
            // whether accepted or not.
            pendingLength += accumulatedLength * mmPerPixelDiagonal;

            // Minimum spacing between accepted samples, in physical units. For brushes other than
            // 6 and 7 it grows with thickness: a diagonal pixel length of 0.01 and thickness 0.5
            // give 0.01 * 100 * 0.5 / 1.7 ≈ 0.029. It is then clamped to the range 0.02 to 0.3, so
            // brushes 6 and 7 always use 0.02.
            double threshold = Math.max(0.02f,
                    brushType != 6 && brushType != 7 ?
                            mmPerPixelDiagonal * 100.0f * computeThickness(histPressure, 0.0f) / 1.7f :
                            0.0);
            threshold = Math.min(threshold, 0.3f);

            // interpolationDistance stays at 10000 except for the first sample, so later samples
            // pass that part of the test whenever processPoint holds.
            double interpolationDistance = 10000.0;
            boolean processPoint = true;

            // The first sample is measured from the down point and must be at least 0.1 away from
            // it.
            if (firstSample) {
                interpolationDistance = mmPerPixelDiagonal *
                        Math.sqrt(
                                (histX - startX) * (histX - startX) +
                                        (histY - startY) * (histY - startY));
                threshold = Math.max(0.1f, threshold);
            } else if (mmPerPixelDiagonal * Math.sqrt(
                    (histX - lastSampleX) * (histX - lastSampleX) +
                            (histY - lastSampleY) * (histY - lastSampleY)) < threshold) {
                processPoint = false;
            }

            // Process point if: (1) enough distance accumulated, (2) point passes distance check, or
            // (3) state transition to FAST
            if (pendingLength > 0.5 || (processPoint && interpolationDistance > threshold) ||
                    (prevState != touchState && touchState == stateFast)) {

                long histTime = event.getHistoricalEventTime(i);

                // First accepted sample. Velocity uses a fixed 0.001 ms interval from the down
                // point. Two entries are appended, the down point with the start thickness and
                // then this point, and both go to the listener. For brush 6, every velocity,
                // pressure and opacity slot takes this sample's values, so the air brush starts
                // with a full history.
                if (firstSample) {
                    float velocityX = (histX - startX) / 0.001F;
                    float velocityY = (histY - startY) / 0.001F;
                    float speed = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
                    float histThickness = computeThickness(histPressure, speed);
                    float histOpacity = computeOpacity(histPressure, speed);
                    appendSegment(startX, startY, 0.001F, startPressure, velocityX, velocityY, histOpacity);
                    if (brushType == 6) {
                        for (int j = 0; j < 6; ++j) {
                            velocities[j][0] = velocityX;
                            velocities[j][1] = velocityY;
                            pressures[j] = histThickness;
                            opacities[j] = histOpacity;
                        }
                    }
                    // Half the thickness goes into this.pressure for this first point.
                    pushPoint(histX, histY, histThickness / 2.0f);
                    appendSegment(
                            histX,
                            histY,
                            0.001F,
                            histThickness,
                            velocityX,
                            velocityY,
                            histOpacity);

                    strokeListener.onControlPoint(startX, startY, startPressure, histOpacity, event.getHistoricalEventTime(i));
                    strokeListener.onControlPoint(histX, histY, histThickness, histOpacity, event.getHistoricalEventTime(i));
                    firstSample = false;
                } else {
                    // deltaTime is in milliseconds since the last accepted sample, so velocity is
                    // in pixels per millisecond.
                    float deltaTime = histTime - lastSampleTime;
                    float velocityX = (histX - lastSampleX) / deltaTime;
                    float velocityY = (histY - lastSampleY) / deltaTime;

                    float speed = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
                    float histThickness = computeThickness(histPressure, speed);
                    float histOpacity = computeOpacity(histPressure, speed);
                    pushPoint(histX, histY, histThickness);

                    appendSegment(
                            histX,
                            histY,
                            deltaTime,
                            histThickness,
                            velocityX,
                            velocityY,
                            histOpacity);

                    strokeListener.onControlPoint(histX, histY, histThickness, histOpacity, event.getHistoricalEventTime(i));

                    // Stamp brushes (6, 7) need more than 2 samples and Loop-Blinn brushes more
                    // than 3 before geometry is built from the window.
                    int minPoints = (brushType == 6 || brushType == 7) ? 2 : 3;
                    if (sampleCount > minPoints) {
                        moveSeen = true;
                        float[] snapshot = recentPoints.clone();
                        VertexBuffer geometry;
                        // The first piece uses state 0, so it carries the start cap; later pieces
                        // use state 1.
                        if (firstWrite) {
                            geometry = generateBrushOperation(snapshot, false, 0);
                            firstWrite = false;
                        } else {
                            geometry = generateBrushOperation(snapshot, false, 1);
                        }

                        if (geometry != null) {
                            // While the touch is start or slow, geometry is held back. Once it is
                            // fast and before up, held pieces are returned first, in order,
                            // followed by the new piece.
                            if (touchState == stateStart || touchState == stateSlow) {
                                pendingBatches.add(geometry);
                            } else if (!upReceived) {
                                if (pendingBatches.isEmpty()) {
                                    geometryData.add(geometry);
                                    hasOutputThisEvent = true;
                                } else {
                                    geometryData.addAll(pendingBatches);
                                    pendingBatches.clear();
                                    geometryData.add(geometry);
                                    hasOutputThisEvent = true;
                                }
                            } else {
                                Log.d(logTag, "OnTouchMoveBrush :: move after up");
                            }
                        }
                    }
                }

                // Reset interpolation state
                pendingLength = 0;
                lastSampleX = histX;
                lastSampleY = histY;
                lastSampleTime = histTime;
            }

            // Updated for every sample, accepted or not, so pendingLength follows the whole path.
            lastX = histX;
            lastY = histY;
        }

        return geometryData;
    }

    /**
     * Finishes the stroke. It computes the last point from the up event, appends it with zero
     * velocity, and returns the held batches plus an end-cap piece (no end piece for brush 6). If
     * the stroke never produced geometry, it instead replays the recorded move events into one
     * final piece with state 3. Clearing initialized stops drawStrokeTail until the next
     * beginStroke.
     */
    public ArrayList<VertexBuffer> onTouchUp(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float touchPressure = event.getPressure();
        int brushType = brush.getIndex();

        ArrayList<VertexBuffer> geometryData = new ArrayList<VertexBuffer>();
        float thickness, opacity;
        initialized = false;

        // Milliseconds since the last accepted sample; the final velocity and speed depend on it.
        float deltaTime = (float) event.getEventTime() - lastSampleTime;

        // Calculate final velocity from end position
        float velocityX = (x - lastSampleX) / deltaTime;
        float velocityY = (y - lastSampleY) / deltaTime;
        float speed = (float) Math.sqrt(velocityY * velocityY + velocityX * velocityX);

        float distance = (float) Math.sqrt(
                (x - lastSampleX) * (x - lastSampleX) + (y - lastSampleY) * (y - lastSampleY));

        thickness = computeThickness(touchPressure, speed);

        opacity = computeOpacity(touchPressure, speed);

        // A very short last move continues the previous step instead.
        if (mmPerPixelDiagonal * distance < 0.2f) {
            // Thickness keeps the last stored value, and the point moves by the last step once
            // more. Example: last two positions (100,50) and (104,52), with (104,52) as the last
            // sample, give (108,54).
            thickness = pressures[5];
            x = lastSampleX + positions[5][0] - positions[4][0];
            y = lastSampleY + positions[5][1] - positions[4][1];
        }

        // Apply different handling based on brush type
        if (brushType != 0 && brushType != 4) {
            // Only brushes 0 and 4 keep the computed end thickness. Brush 6 sets its whole
            // pressure history to the oldest value and ends with thickness 1; every other brush
            // ends at 0.
            if (brushType == 6) {
                for (int i = 1; i < 6; i++) {
                    pressures[i] = pressures[0];
                }
                thickness = 1.0f;
            } else {
                thickness = 0.0f;
            }
        }

        pushPoint(x, y, thickness);

        // A cancelled gesture still gets its geometry, but its final point is not reported to the
        // listener.
        if (event.getAction() != MotionEvent.ACTION_CANCEL) {
            strokeListener.onControlPoint(x, y, thickness, opacity, event.getEventTime());
        }

        // The end point has zero velocity, and its curvature and acceleration are derived from
        // that.
        appendSegment(
                x,
                y,
                (float) event.getEventTime() - lastSampleTime,
                thickness,
                0,
                0,
                opacity);

        if (firstSample) {
            firstSample = false;
            firstWrite = false;
        }

        // From here on, onTouchMove drops fast-state geometry instead of returning it.
        upReceived = true;

        int minPoints = (brushType == 6 || brushType == 7) ? 2 : 3;

        // Generate final geometry with END state
        if (sampleCount > minPoints) {
            // The air brush (type 6) produces no end segment and only flushes held batches. Other
            // brushes first flush held batches, then add the end segment with its cap.
            float[] lastPointList = recentPoints.clone();
            // The end piece uses state 2 and is built from the window that now ends at the up
            // point.
            if (brushType != 6) {
                if (pendingBatches.isEmpty()) {
                    geometryData.add(generateBrushOperation(lastPointList, false, 2));
                    hasOutputThisEvent = true;
                } else {
                    geometryData.addAll(pendingBatches);
                    pendingBatches.clear();
                    geometryData.add(generateBrushOperation(lastPointList, false, 2));
                    hasOutputThisEvent = true;
                }
            } else if (!pendingBatches.isEmpty()) {
                geometryData.addAll(pendingBatches);
                pendingBatches.clear();
                hasOutputThisEvent = true;
            }
        }

        // Fallback: if no geometry was generated during move events, process pending events
        if (!hasOutputThisEvent) {
            // Runs when neither onTouchMove nor the block above returned anything, for example a
            // stroke with too few accepted samples.
            int eventCount = pendingEvents.size();
            if (eventCount > 0) {
                // Stamp brushes start the replay from a zeroed pressure history.
                if (brushType == 6 || brushType == 7) {
                    for (int i = 0; i < 6; i++) {
                        pressures[i] = 0.0f;
                    }
                }
                for (int i = 0; i < eventCount; i++) {
                    MotionEvent queuedEvent = pendingEvents.get(i);

                    float pressureValue;
                    // Replayed samples use a fixed pressure, 0.3 for brushes 6 and 2 and 1.0
                    // otherwise, at speed 0.
                    if (brushType == 6 || brushType == 2)
                        pressureValue = 0.3f;
                    else
                        pressureValue = 1.0f;

                    // Each recorded event contributes its current getX/getY and a fixed 2 ms step.
                    x = queuedEvent.getX();
                    y = queuedEvent.getY();

                    thickness = computeThickness(pressureValue, 0.0f);
                    opacity = computeOpacity(pressureValue, 0.0f);
                    pushPoint(x, y, thickness);
                    appendSegment(x, y, 2.0f, thickness, 0.0f, 0.0f, opacity);
                }

                float[] pointList = recentPoints.clone();
                // A huge accumulator makes buildStrokeGeometry place a stamp on its first usable
                // step, even for a very short stroke.
                spacingAccumulator = 1.0E7F;
                // State 3 marks the final flush. Stamp brushes then use a fixed alpha: 0.8, or for
                // brush 6 at least 0.4 of the brush alpha.
                geometryData.add(generateBrushOperation(pointList, false, 3));
                return geometryData;
            }
        }

        return geometryData;
    }

    /**
     * Starts classification for a new stroke at the down point and time, with stability 1 and no
     * distance travelled.
     */
    private void resetTouchTracking(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        lastMoveX = event.getX();
        lastMoveY = event.getY();
        lastTouchTime = event.getEventTime();
        stability = 1.0f;
        travelledDistance = 0.0f;
        touchState = stateStart;
    }

    /**
     * Classifies the gesture from one move event. In the start state, a speed of 10 pixels/ms or
     * more goes straight to fast. Otherwise stability changes by 0.5 - speed/10; below 0 the state
     * becomes fast, at 20 or more slow, and at 30 pixels from the down point or 30 pixels
     * travelled fast. In the slow state only the 30-pixel rules apply.
     */
    private void updateTouchState(MotionEvent event) {
        float speed;
        if (touchState == stateStart) {
            // The interval is at least 5 ms, which limits the speed of events that arrive close
            // together; for example, 40 pixels in 3 ms count as 40/5 = 8 pixels/ms.
            speed = Math.max(5L, event.getEventTime() - lastTouchTime);
            lastTouchTime = event.getEventTime();
            float velocityX = (event.getX() - lastMoveX) / speed;
            float velocityY = (event.getY() - lastMoveY) / speed;
            speed = (float) Math.sqrt(velocityY * velocityY + velocityX * velocityX);
            float moveDistance = (float) Math.sqrt((event.getX() - lastMoveX) * (event.getX() - lastMoveX) + (event.getY() - lastMoveY) * (event.getY() - lastMoveY));
            float totalDistance = (float) Math.sqrt((event.getX() - downX) * (event.getX() - downX) + (event.getY() - downY) * (event.getY() - downY));
            travelledDistance += moveDistance;
            lastMoveX = event.getX();
            lastMoveY = event.getY();
            if (Float.compare(speed, 10.0f) >= 0) {
                touchState = stateFast;
            } else {
                // Speed 2 adds 0.5 - 0.2 = 0.3 and speed 8 subtracts 0.3. A pen held still adds
                // 0.5 per event and reaches slow after 38 events, since 1 + 38 * 0.5 = 20.
                stability += 0.5f;
                stability = stability - speed / 10.0f;
                if (Float.compare(stability, 0.0f) < 0) {
                    touchState = stateFast;
                } else if (Float.compare(stability, 20.0f) >= 0) {
                    touchState = stateSlow;
                } else if (Float.compare(totalDistance, 30.0f) >= 0 || Float.compare(travelledDistance, 30.0f) >= 0) {
                    touchState = stateFast;
                } else {
                    touchState = stateStart;
                }
            }
        } else if (touchState == stateSlow) {
            // Slow waits only for the 30-pixel rules and otherwise stays slow.
            float moveDistance = (float) Math.sqrt((event.getX() - lastMoveX) * (event.getX() - lastMoveX) + (event.getY() - lastMoveY) * (event.getY() - lastMoveY));
            float totalDistance = (float) Math.sqrt((event.getX() - downX) * (event.getX() - downX) + (event.getY() - downY) * (event.getY() - downY));

            travelledDistance += moveDistance;
            lastMoveX = event.getX();
            lastMoveY = event.getY();

            if (Float.compare(totalDistance, 30.0f) >= 0 || Float.compare(travelledDistance, 30.0f) >= 0) {
                touchState = stateFast;
            }
        }
    }

    /**
     * Pushes one sample into every six-slot history. Slots 1-5 shift down to 0-4, and the new
     * position, velocity, physical speed, thickness, opacity, interval, curvature and acceleration
     * go into slot 5. sampleCount then counts the sample. Derived values use slot 4 as the
     * previous sample.
     */
    private void appendSegment(float x, float y, float dt, float thickness, float velocityX, float velocityY, float opacity) {
        for (int i = 1; i < 6; ++i) {
            positions[i - 1][0] = positions[i][0];
            positions[i - 1][1] = positions[i][1];
            velocities[i - 1][0] = velocities[i][0];
            velocities[i - 1][1] = velocities[i][1];
            speedHistory[i - 1] = speedHistory[i];
            pressures[i - 1] = pressures[i];
            opacities[i - 1] = opacities[i];
            segmentLengths[i - 1] = segmentLengths[i];
            curvatures[i - 1] = curvatures[i];
            accelerations[i - 1][0] = accelerations[i][0];
            accelerations[i - 1][1] = accelerations[i][1];
        }

        positions[5][0] = x;
        positions[5][1] = y;
        velocities[5][0] = velocityX;
        velocities[5][1] = velocityY;
        speedHistory[5] = (float) Math.sqrt(mmPerPixelX * velocityX * velocityX * mmPerPixelX +
                mmPerPixelY * velocityY * velocityY * mmPerPixelY);

        // Brush 6 smooths drops larger than 0.15: previous 0.7 and new 0.3 store 0.95 * 0.7 + 0.05
        // * 0.3 = 0.68. Rises and small drops are stored as given.
        if (pressures[4] - thickness > 0.15f && brush.getIndex() == 6) {
            pressures[5] = pressures[4] * 0.95f + 0.05f * thickness;
        } else {
            pressures[5] = thickness;
        }

        opacities[5] = opacity;

        segmentLengths[5] = dt;
        // Angle between the two newest velocity vectors, from acos of their normalized dot
        // product, divided by dt. Velocities (1,0) then (0,1) with dt 10 give (π/2)/10 ≈ 0.157.
        curvatures[5] = (float) Math.acos(
                (velocities[5][0] * velocities[4][0] + velocities[5][1] * velocities[4][1]) /
                        (Math.sqrt(velocities[5][0] * velocities[5][0] + velocities[5][1] * velocities[5][1]) *
                                Math.sqrt(velocities[4][0] * velocities[4][0] + velocities[4][1] * velocities[4][1]))
        ) / segmentLengths[5];
        // A positive cross product makes the curvature negative. For (1,0) then (0,1) the cross
        // product is 0*0 - 1*1 = -1, so the value stays positive.
        if (velocities[5][0] * velocities[4][1] - velocities[5][1] * velocities[4][0] > 0.0)
            curvatures[5] *= -1.0;

        // Acceleration per axis is the velocity change divided by the same interval.
        accelerations[5][0] = (velocities[5][0] - velocities[4][0]) / segmentLengths[5];
        accelerations[5][1] = (velocities[5][1] - velocities[4][1]) / segmentLengths[5];

        ++sampleCount;
    }

    /**
     * Predicts extrapolationCount future positions from the averaged velocity and curvature of the
     * six history slots. The mean velocity times 20 is one step, capped at length 40. Each step is
     * rotated by a further 30 * mean curvature and added to the previous point, starting from the
     * newest position. With zero curvature and mean velocity (3,0), the step 60 is capped to 40,
     * giving (x+40, y), (x+80, y) and (x+120, y).
     */
    private float[] extrapolateControlPoints(
            float[] segmentDurations,
            float[][] positionSamples,
            float[][] velocitySamples,
            float[][] accelerationSamples,
            float[] curvatures,
            float[] strokeWidths,
            int extrapolationCount
    ) {
        float[] extrapolatedPoints = new float[extrapolationCount * 2];
        int index = 0;
        // Each predicted step turns by this factor (30) times the mean curvature.
        double finalStepFactor = 1.5 * 20.0;

        double[] averageVelocity = new double[2];
        for (int i = 0; i < 6; ++i) {
            averageVelocity[0] += velocitySamples[i][0];
            averageVelocity[1] += velocitySamples[i][1];
        }
        averageVelocity[0] /= 6.0;
        averageVelocity[1] /= 6.0;

        double[] averageAcceleration = new double[2];
        for (int i = 0; i < 6; ++i) {
            averageAcceleration[0] += accelerationSamples[i][0];
            averageAcceleration[1] += accelerationSamples[i][1];
        }
        averageAcceleration[0] /= 6.0;
        averageAcceleration[1] /= 6.0;

        double magnitude = Math.sqrt(Math.pow(averageVelocity[0], 2.0) + Math.pow(averageVelocity[1], 2.0));

        double[] velocityMagnitude = new double[6];
        for (int i = 0; i < 6; ++i) {
            velocityMagnitude[i] = Math.sqrt(velocitySamples[i][0] * velocitySamples[i][0] + velocitySamples[i][1] * velocitySamples[i][1]);
        }
        double lastMagnitude = velocityMagnitude[5];
        double residual = (velocityMagnitude[4] + lastMagnitude) / 2.0 * 20.0;
        // Clamp the predicted step length.
        if (magnitude * 20.0 > 40.0) {
            averageVelocity[0] = averageVelocity[0] * 40.0 / (magnitude * 20.0);
            averageVelocity[1] = 40.0 * averageVelocity[1] / (magnitude * 20.0);
        }
        magnitude = Math.sqrt(Math.pow(averageVelocity[0], 2.0) + Math.pow(averageVelocity[1], 2.0));

        double curvature = 0.0;
        for (int j = 5; j >= 0; j--)
            curvature += curvatures[j];
        curvature /= 6.0;
        // If the mean turn per step exceeds 0.1 radians, the velocity is zeroed, so every
        // predicted point lands on the newest position.
        if (Math.abs(curvature * finalStepFactor) > 0.1) {
            averageVelocity[0] = 0.0;
            averageVelocity[1] = 0.0;
            curvature = 0.0;
        }

        double[] velocity = new double[2];
        velocity[0] = averageVelocity[0] * 20.0;
        velocity[1] = averageVelocity[1] * 20.0;

        // First point: the step rotated by one turn angle, added to the newest position.
        extrapolatedPoints[index + 0] = (float) (velocity[0] * Math.cos(finalStepFactor * curvature) -
                velocity[1] * Math.sin(finalStepFactor * curvature));
        extrapolatedPoints[index + 1] = (float) (velocity[0] * Math.sin(finalStepFactor * curvature) +
                velocity[1] * Math.cos(finalStepFactor * curvature));
        extrapolatedPoints[index + 0] += positionSamples[5][0];
        extrapolatedPoints[index + 1] = positionSamples[5][1] + extrapolatedPoints[index + 1];

        for (int i = 1; i < extrapolationCount; ++i) {
            velocity[0] = averageVelocity[0] * 20.0;
            velocity[1] = averageVelocity[1] * 20.0;
            // Point i is the previous point plus the step rotated by (i+1) turn angles, so the
            // predicted path bends steadily.
            extrapolatedPoints[(i * 2) + 0] = (float) (velocity[0] * Math.cos((i + 1) * finalStepFactor * curvature) -
                    velocity[1] * Math.sin((i + 1) * finalStepFactor * curvature));
            extrapolatedPoints[(i * 2) + 1] = (float) (velocity[0] * Math.sin((i + 1) * finalStepFactor * curvature) +
                    velocity[1] * Math.cos((i + 1) * finalStepFactor * curvature));


            extrapolatedPoints[(i * 2) + 0] += extrapolatedPoints[((i - 1) * 2) + 0];
            extrapolatedPoints[(i * 2) + 1] += extrapolatedPoints[((i - 1) * 2) + 1];

        }

        return extrapolatedPoints;
    }

    // strokeState: 0 = stroke start, 1 = middle, 2 = stroke end, 3 = final flush of a short stroke.
    private VertexBuffer generateBrushOperation(float[] controlPoints, boolean reverse, int strokeState) {
        // Dispatches by brush index: 0, 1, 2 and 4 go to Loop-Blinn strips, 6 and 7 to stamps, and
        // any other index logs and returns null. controlPoints is the four-point window, and
        // reverse selects the preview mode used by drawStrokeTail.
        VertexBuffer result = null;
        int brushType = brush.getIndex();
        if (brushType == 0 ||
                brushType == 1 ||
                brushType == 2 ||
                brushType == 4) {
            result = buildLoopBlinnGeometry(controlPoints, reverse, strokeState);
        } else if (brushType == 6 ||
                brushType == 7) {
            result = buildStrokeGeometry(null, controlPoints, reverse, strokeState);
        } else {
            Log.e(logTag, "GenerateBrushOperation() is failed, no matching brushType!" + brushType);
        }
        return result;
    }

    /**
     * Builds stamp geometry for brushes 6 and 7 along one quadratic Bezier of the window. The
     * curve runs from the midpoint of points 1 and 2 to the midpoint of points 2 and 3, with point
     * 2 as control; state 0 starts at point 0 and state 2 ends at point 3 instead. Each stamp is a
     * square made of two triangles, six vertices of x, y, alpha and a corner tag, placed whenever
     * enough physical distance has been covered.
     */
    private VertexBuffer buildStrokeGeometry(float[] outBuffer, float[] controlPoints, boolean reverse, int strokeState) {
        // In state 3 the stamp alpha switches to fixed values.
        boolean finalFlush = strokeState == 3;
        float[] pressure = new float[3];
        float[] opa = new float[3];
        float[][] vel = new float[3][2];

        // Curve start, control and end read thickness, opacity and velocity from history slots 3,
        // 4 and 5, or from means of neighbouring slots, averaged the same way as the positions.
        float[] copyPressures = pressures.clone();
        float[] copyTransparent = opacities.clone();
        float[][] convertedPos = new float[3][2];
        float[][] copyVec = velocities.clone();
        float[] normalizedPoint;
        if (strokeState == 0) {
            // Each point goes through FxUtils.toNormalizedCoords, then has the pan offset removed
            // and is divided by viewScale and the FxUtils scale.
            normalizedPoint = FxUtils.toNormalizedCoords(controlPoints[0], controlPoints[1]);
            convertedPos[0][0] = (normalizedPoint[0] - offsetX) / viewScale / scaleX;
            convertedPos[0][1] = (normalizedPoint[1] - offsetY) / viewScale / scaleY;
            pressure[0] = copyPressures[3];
            opa[0] = copyTransparent[3];
            vel[0][0] = copyVec[3][0];
            vel[0][1] = copyVec[3][1];
        } else {
            normalizedPoint = FxUtils.toNormalizedCoords((controlPoints[2] + controlPoints[4]) / 2.0f, (controlPoints[3] + controlPoints[5]) / 2.0f);
            convertedPos[0][0] = (normalizedPoint[0] - offsetX) / viewScale / scaleX;
            convertedPos[0][1] = (normalizedPoint[1] - offsetY) / viewScale / scaleY;
            pressure[0] = (copyPressures[3] + copyPressures[4]) / 2.0f;
            opa[0] = (copyTransparent[3] + copyTransparent[4]) / 2.0f;
            vel[0][0] = (copyVec[3][0] + copyVec[4][0]) / 2.0f;
            vel[0][1] = (copyVec[3][1] + copyVec[4][1]) / 2.0f;
        }

        normalizedPoint = FxUtils.toNormalizedCoords(controlPoints[4], controlPoints[5]);
        convertedPos[1][0] = (normalizedPoint[0] - offsetX) / viewScale / scaleX;
        convertedPos[1][1] = (normalizedPoint[1] - offsetY) / viewScale / scaleY;
        pressure[1] = copyPressures[4];
        opa[1] = copyTransparent[4];
        vel[1][0] = copyVec[4][0];
        vel[1][1] = copyVec[4][1];

        if (strokeState == 2) {
            normalizedPoint = FxUtils.toNormalizedCoords(controlPoints[6], controlPoints[7]);
            convertedPos[2][0] = (normalizedPoint[0] - offsetX) / viewScale / scaleX;
            convertedPos[2][1] = (normalizedPoint[1] - offsetY) / viewScale / scaleY;
            pressure[2] = copyPressures[5];
            opa[2] = copyTransparent[5];
            vel[2][0] = copyVec[5][0];
            vel[2][1] = copyVec[5][1];
        } else {
            normalizedPoint = FxUtils.toNormalizedCoords((controlPoints[4] + controlPoints[6]) / 2.0f, (controlPoints[5] + controlPoints[7]) / 2.0f);
            convertedPos[2][0] = (normalizedPoint[0] - offsetX) / viewScale / scaleX;
            convertedPos[2][1] = (normalizedPoint[1] - offsetY) / viewScale / scaleY;
            pressure[2] = (copyPressures[4] + copyPressures[5]) / 2.0f;
            opa[2] = (copyTransparent[4] + copyTransparent[5]) / 2.0f;
            vel[2][0] = (copyVec[5][0] + copyVec[4][0]) / 2.0f;
            vel[2][1] = (copyVec[4][1] + copyVec[5][1]) / 2.0f;
        }

        // Step count: the pixel lengths of the curve's two halves along the control polygon, each
        // truncated to an integer, summed, raised to at least 1 and doubled. Halves of 10.7 and
        // 5.2 pixels give (10 + 5) * 2 = 30 steps at t = step/30.
        int localsum = 0;
        float prevPos[][] = new float[2][2];
        if (strokeState == 0) {
            prevPos[0][0] = controlPoints[0];
            prevPos[0][1] = controlPoints[1];
            prevPos[1][0] = controlPoints[4];
            prevPos[1][1] = controlPoints[5];
            localsum += (int) distance2D(prevPos[0], prevPos[1]);
            prevPos[0][0] = controlPoints[4];
            prevPos[0][1] = controlPoints[5];
            prevPos[1][0] = (controlPoints[4] + controlPoints[6]) / 2.0f;
            prevPos[1][1] = (controlPoints[5] + controlPoints[7]) / 2.0f;
            localsum += (int) distance2D(prevPos[0], prevPos[1]);
        } else if (strokeState == 2) {
            prevPos[0][0] = (controlPoints[2] + controlPoints[4]) / 2.0f;
            prevPos[0][1] = (controlPoints[3] + controlPoints[5]) / 2.0f;
            prevPos[1][0] = controlPoints[4];
            prevPos[1][1] = controlPoints[5];
            localsum += (int) distance2D(prevPos[0], prevPos[1]);
            prevPos[0][0] = controlPoints[4];
            prevPos[0][1] = controlPoints[5];
            prevPos[1][0] = controlPoints[6];
            prevPos[1][1] = controlPoints[7];
            localsum += (int) distance2D(prevPos[0], prevPos[1]);
        } else {
            prevPos[0][0] = (controlPoints[2] + controlPoints[4]) / 2.0f;
            prevPos[0][1] = (controlPoints[3] + controlPoints[5]) / 2.0f;
            prevPos[1][0] = controlPoints[4];
            prevPos[1][1] = controlPoints[5];
            localsum += (int) distance2D(prevPos[0], prevPos[1]);
            prevPos[0][0] = controlPoints[4];
            prevPos[0][1] = controlPoints[5];
            prevPos[1][0] = (controlPoints[4] + controlPoints[6]) / 2.0f;
            prevPos[1][1] = (controlPoints[5] + controlPoints[7]) / 2.0f;
            localsum += (int) distance2D(prevPos[0], prevPos[1]);
        }

        localsum = Math.max(1, localsum) * 2;
        float size = PenStyle.defaultWidth / viewScale;
        float prev[] = new float[2];
        prev[0] = -100;
        prev[1] = -100;

        int count = 0;
        // State 2 adds one step so that t reaches 1 and the curve's end point is sampled.
        // Otherwise the last t is just below 1, and the next segment's t = 0 covers that point.
        int queryCount = localsum;
        if (strokeState == 2) queryCount += 1;
        // Room for one stamp per step at 24 floats each; only the first count * 24 floats get
        // filled.
        float[] tempVertices = new float[queryCount * 24];
        int brushIndex = this.brush.getIndex();

        if (!reverse) {
            float alpha = 0.0f;
            float spacing = 0.0f;
            // Continues from the previous call's last curve point, alpha and stamp spacing, so
            // spacing carries across segment boundaries. A value of -100 in carryOver[0] means
            // start fresh.
            if (carryOver[0] > -10.0f) {
                prev[0] = carryOver[0];
                prev[1] = carryOver[1];
                alpha = carryOver[2];
                spacing = carryOver[3];
            }

            for (int step = 0; step < queryCount; step++) {
                float p[] = this.quadraticBezier(convertedPos[0], convertedPos[1], convertedPos[2], (float) step / localsum);
                float[] v3prev = new float[2];
                // The previous and current points are converted back to physical units by undoing
                // the NDC scale, zoom and FxUtils scale, so spacing is compared in physical units.
                v3prev[0] = viewScale * scaleX * prev[0] / ndcScaleX;
                v3prev[1] = viewScale * scaleY * prev[1] / ndcScaleY;
                float[] v3p = new float[2];
                v3p[0] = viewScale * scaleX * p[0] / ndcScaleX;
                v3p[1] = viewScale * scaleY * p[1] / ndcScaleY;
                // Thickness, opacity and velocity are interpolated linearly over the steps from
                // the curve start to its end.
                float pre = pressure[0] + (pressure[2] - pressure[0]) * step / localsum;
                float tra = (opa[2] - opa[0]) * step / localsum + opa[0];
                float[] vec = {
                        vel[0][0] + (vel[2][0] - vel[0][0]) * step / localsum,
                        vel[0][1] + (vel[2][1] - vel[0][1]) * step / localsum};

                float dist = distance2D(v3prev, v3p);
                // Jumps of 5 units or more, such as the first step from the -100 start point, do
                // not count toward spacing.
                if (dist < 5.0) {
                    spacingAccumulator = dist + spacingAccumulator;
                }

                // Spacing rule. Brush 6 needs the smaller of tipRadius/1.3 and the previous
                // stamp's half diagonal, so its first stamp (spacing 0) is placed at once. Brush 7
                // needs (widthLevel * 0.085 + 0.03) / 1.2; width 50 gives (0.0425 + 0.03) / 1.2 ≈
                // 0.060. The test p[0] > -10 skips points that quadraticBezier replaced with -100.
                float widthLevel = brush.getWidth() / 100.0f;
                // Tip radius: pressureToWidth of the thickness times tan(apexAngle/2). Thickness
                // 0.5 gives width 2, and with apexAngle about 0.5236 this is 2 * tan(0.2618) ≈
                // 0.536.
                float tipRadius = pressureToWidth(pre) * (float) Math.tan(apexAngle / 2.0);
                // A new stamp is placed once enough distance has accumulated.
                if ((brushIndex == 6 ? Math.min(tipRadius / 1.3F, spacing / 1.0F) : (widthLevel * 0.085F + 0.03F) / 1.2F) <= spacingAccumulator
                        && p[0] > -10.0) {
                    float sx, sy;
                    // Brush 6 takes its alpha from the speed-dependent damping in
                    // smoothWidthSample and its size from the tip radius. velocity here is the
                    // interpolated pixel velocity converted to physical units in the stroke's
                    // space.
                    if (brushIndex == 6) {
                        float level = Math.min(1.0f, brush.getWidth() / 100.0f);
                        float wx = mmPerPixelX * vec[0] / viewScale / scaleX;
                        float wy = mmPerPixelY * vec[1] / viewScale / scaleY;
                        float velocity = (float) Math.sqrt(wx * wx + wy * wy);
                        float p1[] = brush.getRgba();
                        float[] sample = smoothWidthSample(pre, level, p1[3], spacingAccumulator, velocity);
                        // In the final flush, brush 6 uses the stroke alpha times opacity, but at
                        // least 0.4 of the stroke alpha.
                        alpha = finalFlush ? Math.max(0.4f * p1[3], p1[3] * tra) : sample[0];
                        sx = sample[1];
                        sy = sample[2];
                    } else {
                        // Brush 7 uses a fixed size from the width level and an alpha averaged
                        // over the last three opacities.
                        float[] sample = smoothPressureSample(pre, tra, brush.getWidth() / 100.0f);
                        alpha = finalFlush ? 0.8f : sample[0];
                        sx = sample[1];
                        sy = sample[2];
                    }
                    // Orientation: v1 is the travel direction from the previous curve point and v2
                    // its left perpendicular. Their normalized sum d points diagonally, so the
                    // corners p ± d*s and p ± perp(d)*s form a square whose sides run along and
                    // across the direction of travel.
                    float[] v1 = new float[2];
                    float[] v2 = new float[2];
                    v1[0] = p[0] - prev[0];
                    v1[1] = p[1] - prev[1];
                    v2[0] = -v1[1];
                    v2[1] = v1[0];
                    float[] nv1 = normalize2D(v1);
                    float[] nv2 = normalize2D(v2);
                    nv1[0] += nv2[0];
                    nv1[1] = nv2[1] + nv1[1];
                    int index = count * 24;

                    // Two triangles, (A, B, C) and (A, C, D), with corner tags 0.0, 0.5, 1.5 and
                    // 1.0; the air vertex shader turns these into texture (0,0), (0,1), (1,1) and
                    // (1,0). sx and sy scale x and y separately because the NDC scale differs per
                    // axis.
                    tempVertices[index + 0] = p[0] - nv1[0] * sx;
                    tempVertices[index + 1] = p[1] - nv1[1] * sy;
                    tempVertices[index + 2] = alpha;
                    tempVertices[index + 3] = 0.0f;

                    index += 4;
                    tempVertices[index + 0] = p[0] - nv1[1] * sx;
                    tempVertices[index + 1] = p[1] + nv1[0] * sy;
                    tempVertices[index + 2] = alpha;
                    tempVertices[index + 3] = 0.5f;

                    index += 4;
                    tempVertices[index + 0] = p[0] + nv1[0] * sx;
                    tempVertices[index + 1] = p[1] + nv1[1] * sy;
                    tempVertices[index + 2] = alpha;
                    tempVertices[index + 3] = 1.5f;

                    index += 4;
                    tempVertices[index + 0] = p[0] - nv1[0] * sx;
                    tempVertices[index + 1] = p[1] - nv1[1] * sy;
                    tempVertices[index + 2] = alpha;
                    tempVertices[index + 3] = 0.0f;

                    index += 4;
                    tempVertices[index + 0] = p[0] + nv1[0] * sx;
                    tempVertices[index + 1] = p[1] + nv1[1] * sy;
                    tempVertices[index + 2] = alpha;
                    tempVertices[index + 3] = 1.5f;

                    index += 4;
                    tempVertices[index + 0] = p[0] + nv1[1] * sx;
                    tempVertices[index + 1] = p[1] - nv1[0] * sy;
                    tempVertices[index + 2] = alpha;
                    tempVertices[index + 3] = 1.0f;

                    strokeParity = !strokeParity;

                    // The next spacing is half the stamp's extent back in physical units:
                    // sqrt(sx'^2 + sy'^2) / 2.
                    float scaledX = sx * (viewScale * scaleX) / ndcScaleX;
                    float scaledY = sy * (viewScale * scaleY) / ndcScaleY;
                    spacing = (float) Math.sqrt(scaledY * scaledY / 4.0F + scaledX * scaledX / 4.0F);

                    spacingAccumulator = 0.0f;
                    count++;
                }
                prev = p.clone();
            }

            // Saved for the next call, which resumes from this last curve point.
            carryOver[0] = prev[0];
            carryOver[1] = prev[1];
            carryOver[2] = alpha;
            carryOver[3] = spacing;

            // Passes count * 24, the number of floats written. Returns null when the segment was
            // too short for any stamp.
            return count == 0 ? null : new VertexBuffer(tempVertices, count * 4 * 6);
        }

        // Preview geometry: uses its own spacing and leaves the carry-over state untouched.
        float travelled = 0.0f;
        // Preview mode: a local travelled distance replaces spacingAccumulator, and a stamp is
        // placed once travelled exceeds half the previous spacing. Spacing starts at 0, so the
        // first step with any movement stamps. The final-flush alpha rules do not apply here.
        float spacing = 0.0f;
        for (int step = 0; step < queryCount; step++) {
            float p[] = this.quadraticBezier(convertedPos[0], convertedPos[1], convertedPos[2], (float) step / localsum);
            float dist = distance2D(
                    new float[]{viewScale * scaleX * prev[0] / ndcScaleX, viewScale * scaleY * prev[1] / ndcScaleY},
                    new float[]{viewScale * scaleX * p[0] / ndcScaleX, viewScale * scaleY * p[1] / ndcScaleY});
            if (dist < 5.0) {
                travelled += dist;
            }
            if (spacing / 2.0f < travelled && p[0] > -10.0) {
                float pre = (pressure[2] - pressure[0]) * step / localsum + pressure[0];
                float tra = opa[0] + (opa[2] - opa[0]) * step / localsum;
                float[] vec = {
                        vel[0][0] + (vel[2][0] - vel[0][0]) * step / localsum,
                        vel[0][1] + (vel[2][1] - vel[0][1]) * step / localsum};
                float alpha;
                float sx;
                float sy;
                if (brushIndex == 6) {
                    float wx = mmPerPixelX * vec[0] / viewScale / scaleX;
                    float wy = vec[1] * mmPerPixelY / viewScale / scaleY;
                    float velocity = (float) Math.sqrt(wx * wx + wy * wy);
                    float[] p1 = brush.getRgba();
                    // Passes travelled as the interval, where the normal mode passes
                    // spacingAccumulator.
                    float[] sample = smoothWidthSample(pre, Math.min(1.0f, brush.getWidth() / 100.0f), p1[3], travelled, velocity);
                    alpha = sample[0];
                    sx = sample[1];
                    sy = sample[2];
                } else {
                    float[] sample = smoothPressureSample(pre, tra, brush.getWidth() / 100.0f);
                    alpha = sample[0];
                    sx = sample[1];
                    sy = sample[2];
                }
                float[] v1 = new float[2];
                float[] v2 = new float[2];
                v1[0] = p[0] - prev[0];
                v1[1] = p[1] - prev[1];
                v2[0] = -v1[1];
                v2[1] = v1[0];
                float[] nv1 = normalize2D(v1);
                float[] nv2 = normalize2D(v2);
                nv1[0] += nv2[0];
                nv1[1] = nv2[1] + nv1[1];
                int index = count * 24;

                tempVertices[index + 0] = p[0] - nv1[0] * sx;
                tempVertices[index + 1] = p[1] - nv1[1] * sy;
                tempVertices[index + 2] = alpha;
                tempVertices[index + 3] = 0.0f;

                index += 4;
                tempVertices[index + 0] = p[0] - nv1[1] * sx;
                tempVertices[index + 1] = p[1] + nv1[0] * sy;
                tempVertices[index + 2] = alpha;
                tempVertices[index + 3] = 0.5f;

                index += 4;
                tempVertices[index + 0] = p[0] + nv1[0] * sx;
                tempVertices[index + 1] = p[1] + nv1[1] * sy;
                tempVertices[index + 2] = alpha;
                tempVertices[index + 3] = 1.5f;

                index += 4;
                tempVertices[index + 0] = p[0] - nv1[0] * sx;
                tempVertices[index + 1] = p[1] - nv1[1] * sy;
                tempVertices[index + 2] = alpha;
                tempVertices[index + 3] = 0.0f;

                index += 4;
                tempVertices[index + 0] = p[0] + nv1[0] * sx;
                tempVertices[index + 1] = p[1] + nv1[1] * sy;
                tempVertices[index + 2] = alpha;
                tempVertices[index + 3] = 1.5f;

                index += 4;
                tempVertices[index + 0] = p[0] + nv1[1] * sx;
                tempVertices[index + 1] = p[1] - nv1[0] * sy;
                tempVertices[index + 2] = alpha;
                tempVertices[index + 3] = 1.0f;

                float scaledX = sx * (viewScale * scaleX) / ndcScaleX;
                float scaledY = sy * (viewScale * scaleY) / ndcScaleY;
                spacing = (float) Math.sqrt(scaledY * scaledY / 4.0F + scaledX * scaledX / 4.0F);
                travelled = 0.0f;
                count++;
            }
            prev = p.clone();
        }

        // Only the written floats are copied, so an empty preview returns an empty buffer rather
        // than null.
        float[] returnVertices = new float[count * 24];
        for (int index = 0; index < count * 24; index++) {
            returnVertices[index] = tempVertices[index];
        }

        return new VertexBuffer(returnVertices);
    }

    /**
     * Writes one four-float vertex (x, y, alpha factor, type tag) and returns the next write
     * index, so calls can be chained.
     */
    private static int putVertex(float[] buffer, int index, float x, float y, float alpha, float type) {
        buffer[index + 0] = x;
        buffer[index + 1] = y;
        buffer[index + 2] = alpha;
        buffer[index + 3] = type;
        return index + 4;
    }

    /**
     * Builds one segment of a solid stroke for the Loop-Blinn shaders. For each of the first three
     * window points it finds the direction to the next point and places left and right edge
     * points, offset by a thickness-scaled width. Each side of the outline is a quadratic curve
     * from the midpoint of edges 0 and 1 to the midpoint of edges 1 and 2, with edge 1 as control.
     * Turns of 150 degrees or more get special layouts. Returns null if any checked coordinate is
     * NaN or infinite.
     */
    private VertexBuffer buildLoopBlinnGeometry(float[] controlPoints, boolean reverse, int strokeState) {
        // Copy taken before anything below writes prevEndpoints.
        float[] savedEndpoints = this.prevEndpoints.clone();
        float[] copyPressures = this.pressures.clone();
        // Edge offsets use pressureWindow[i+1], history slots 3 to 5, for window point i, while
        // vertex alpha uses alphas[i], opacity slots 2 to 4.
        float[] pressureWindow = {copyPressures[2], copyPressures[3], copyPressures[4], copyPressures[5]};
        float[] copyOpacities = this.opacities.clone();
        float[] alphas = {copyOpacities[2], copyOpacities[3], copyOpacities[4], copyOpacities[5]};
        // width is the pen's default width divided by the zoom. height multiplies it by
        // viewWidth/viewHeight; for example, 1080 by 2160 gives height = width / 2.
        float width = PenStyle.defaultWidth / viewScale;
        float[] edges = new float[12];
        float height = width * ((float) viewWidth / viewHeight);
        double[][] leftNormal = new double[3][2];
        double[][] rightNormal = new double[3][2];
        double[][] centers = new double[3][2];
        double[][] refDir = new double[3][2];
        int brushIndex = this.brush.getIndex();

        for (int i = 0; i < 3; i++) {
            float[] convertedMin = FxUtils.toNormalizedCoords(
                    controlPoints[(i * 2) + 0],
                    controlPoints[(i * 2) + 1]
            );
            convertedMin[0] = (convertedMin[0] - offsetX) / this.viewScale / scaleX;
            convertedMin[1] = (convertedMin[1] - offsetY) / this.viewScale / scaleY;
            float[] convertedMax = FxUtils.toNormalizedCoords(
                    controlPoints[(i * 2) + 2],
                    controlPoints[(i * 2) + 3]
            );
            convertedMax[0] = (convertedMax[0] - offsetX) / this.viewScale / scaleX;
            convertedMax[1] = (convertedMax[1] - offsetY) / this.viewScale / scaleY;
            // Direction from point i to point i+1 in stroke coordinates.
            refDir[i][0] = convertedMax[0] - convertedMin[0];
            refDir[i][1] = convertedMax[1] - convertedMin[1];
            // A repeated point has no direction. Outside preview mode a random direction is used
            // so the normals below stay defined, with 0.5 replacing a component that is exactly
            // zero.
            if (refDir[i][0] == 0.0 && refDir[i][1] == 0.0 && !reverse) {

                refDir[i][0] = Math.random() - 0.5;
                if (refDir[i][0] == 0.0)
                    refDir[i][0] = 0.5;

                refDir[i][1] = Math.random() - 0.5;
                if (refDir[i][1] == 0.0)
                    refDir[i][1] = 0.5;
            }

            // Index 5 uses a fixed diagonal direction.
            if (brushIndex == 5) {
                refDir[i][0] = -0.5;
                refDir[i][1] = 0.5;
            }

            // Normalized, with the length floored at 1e-5.
            double length = Math.max(1.0E-5, Math.sqrt(Math.pow(refDir[i][0], 2.0) + Math.pow(refDir[i][1], 2.0)));
            refDir[i][0] /= length;
            refDir[i][1] /= length;
            // The left and right normals are the direction rotated by +90 and -90 degrees.
            leftNormal[i] = rotateVector(refDir[i], 1.5707964F);
            rightNormal[i] = rotateVector(refDir[i], -1.5707964F);

            // Each edge sits a quarter of the width (or height) times thickness from the point:
            // width 0.04 and thickness 0.5 give 0.04 / 2 * 0.5 / 2 = 0.005.
            float halfWidth = width / 2.0f * pressureWindow[i + 1];
            float halfHeight = height / 2.0f * pressureWindow[i + 1];

            centers[i][0] = convertedMin[0];
            centers[i][1] = convertedMin[1];
            // For each point i, edges holds left x, left y, right x and right y at indexes 4i to
            // 4i+3.
            edges[i * 4 + 0] = (float) (centers[i][0] + leftNormal[i][0] * (halfWidth / 2.0f));
            edges[i * 4 + 1] = (float) (centers[i][1] + leftNormal[i][1] * (halfHeight / 2.0f));
            edges[i * 4 + 2] = (float) (centers[i][0] + rightNormal[i][0] * (halfWidth / 2.0f));
            edges[i * 4 + 3] = (float) (halfHeight / 2.0f * rightNormal[i][1] + centers[i][1]);
        }
        // Continue from the edges of the previous segment.
        if (savedEndpoints[0] > -5.0f && !reverse) {
            // The previous call saved the edges of its points 1 and 2. When the window has moved
            // by one point, those are this call's points 0 and 1, so consecutive segments share
            // those vertices.
            for (int i = 0; i < 8; i++) {
                edges[i] = savedEndpoints[i];
            }
        }

        // Angle between the first and second segment directions. At 2.618 radians (150 degrees) or
        // more, the stroke doubles back and the reverseTip layout is used.
        double d0x = refDir[1][0];
        double d0y = refDir[1][1];
        double d1x = refDir[0][0];
        double d1y = refDir[0][1];
        double backward = Math.acos((d0x * d1x + d0y * d1y) / (Math.sqrt(d0x * d0x + d0y * d0y) * Math.sqrt(d1x * d1x + d1y * d1y)));
        float widthFactor = 1.0f;
        boolean reverseTip;
        if (Math.abs(backward) >= 2.6179938779914944) {
            // At a stroke start that doubles back, the first three alphas become 0.
            if (strokeState == 0) {
                alphas[0] = 0.0f;
                alphas[1] = 0.0f;
                alphas[2] = 0.0f;
            }
            // widthFactor is the cross product of the two directions; its sign chooses between two
            // mirrored reverse-tip layouts.
            widthFactor = (float) ((d0x * d1y - d0y * d1x) * 1.0F);
            reverseTip = true;
        } else {
            reverseTip = false;
        }

        double d2x = refDir[2][0];
        double d2y = refDir[2][1];
        double d3x = refDir[1][0];
        double d3y = refDir[1][1];
        boolean jointAdjusted;
        // The same 150-degree test, between the second and third directions; when it holds, the
        // left and right edge points of point 2 are swapped.
        if (Math.abs(Math.acos((d2x * d3x + d2y * d3y) / (Math.sqrt(d2x * d2x + d2y * d2y) * Math.sqrt(d3y * d3y + d3x * d3x))))
                >= 2.6179938779914944) {
            float tempX = edges[8];
            float tempY = edges[9];
            edges[8] = edges[10];
            edges[9] = edges[11];
            edges[10] = tempX;
            edges[11] = tempY;
            jointAdjusted = true;
        } else {
            jointAdjusted = false;
        }

        // For thickness above 0.2 and no sharp turns, neighbouring cross lines (left-to-right edge
        // lines at consecutive points) are tested for an intersection inside the earlier line's
        // bounding box. When one is found, the edge point on the crossing side is pulled onto the
        // earlier point's edge so the quad between them does not twist. The loop starts at pair 2
        // when edges 0 and 1 came from the previous segment, leaving those as saved.
        if (copyPressures[3] > 0.2f && !jointAdjusted && !reverseTip) {
            for (int i2 = prevEndpoints[0] > -5.0f && !reverse ? 2 : 1; i2 < 3; i2++) {
                double p1[] = new double[4];
                double p2[] = new double[4];
                double a1[] = new double[2];
                double a2[] = new double[2];
                int prevIndex = i2 - 1;
                p1[0] = edges[i2 * 4 + 0];
                p1[1] = edges[i2 * 4 + 1];
                p1[2] = edges[i2 * 4 + 2];
                p1[3] = edges[i2 * 4 + 3];
                p2[0] = edges[prevIndex * 4 + 0];
                p2[1] = edges[prevIndex * 4 + 1];
                p2[2] = edges[prevIndex * 4 + 2];
                p2[3] = edges[prevIndex * 4 + 3];
                a1[0] = p1[2] - p1[0];
                a1[1] = p1[3] - p1[1];
                a2[0] = p2[2] - p2[0];
                a2[1] = p2[3] - p2[1];
                double p3[] = new double[2];
                if (this.intersectLines(p1[0], p1[1], p1[2], p1[3], p2[0], p2[1], p2[2], p2[3], p3)
                        && p3[0] > Math.min(p2[0], p2[2]) && p3[0] < Math.max(p2[0], p2[2])
                        && p3[1] > Math.min(p2[1], p2[3]) && p3[1] < Math.max(p2[1], p2[3])) {
                    // The sign of the cross product of the two cross lines decides whether the
                    // left or the right edge is collapsed.
                    if (a1[0] * a2[1] - a1[1] * a2[0] < 0.0) {
                        edges[i2 * 4 + 0] = edges[prevIndex * 4 + 0];
                        edges[i2 * 4 + 1] = edges[prevIndex * 4 + 1];
                    } else {
                        edges[i2 * 4 + 2] = edges[prevIndex * 4 + 2];
                        edges[i2 * 4 + 3] = edges[prevIndex * 4 + 3];
                    }
                }
            }
        }
        // Curve end points: midpoints of the left edges of points 0-1 and 1-2 go to slots 0-1 and
        // 4-5, and of the right edges to 2-3 and 6-7. Point 1's edges, at edges 4-5 and 6-7, are
        // the control points.
        float[] newPos = {
                (edges[0] + edges[4]) / 2.0f, (edges[1] + edges[5]) / 2.0f,
                (edges[2] + edges[6]) / 2.0f, (edges[3] + edges[7]) / 2.0f,
                (edges[4] + edges[8]) / 2.0f, (edges[5] + edges[9]) / 2.0f,
                (edges[6] + edges[10]) / 2.0f, (edges[7] + edges[11]) / 2.0f};
        double p11x = newPos[4] - newPos[0];
        double p11y = newPos[5] - newPos[1];
        double p12x = edges[4] - newPos[0];
        double p12y = edges[5] - newPos[1];
        // leftCross and rightCross are cross products of each side's chord with the vector to its
        // control point. Their signs tell on which side of the chord each control point lies, and
        // they pick the curve tags and the fill layout.
        double leftCross = p11x * p12y - p11y * p12x;

        double p21x = newPos[6] - newPos[2];
        double p21y = newPos[7] - newPos[3];
        double p22x = edges[6] - newPos[2];
        double p22y = edges[7] - newPos[3];
        double rightCross = p21x * p22y - p22x * p21y;

        float[] triBuffer;
        int triangleCount;
        // Buffer size follows the layout, at 12 floats per triangle. Reverse tips use 5 triangles.
        // A middle segment has 2 curve triangles plus 3 fill triangles, or 4 or 2 fill triangles
        // when the signs differ. States other than 1 add room for two cap curves and a closing
        // triangle, giving 8, 9 or 7.
        if (reverseTip) {
            triBuffer = new float[60];
            triangleCount = 5;
        } else if (strokeState != 1) {
            if (leftCross * rightCross <= 0.0) {
                if (leftCross <= 0.0 && rightCross >= 0.0) {
                    triBuffer = new float[108];
                    triangleCount = 9;
                } else {
                    triBuffer = new float[84];
                    triangleCount = 7;
                }
            } else {
                triBuffer = new float[96];
                triangleCount = 8;
            }
        } else if (leftCross * rightCross <= 0.0) {
            if (leftCross <= 0.0 && rightCross >= 0.0) {
                triBuffer = new float[72];
                triangleCount = 6;
            } else {
                triBuffer = new float[48];
                triangleCount = 4;
            }
        } else {
            triBuffer = new float[60];
            triangleCount = 5;
        }

        // Vertex alphas at the curve ends are means of neighbouring opacities; point 1's center
        // and edges use alphas[1].
        float alpha01 = (alphas[0] + alphas[1]) / 2.0f;
        float alpha12 = (alphas[1] + alphas[2]) / 2.0f;
        float centerX = (float) centers[1][0];
        float centerY = (float) centers[1][1];
        int vertexIndex = 0;

        // Reverse tip: curve and fill triangles are built around point 1's center from midpoints
        // of crossed edge pairs, and the sign of widthFactor mirrors the layout.
        if (reverseTip) {
            float cpts[] = new float[8];
            if (widthFactor >= 0.0f) {
                cpts[0] = (edges[0] + edges[6]) / 2.0f;
                cpts[1] = (edges[1] + edges[7]) / 2.0f;
                cpts[2] = (edges[2] + edges[4]) / 2.0f;
                cpts[3] = (edges[3] + edges[5]) / 2.0f;
                cpts[4] = (edges[6] + edges[10]) / 2.0f;
                cpts[5] = (edges[7] + edges[11]) / 2.0f;
                cpts[6] = (edges[4] + edges[8]) / 2.0f;
                cpts[7] = (edges[5] + edges[9]) / 2.0f;

                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[0], cpts[1], alpha01, 2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, centerX, centerY, alphas[1], 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], 4.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[2], cpts[3], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[6], cpts[7], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, centerX, centerY, alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, centerX, centerY, alphas[1], 2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[6], cpts[7], alpha12, 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], 4.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[0], cpts[1], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[2], cpts[3], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, centerX, centerY, alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[2], cpts[3], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[4], cpts[5], alphas[1], 5.0f);
                putVertex(triBuffer, vertexIndex, cpts[6], cpts[7], alpha01, 5.0f);
            } else {
                cpts[0] = (edges[2] + edges[4]) / 2.0f;
                cpts[1] = (edges[3] + edges[5]) / 2.0f;
                cpts[2] = (edges[0] + edges[6]) / 2.0f;
                cpts[3] = (edges[1] + edges[7]) / 2.0f;
                cpts[4] = (edges[4] + edges[8]) / 2.0f;
                cpts[5] = (edges[5] + edges[9]) / 2.0f;
                cpts[6] = (edges[6] + edges[10]) / 2.0f;
                cpts[7] = (edges[7] + edges[11]) / 2.0f;

                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[0], cpts[1], alpha01, 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], 4.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, centerX, centerY, alphas[1], 2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[2], cpts[3], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, centerX, centerY, alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[6], cpts[7], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[6], cpts[7], alpha12, 2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, centerX, centerY, alphas[1], 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], 4.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[0], cpts[1], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, centerX, centerY, alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[2], cpts[3], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[2], cpts[3], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, cpts[6], cpts[7], alpha12, 5.0f);
                putVertex(triBuffer, vertexIndex, cpts[4], cpts[5], alphas[1], 5.0f);
            }
        } else {
            // Curved edge triangles; the sign of the type marks the curve's orientation.
            if (leftCross > 0.0) {
                // Left side: a positive leftCross gives tags 2, 3 and 4 to the start, end and
                // control. Otherwise the tags are negated and reordered, which makes the shader
                // keep the other side of the curve.
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[0], newPos[1], alpha01, 2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], 4.0f);
            } else {
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[0], newPos[1], alpha01, -3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], -4.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, -2.0f);
            }
            // Right side: tags are negative when rightCross is positive and positive otherwise,
            // the opposite of the left side's rule.
            if (rightCross > 0.0) {
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, -2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[6], newPos[7], alpha12, -3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], -4.0f);
            } else {
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], 4.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[6], newPos[7], alpha12, 2.0f);
            }

            // Round caps at the start or end of the stroke.
            if (strokeState == 0) {
                // Start cap: two curve triangles from point 0's center to the left and right chord
                // starts, with point 0's edges as controls. A closing solid triangle is added
                // after the fill.
                vertexIndex = putVertex(triBuffer, vertexIndex, (float) centers[0][0], (float) centers[0][1], alphas[0], 2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[0], newPos[1], alpha01, 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[0], edges[1], alphas[0], 4.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, (float) centers[0][0], (float) centers[0][1], alphas[0], 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[2], edges[3], alphas[0], 4.0f);
            } else if (strokeState == 2) {
                // End cap: the same construction at point 2, using its center and edges 8 to 11.
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], (alphas[2] + alphas[1]) / 2.0f, 2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, (float) centers[2][0], (float) centers[2][1], alphas[2], 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[8], edges[9], alphas[2], 4.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, (float) centers[2][0], (float) centers[2][1], alphas[2], 2.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[6], newPos[7], alpha12, 3.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[10], edges[11], alphas[2], 4.0f);
            } else {
                // A middle segment has no cap; after the two curve triangles the index is already
                // 24 (6 vertices × 4 floats).
                vertexIndex = 24;
            }

            // Solid interior triangles.
            if (leftCross * rightCross <= 0.0) {
                // leftCross <= 0 and rightCross >= 0: both control points join the fill, four
                // triangles. Other mixed signs: only the two chords, two triangles.
                if (leftCross <= 0.0 && rightCross >= 0.0) {
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[0], newPos[1], alpha01, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[6], newPos[7], alpha12, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, 5.0f);
                } else {
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[0], newPos[1], alpha01, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[6], newPos[7], alpha12, 5.0f);
                    vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, 5.0f);
                }
            } else if (leftCross > 0.0) {
                // Both positive: the fill includes only the right control point. Both negative, in
                // the branch below: it includes only the left control point.
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[0], newPos[1], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[0], newPos[1], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[6], edges[7], alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[6], newPos[7], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, 5.0f);
            } else {
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[0], newPos[1], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[6], newPos[7], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, edges[4], edges[5], alphas[1], 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[6], newPos[7], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, 5.0f);
            }

            // Closing solid triangle between the chord starts or ends and the cap center.
            if (strokeState == 0) {
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[2], newPos[3], alpha01, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[0], newPos[1], alpha01, 5.0f);
                putVertex(triBuffer, vertexIndex, (float) centers[0][0], (float) centers[0][1], alphas[0], 5.0f);
            } else if (strokeState == 2) {
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[4], newPos[5], alpha12, 5.0f);
                vertexIndex = putVertex(triBuffer, vertexIndex, newPos[6], newPos[7], alpha12, 5.0f);
                putVertex(triBuffer, vertexIndex, (float) centers[2][0], (float) centers[2][1], alphas[2], 5.0f);
            }
        }

        // Outside preview mode, the edges of points 1 and 2 are saved for the next segment. When
        // point 2 was swapped above, its edges are stored in their pre-swap left/right order.
        if (!reverse) {
            this.prevEndpoints[0] = edges[4];
            this.prevEndpoints[1] = edges[5];
            this.prevEndpoints[2] = edges[6];
            this.prevEndpoints[3] = edges[7];
            if (jointAdjusted) {
                this.prevEndpoints[4] = edges[10];
                this.prevEndpoints[5] = edges[11];
                this.prevEndpoints[6] = edges[8];
                this.prevEndpoints[7] = edges[9];
            } else {
                this.prevEndpoints[4] = edges[8];
                this.prevEndpoints[5] = edges[9];
                this.prevEndpoints[6] = edges[10];
                this.prevEndpoints[7] = edges[11];
            }
        }

        // Checks x and y of every vertex of the counted triangles, at offsets 0, 1, 4, 5, 8 and 9
        // of each 12 floats. One bad value discards the whole piece, although prevEndpoints has
        // already been written above.
        boolean isValid = true;
        for (int i = 0; i < triangleCount; i++) {
            if (Float.isNaN(triBuffer[i * 12 + 0]) || Float.isNaN(triBuffer[i * 12 + 1]) || Float.isNaN(triBuffer[i * 12 + 4]) || Float.isNaN(triBuffer[i * 12 + 5]) || Float.isNaN(triBuffer[i * 12 + 8]) || Float.isNaN(triBuffer[i * 12 + 9])) {
                isValid = false;
                break;
            }

            if (Float.isInfinite(triBuffer[i * 12 + 0]) || Float.isInfinite(triBuffer[i * 12 + 1]) || Float.isInfinite(triBuffer[i * 12 + 4]) || Float.isInfinite(triBuffer[i * 12 + 5]) || Float.isInfinite(triBuffer[i * 12 + 8]) || Float.isInfinite(triBuffer[i * 12 + 9])) {
                isValid = false;
                break;
            }
        }

        if (!isValid)
            return null;

        return new VertexBuffer(triBuffer);
    }

    /**
     * Maps a sample to the thickness factor stored in pressures, with bump = width/100 + 0.11
     * (width 50 gives 0.61). With a stylus, brushes 1 and 2 follow pressure, brush 6 keeps the raw
     * pressure and the rest depend on width. With other tools pressure is ignored, and brushes 1
     * and 2 thin out with speed.
     */
    private float computeThickness(float pressure, float speed) {
        int brushType = brush.getIndex();
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
            float bump = (brush.getWidth() / 100.0f) + 0.11f;

            switch (brushType) {
                case 0:
                    pressure = Math.max(0.1f, bump);
                    break;
                case 1: {
                    float rx = 0.7f * bump;
                    // Brush 1 with a stylus ranges from 0.3 * bump at pressure 0.1 or less up to
                    // bump at pressure 1. Bump 0.61 and pressure 0.55 give 0.183 + 0.427 * 0.5 ≈
                    // 0.397.
                    pressure = bump - rx + rx * (Math.max(0.0f, pressure - 0.1f) / 0.9f);
                    break;
                }
                case 2:
                    // Brush 2 with a stylus ranges from 0.1 at pressure 0.05 or less up to bump at
                    // pressure 1.
                    pressure = 0.1f + (bump - 0.1f) * (Math.max(0.0f, pressure - 0.05f) / 0.95f);
                    break;
                case 3:
                    pressure = bump;
                    break;
                case 4:
                    pressure = bump;
                    break;
                case 6:
                    break;
                case 7:
                    pressure = Math.max(0.05f, Math.min(1.0f, brush.getWidth() / 100.0f * 1.2f));
                    break;
                default:
                    pressure = bump;
                    break;
            }
        } else {
            // ax falls linearly from 1 at speed 1.5 or less to 0 at speed 21.5 or more
            // (pixels/ms); speed 11.5 gives 0.5.
            float ax = 1.0f - Math.min(20.0f, Math.max(0.0f, speed - 1.5f)) / 20.0f;
            pressure = (brush.getWidth() / 100.0f) + 0.11f;

            switch (brushType) {
                case 0:
                    pressure = Math.max(0.1f, pressure);
                    break;
                case 1: {
                    float rx = 0.7f * pressure;
                    // Keeps 30% of the width plus ax times the other 70%: 0.61 at ax 0.5 gives
                    // 0.183 + 0.2135 ≈ 0.397.
                    pressure = pressure - rx + ax * rx;
                    break;
                }
                case 2:
                    // Ranges from the full width when slow down to 0.1 when fast.
                    pressure = 0.1f + ax * (pressure - 0.1f);
                    break;
                case 6:
                    // Finger air-brush strokes use a fixed 0.7.
                    pressure = 0.7f;
                    break;
                case 7:
                    pressure = Math.max(0.05f, Math.min(1.0f, brush.getWidth() / 100.0f * 1.2f));
                    break;
                default:
                    break;
            }
        }

        return pressure;
    }

    /**
     * Opacity per sample, fixed per brush except for brush 2, which follows stylus pressure or,
     * for other tools, falls with speed. Brush 7 with a stylus passes the raw pressure through.
     */
    private float computeOpacity(float pressure, float speed) {
        int brushType = brush.getIndex();
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
            switch (brushType) {
                case 0:
                    pressure = 0.25f;
                    break;
                case 1:
                    pressure = 1.0f;
                    break;
                case 2:
                    // Pressure 0.48 gives 0.05 + 0.95 * 0.5 = 0.525, and pressure 0.88 or more
                    // gives 1.
                    pressure = 0.05f + 0.95f * Math.min(1.0f, Math.max(0.0f, pressure - 0.08f) / 0.8f);
                    break;
                case 3:
                    pressure = 0.2f;
                    break;
                case 4:
                    pressure = 1.0f;
                    break;
                case 6:
                    pressure = 1.0f;
                    break;
                case 7:
                    break;
                default:
                    pressure = 1.0f;
                    break;
            }
        } else {
            // ax falls from 1 at speed 1 to 0 at speed 21, so brush 2 opacity goes from 1 down to
            // 0.05.
            float ax = 1.0f - Math.min(20.0f, Math.max(0.0f, speed - 1.0f)) / 20.0f;

            switch (brushType) {
                case 0:
                    pressure = 0.25f;
                    break;
                case 1:
                    pressure = 1.0f;
                    break;
                case 2:
                    pressure = 0.05f + 0.95f * ax;
                    break;
                case 3:
                    pressure = 0.2f;
                    break;
                case 4:
                    pressure = 1.0f;
                    break;
                case 6:
                    pressure = 1.0f;
                    break;
                case 7:
                    pressure = 1.0f;
                    break;
                default:
                    pressure = 1.0f;
                    break;
            }
        }

        return pressure;
    }

    /**
     * Intersects the infinite line through (x1,y1)-(x2,y2) with the line through (x3,y3)-(x4,y4)
     * and writes the point into inter[0..1]. Returns false, leaving inter untouched, when either
     * line has zero length or the lines are parallel. Callers check whether the point lies within
     * the segments.
     */
    private boolean intersectLines(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double[] inter) {
        double prevx1;
        double prevy1;
        double prevx2;
        double prevy2;
        double prevx3;
        double prevy3;
        double l;
        double vx1;
        double vy1;
        double vx2;
        double vy2;
        double vx3;
        double vy3;
        double crossprod12;
        double crossprod13;
        double intx;
        double inty;

        if ((x1 == x2 && y1 == y2) ||
                (x3 == x4 && y3 == y4)) {
            return false;
        }

        // Works in a frame whose x axis runs along the first line from (x1,y1), so that line is y
        // = 0.
        prevx1 = x2 - x1;
        prevy1 = y2 - y1;
        prevx2 = x3 - x1;
        prevy2 = y3 - y1;
        prevx3 = x4 - x1;
        prevy3 = y4 - y1;
        l = Math.sqrt(prevx1 * prevx1 + prevy1 * prevy1);
        vx1 = prevx1 / l;
        vy1 = prevy1 / l;
        // Express both end points of the second line in the frame of the first line.
        vx2 = prevx2 * vx1 + prevy2 * vy1;
        vy2 = prevy2 * vx1 - prevx2 * vy1;
        vx3 = prevx3 * vx1 + prevy3 * vy1;
        vy3 = prevy3 * vx1 - prevx3 * vy1;

        // Equal perpendicular offsets mean the second line is parallel to the first.
        if (vy2 == vy3) {
            return false;
        }

        // Where the second line crosses y = 0: start at its second end point and move toward the
        // first by the fraction vy3/(vy3 - vy2). For ends (2,1) and (4,-1) in the frame, 4 + (2 -
        // 4) * (-1)/(-1 - 1) = 3.
        crossprod12 = (vx2 - vx3) * vy3 / (vy3 - vy2);
        crossprod13 = crossprod12 + vx3;

        // Back to the original coordinates by stepping along the first line's unit direction from
        // (x1,y1).
        intx = vx1 * crossprod13 + x1;
        inty = vy1 * crossprod13 + y1;
        inter[0] = intx;
        inter[1] = inty;

        return true;
    }

    /**
     * Rotates counter-clockwise by angle radians in a y-up frame, returning a new array; (1,0)
     * rotated by π/2 gives (0,1).
     */
    private double[] rotateVector(double[] vector, double angle) {
        double index = Math.cos(angle);
        double val = Math.sin(angle);

        return new double[]{vector[0] * index - vector[1] * val,
                vector[0] * val + vector[1] * index};
    }

    /**
     * Point at parameter index on the quadratic Bezier p1-p2-p3: (1-t)^2 p1 + 2t(1-t) p2 + t^2 p3,
     * so t = 0.5 gives 0.25 p1 + 0.5 p2 + 0.25 p3. A NaN or infinite result is replaced with
     * (-100,-100), which callers skip through their p[0] > -10 tests.
     */
    private float[] quadraticBezier(float[] p1, float[] p2, float[] p3, float index) {
        float alpha;
        float beta;
        float[] retBezierArr = new float[2];
        float two;

        alpha = 1 - index;
        beta = index * index;
        two = alpha * alpha;

        retBezierArr[0] = p1[0] * two;
        retBezierArr[0] += 2 * index * alpha * p2[0];
        retBezierArr[0] += p3[0] * beta;

        retBezierArr[1] = two * p1[1];
        retBezierArr[1] += alpha * (2 * index) * p2[1];
        retBezierArr[1] += beta * p3[1];

        if (Float.isInfinite(retBezierArr[0]) || Float.isInfinite(retBezierArr[1]) || Float.isNaN(retBezierArr[0]) || Float.isNaN(retBezierArr[1])) {
            retBezierArr[0] = -100;
            retBezierArr[1] = -100;
        }
        return retBezierArr;
    }

    private float distance2D(float[] p1, float[] p2) {
        return (float) Math.sqrt((p1[0] - p2[0]) * (p1[0] - p2[0]) + (p1[1] - p2[1]) * (p1[1] - p2[1]));
    }

    /**
     * Returns a new vector of length 1 in the same direction; the input is not changed.
     */
    private float[] normalize2D(float[] p) {
        float l = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1]);
        return new float[]{p[0] / l, p[1] / l};
    }

    /**
     * Clamps newScale to the range 0.05 to 1 and multiplies by pixelsScale, so 0.3 gives 300 and 2
     * gives 1000. maxThicknessScale is reset to 16 * pixelsScale.
     */
    public void setThicknessScale(float newScale) {
        thicknessScale = Math.max(minPressureClamp, Math.min(maxPressure, newScale)) * pixelsScale;

        maxThicknessScale = 16.0f * pixelsScale;
    }

    /**
     * Recomputes apexAngle and the circle area bounds from an input clamped to the range 0.1 to
     * 0.9. Inputs above 1 add (value - 1) * π/18 to the base angle, and the factor is then 0.9.
     * Input 0.5 gives apexAngle = baseAngle * 0.5.
     */
    public void setTiltAngle(float screenPressure) {
        float addAngle = Math.max(0.0f, screenPressure - 1.0f) * 3.1415927f / 18.0f;
        float clamped = Math.min(Math.max(screenPressure, minAngleFactor), maxAngleFactor);
        float tilt = (addAngle + baseAngle) * clamped;

        // maxCircleArea = π (3.68 tan(tilt/2))^2, and minCircleArea is the same with 0.2.
        maxCircleArea = (float) (Math.pow(maxWidth * Math.tan(tilt / 2.0), 2.0) * Math.PI);

        minCircleArea = (float) (Math.pow(minWidth * Math.tan(tilt / 2.0), 2.0) * Math.PI);

        apexAngle = tilt;
    }

    /**
     * Inverse mapping: the input is clamped to the range 0.05 to 0.92 and the width is (1 - p) *
     * 4, so thickness 0.5 gives 2 and anything from 0.92 up gives 0.32.
     */
    private float pressureToWidth(float pressure) {
        float w = Math.min(Math.max(pressure, minWidthFactor), maxWidthFactor);
        w = (1.0f - w) * baseWidth;
        return w;
    }

    /**
     * Area of a circle whose radius is w * tan(apexAngle/2).
     */
    private float circleAreaFromWidth(float w) {
        return (float) (Math.PI * Math.pow(w * Math.tan(apexAngle / 2.0), 2.0));
    }

    /**
     * Speed 5 with thicknessScale 1000 gives 5000; speeds above 16 are capped at 16.
     */
    private float speedToThickness(float speed) {
        return Math.min(16.0f, speed) * thicknessScale;
    }

    /**
     * Returns a * (1 - b). a is v relative to maxThicknessScale, at least 0.1; b is where the area
     * falls between minCircleArea and maxCircleArea, clamped to the range 0.2 to 0.8. For v = 8000
     * out of 16000, a = 0.5, and with b at its 0.2 floor the result is 0.5 * 0.8 = 0.4.
     */
    private float dampingFactor(float v, float pressure) {
        float a = Math.max(0.1f, v / maxThicknessScale);
        float b = Math.max(0.2f, Math.min(0.8f, (pressure - minCircleArea) / (maxCircleArea - minCircleArea)));
        return a * (1.0f - b);
    }

    /**
     * Stamp alpha and size for brush 6. The damping factor is pushed into thicknessHistory, and
     * alpha is the mean of its two newest entries. sx and sy are the tip's real radius converted
     * to NDC units in stroke space, per axis.
     */
    private float[] smoothWidthSample(float pressure, float widthLevel, float alpha, float interval, float velocity) {
        float width = pressureToWidth(pressure);
        float area = circleAreaFromWidth(width);
        // interval / velocity, or 16 when either is zero; interval 0.06 and velocity 0.02 give 3,
        // which becomes 3000 at the default thickness scale.
        float speed = (interval != 0.0f && velocity != 0.0f) ? interval / velocity : 16.0f;
        float f = dampingFactor(speedToThickness(speed), area);

        float realwidth = (float) Math.tan(apexAngle / 2.0) * width;
        float sx = ndcScaleX * realwidth / viewScale / scaleX;
        float sy = realwidth * ndcScaleY / viewScale / scaleY;
        for (int i = 1; i < 6; i++) {
            thicknessHistory[i - 1] = thicknessHistory[i];
        }
        thicknessHistory[5] = f;

        return new float[]{(thicknessHistory[4] + thicknessHistory[5]) / 2.0F, sx, sy};
    }

    /**
     * Stamp for brush 7: its size is fixed by the width level as 0.03 + 0.085 * level (level 0.5
     * gives 0.0725 physical units), converted to NDC per axis. Alpha is the mean of the newest
     * three opacities pushed into thicknessHistory.
     */
    private float[] smoothPressureSample(float pressure, float opacity, float widthLevel) {
        float width = 0.03f + 0.085f * widthLevel;

        float sx = ndcScaleX * width / viewScale / scaleX;
        float sy = width * ndcScaleY / viewScale / scaleY;
        for (int i = 1; i < 6; i++) {
            thicknessHistory[i - 1] = thicknessHistory[i];
        }
        thicknessHistory[5] = opacity;

        return new float[]{(thicknessHistory[3] + thicknessHistory[4] + thicknessHistory[5]) / 3.0f, sx, sy};
    }

    /**
     * Diameter from the tip model. The angle is built from widthLevel the way setTiltAngle builds
     * it, the width comes from pressureToWidth, and tan(angle/2) * width is scaled by 10 /
     * 0.15875.
     */
    private float computeBrushDiameter(float pressure, float widthLevel) {
        float angle = (Math.max(0.0f, widthLevel - 1.0f) * 3.1415927f / 18.0f + 0.49087387f)
                * Math.min(Math.max(widthLevel, minAngleFactor), maxAngleFactor);
        float tipWidth = pressureToWidth(pressure);
        return (float) Math.tan(angle / 2.0) * tipWidth * 10.0f / 0.15875f;
    }

    /**
     * Depends only on widthLevel: the brush-7 stamp size scaled by 10 / 0.15875.
     */
    private float computeFixedDiameter(float pressure, float widthLevel) {
        return (0.03f + 0.085f * widthLevel) * 10.0f / 0.15875f;
    }

    /**
     * defaultWidth * 0.25 * pressure, converted out of NDC by ndcScaleY and scaled by 10 /
     * 0.15875; widthLevel does not enter.
     */
    private float computeEraserDiameter(float pressure, float widthLevel) {
        return PenStyle.defaultWidth * (0.25f * pressure) / ndcScaleY * 10.0f / 0.15875f;
    }

    /**
     * Same formula as computeEraserDiameter.
     */
    private float computeGradientDiameter(float pressure, float widthLevel) {
        return PenStyle.defaultWidth * (0.25f * pressure) / ndcScaleY * 10.0f / 0.15875f;
    }

    private float computeAirDiameter(float pressure, float widthLevel) {
        return PenStyle.defaultWidth * (0.25f * pressure) / ndcScaleY * 10.0f / 0.15875f;
    }

    private float computePencilDiameter(float pressure, float widthLevel) {
        return PenStyle.defaultWidth * (0.25f * pressure) / ndcScaleY * 10.0f / 0.15875f;
    }

    /**
     * Same per-brush thickness rules as the stylus branch of computeThickness, except that width =
     * 0.11 + ratio is given directly instead of read from the brush. Brush 6 returns pressure
     * unchanged.
     */
    private float adjustByBrushType(int brushType, float pressure, float ratio) {
        float width = 0.11F + ratio;

        switch (brushType) {
            case 0:
                pressure = Math.max(0.1f, width);
                break;
            case 1: {
                float rx = 0.7f * width;
                pressure = width - rx + rx * (Math.max(0.0f, pressure - 0.1f) / 0.9f);
                break;
            }
            case 2:
                pressure = 0.1F + (width - 0.1F) * (Math.max(0.0f, pressure - 0.05f) / 0.95f);
                break;
            case 3:
                pressure = width;
                break;
            case 4:
                pressure = width;
                break;
            case 6:
                break;
            case 7:
                pressure = Math.max(0.05f, Math.min(1.0f, width * 1.2f));
                break;
            default:
                pressure = width;
                break;
        }

        return pressure;
    }

    /**
     * Diameter for a brush index and width setting progress (level = progress / 100), at full
     * pressure 1.0. Indexes 0 and 3 use computeAirDiameter, 1 the eraser formula, 2 the gradient
     * one, 4 the pencil one, 6 the tip model at pressure 0 and 7 the fixed one. For 5 and unknown
     * indexes the initial value is returned.
     */
    public float getBrushThicknessDp(int brushType, int progress) {
        // Integer division happens before the conversion: progress 50 gives (50 - 500) / 270 = -1
        // as an int, stored as -1.0.
        float result = (progress - 500) / 270;

        float level = progress / 100.0f;
        // Brush-adjusted thickness at pressure 1; brush 0 with progress 50 gives max(0.1, 0.61) =
        // 0.61.
        float adjusted = adjustByBrushType(brushType, 1.0f, level);

        switch (brushType) {
            case 0:
                result = computeAirDiameter(adjusted, level);
                break;
            case 1:
                result = computeEraserDiameter(adjusted, level);
                break;
            case 2:
                result = computeGradientDiameter(adjusted, level);
                break;
            case 3:
                result = computeAirDiameter(adjusted, level);
                break;
            case 4:
                result = computePencilDiameter(adjusted, level);
                break;
            case 5:
                break;
            case 6:
                result = computeBrushDiameter(0.0f, level);
                break;
            case 7:
                result = computeFixedDiameter(adjusted, level);
                break;
            default:
                Log.e(logTag, "GetBrushThicknessDP :: No matching brush type " + brushType);
                break;
        }

        return result;
    }
}
