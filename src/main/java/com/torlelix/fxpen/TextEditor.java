/*
 * Manages a floating EditText overlay for placing or editing text on a drawing surface. The
 * constructor inflates the layout and hides it; open records the mode, inserts the container next
 * to the anchor view, shows it and posts ShowKeyboardRunnable 100 ms later. A press outside the
 * field calls hideSoftInput, which builds a TextData from the field, hands it to the listener and
 * hides the editor. Mode 1 creates text at a position computed from the surface size, scale and
 * normalized offset, while mode 2 rebuilds previousData only when its text or style differ. Every
 * style setter routes through setFontStyle, which also reapplies a whole-text underline.
 */
package com.torlelix.fxpen;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class TextEditor implements TextWatcher, View.OnTouchListener {

    private final String tag = "FXEditText";

    /**
     * Stays 0 until open is called; sendTextImage acts only on 1, building new text from the
     * field, and 2, rebuilding previousData.
     */
    private int mode = 0;

    Context context;
    private View anchorView;
    private Handler handler;
    private View container;
    private RelativeLayout layout;
    EditText editText;

    /**
     * scale, normX and normY come from the positioning setters and are read back by
     * getTextPosition and sendTextImage to convert between view and surface coordinates.
     */
    private float scale;
    private float normX;
    private float normY;

    private String fontPath = null;
    private int fontSize;
    private int fontColor;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    /**
     * Must be set through setSurfaceSize before getTextPosition is used; while both are zero every
     * computed surface position is 0.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Mode 2 needs this non-null, since hasTextChanged reads it directly; sendTextImage drops it
     * only after a changed edit has been sent.
     */
    private TextData previousData = null;
    private DataCallback listener = null;
    GestureDetector gestureDetector = null;

    public TextEditor(Context context, View anchor) {

        Log.i(tag, "FXEditText(Context context)");
        this.context = context;
        this.anchorView = anchor;
        this.handler = new Handler();
        // InitLayout needs context already assigned, and close then hides the container so the
        // editor starts invisible.
        InitLayout();
        close();
    }

    public void release() {
        if (context != null) {
            context = null;
        }

        if (handler != null) {
            // Passing null removes every pending callback, including a keyboard runnable that open
            // posted but that has not yet run.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (previousData != null) {
            previousData.release();
            previousData = null;
        }

        if (container != null) {
            ((ViewGroup) container).removeAllViews();
            container = null;
        }

        if (layout != null) {
            layout.setOnTouchListener(null);
            layout = null;
        }

        if (editText != null) {
            editText.setOnTouchListener(null);
            editText.setOnClickListener(null);
            editText.setOnLongClickListener(null);
            editText.removeTextChangedListener(this);
            editText = null;
        }

        if (listener != null) {
            listener = null;
        }

        if (anchorView != null) {
            anchorView = null;
        }
    }

    private void InitLayout() {
        Log.i(tag, "InitLayout()");
        // The detector is created before the field gets its GestureTouchListener, which forwards
        // each field touch to it.
        gestureDetector = new GestureDetector(context, new EditTextGestureListener(this));
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = inflater.inflate(R.layout.layout_edittext, null, false);

        layout = (RelativeLayout) container.findViewById(R.id.layout_edittext);
        // Touches on the surrounding layout reach onTouch, which treats them as presses outside
        // the field.
        layout.setOnTouchListener(this);

        // 3 dp is converted to pixels and truncated, so at density 2.625 the 7.875 px result
        // becomes 7.
        float pixelPadding = FxUtils.dpToPx(context, 3);
        int widthPadding = (int)pixelPadding;

        editText = (EditText) container.findViewById(R.id.edit_attach_text);
        editText.setBackgroundResource(R.drawable.edittext_background);
        editText.setIncludeFontPadding(false);
        editText.setPadding(widthPadding, 0, widthPadding, 0);
        editText.performClick();
        // A top-left pivot makes scaling and rotation grow the field from its corner, matching the
        // positioning code that sets X and Y as that corner.
        editText.setPivotX(0);
        editText.setPivotY(0);
        editText.addTextChangedListener(this);
        editText.setOnTouchListener(new GestureTouchListener(this));
        editText.setOnLongClickListener(new EditTextSelectAllListener(this));
    }

    // Inserts the editor container right above the anchor view in the anchor's parent
    public void addViewToParent() {
        if (anchorView.getParent() != null) {
            ViewGroup.LayoutParams param  = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup parent = (ViewGroup) anchorView.getParent();
            // svIndex stays 0 if the anchor is not found among the children, and isAdded stops the
            // container being inserted twice across repeated open calls.
            int svIndex = 0;
            boolean isAdded = false;
            for (int i = 0; i < parent.getChildCount(); ++i) {
                View view = parent.getChildAt(i);
                if (view.equals(anchorView)) {
                    svIndex = i;
                }
                if (view.equals(container)) {
                    isAdded = true;
                }
            }
            if (!isAdded) {
                Log.e(tag, "[c] AddViewInParent - added " + svIndex);
                parent.addView(container, svIndex + 1, param);
                // The container takes the anchor's own X and Y so both share an origin for the
                // field's coordinates.
                container.setX(anchorView.getX());
                container.setY(anchorView.getY());
            }
        } else {
            Log.e(tag, "[c] AddViewInParent()- can not addview in parent()- error!");
        }
    }

    public void setSurfaceSize(int width, int height) {
        Log.i(tag, "SetSurfaceViewSize()");
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    public void open(int mode) {
        Log.i(tag, "OpenEditText()");
        this.mode = mode;
        addViewToParent();
        container.setVisibility(View.VISIBLE);
        // The runnable runs on this handler after 100 ms; release cancels it if it is still
        // pending.
        handler.postDelayed(new ShowKeyboardRunnable(this), 100);
    }

    public void close() {
        Log.i(tag, "CloseEditText()");
        container.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        Log.i(tag, "isShowing()");
        // isShown also requires every ancestor to be visible and attached, so this can be false
        // while the container itself is VISIBLE.
        return container.isShown();
    }

    public float getY() {
        return editText.getY();
    }

    public void setY(float y) {
        editText.setY(y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;

        // Only ACTION_DOWN is handled: a press on any view other than the field commits and hides
        // the editor and is consumed, while a press on the field returns false so the field keeps
        // its normal handling.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.i(tag, "onTouch() - MotionEvent.ACTION_DOWN");
                if (v.getId() != editText.getId()) {
                    hideSoftInput();
                    result = true;
                } else {
                    Log.i(tag, "is focused - " + editText.isFocusable());
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.i(tag, "beforeTextChanged()");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.i(tag, "onTextChanged()");
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.i(tag, "afterTextChanged()");
        applyUnderline(s);
    }

    private void applyUnderline(Editable s) {
        // Underlines flagged SPAN_COMPOSING belong to the keyboard's active composition and are
        // kept; every other underline is removed before one covering the whole text is added if
        // underline is on.
        for (UnderlineSpan span : s.getSpans(0, s.length(), UnderlineSpan.class)) {
            if ((s.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == 0) {
                s.removeSpan(span);
            }
        }
        if (this.underline) {
            // The span is exclusive at both ends, but afterTextChanged calls this after every
            // edit, so it is rebuilt over the full new length.
            s.setSpan(new UnderlineSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // Order matters here: sendTextImage reads the field and then empties it, and close hides
        // the container only after the result has reached the listener.
        sendTextImage();
        close();
    }

    public void setPositionToAdd(int x, int y, float scale, float normX, float normY) {
        Log.i(tag, "SetPositionToAdd()");
        this.scale = scale;
        this.normX = normX;
        this.normY = normY;

        // x and y are applied directly as view pixels; scale and the normalized offsets are kept
        // so sendTextImage can convert the field back to surface coordinates.
        editText.setScaleX(scale);
        editText.setScaleY(scale);
        editText.setX(x);
        editText.setY(y);
    }

    public void setPositionToModify(float bitmapLeft, float bitmapTop, float width, float height, float rotation, float scale, float normX, float normY) {
        Log.i(tag, "SetPositionToModify()");
        this.scale = scale;
        this.normX = normX;
        this.normY = normY;

        float[] pt = getTextPosition();

        // cx and cy are the existing bitmap's center in view pixels: its offset from the visible
        // origin pt, scaled, plus half its scaled size; bitmapLeft 300, pt[0] 100, width 200 and
        // scale 2 give left 400 and cx 600.
        float cx = (bitmapLeft - pt[0]) * scale + width * scale/2.0f;
        float cy = (bitmapTop - pt[1]) * scale + height * scale/2.0f;


        float left = (bitmapLeft - pt[0]) * scale;
        float top = (bitmapTop - pt[1]) * scale;

        // rotatePoint receives the rotation, the bitmap center and the unrotated top-left corner,
        // and its result becomes the field's position.
        float[] temp = FxUtils.rotatePoint(rotation, cx, cy, left, top);
        editText.setScaleX(scale);
        editText.setScaleY(scale);
        editText.setX(temp[0]);
        editText.setY(temp[1]);
    }

    public void setFontStyle(String fontPath, int size, int color, boolean bold, boolean italic, boolean underline) {
        Log.i(tag, "SetTextValues()");
        this.fontPath = fontPath;
        this.fontSize = size;
        this.fontColor = color;

        this.bold = bold;
        this.italic = italic;
        this.underline = underline;

        // Typeface.BOLD is 1 and ITALIC is 2, so adding both gives BOLD_ITALIC, 3.
        int style = 0;

        if (this.bold)
            style += Typeface.BOLD;
        if (this.italic)
            style += Typeface.ITALIC;
        // With a null path only the stored fields change; the field's typeface, color and size are
        // left as they were.
        if (this.fontPath != null) {
            Typeface typeface = Typeface.createFromFile(this.fontPath);
            editText.setTypeface(typeface, style);
            editText.setTextColor(this.fontColor);
            // The size level is mapped to pixels by FxUtils.getSizeForLevel and set in raw pixels,
            // so display density is not applied a second time.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FxUtils.getSizeForLevel(this.fontSize));
        }
        applyUnderline(editText.getText());
    }

    public void setRotation(float rotation) {
        Log.i(tag, "SetRotation()");
        editText.setRotation(rotation);
    }

    public void setPreviousTextData(TextData data) {
        Log.i(tag, "SetPreviousTextData()");
        this.previousData = data;
        // Setting the text fires afterTextChanged, which applies the current underline setting to
        // the loaded text.
        editText.setText(previousData.getText());
    }

    public void setFontName(String fontPath) {
        Log.i(tag, "SetFontName()");
        // The text is copied out before restyling and set again afterwards, which reruns
        // afterTextChanged on it.
        String text = editText.getText().toString();
        this.setFontStyle(fontPath, this.fontSize, this.fontColor, this.bold, this.italic, this.underline);
        editText.setText(text);
    }

    public void setFontSize(int size) {
        Log.i(tag, "SetFontSize()");
        this.setFontStyle(this.fontPath, size, this.fontColor, this.bold, this.italic, this.underline);
    }

    public void setFontColor(int color) {
        Log.i(tag, "SetFontColor()");
        this.setFontStyle(this.fontPath, this.fontSize, color, this.bold, this.italic, this.underline);

    }

    public void setFontBold(boolean flag) {
        Log.i(tag, "SetFontBold()");
        this.setFontStyle(this.fontPath, this.fontSize, this.fontColor, flag, this.italic, this.underline);
    }

    public void setFontItalic(boolean flag) {
        Log.i(tag, "SetFontItalic()");
        this.setFontStyle(this.fontPath, this.fontSize, this.fontColor, this.bold, flag, this.underline);
    }

    public void setFontUnderline(boolean flag) {
        Log.i(tag, "SetFontUnderline()");
        this.setFontStyle(this.fontPath, this.fontSize, this.fontColor, this.bold, this.italic, flag);
    }

    private void sendTextImage() {
        Log.i(tag, "SendTextImage()");
        TextData data = null;
        // In mode 1 an empty field leaves data null, and the listener is still called, receiving
        // null.
        if (mode == 1) {
            if (editText.getText().toString().length() > 0) {
                // pt is the surface pixel at the visible origin; adding the field's view offset
                // divided by scale gives its surface position, so origin 100, X 400 and scale 2
                // give 300.
                float[] pt = getTextPosition();
                pt[0] += editText.getX()/scale;
                pt[1] += editText.getY()/scale;

                data = new TextData(context, 1, (int) pt[0], (int) pt[1],
                        editText.getWidth(), editText.getHeight(), editText.getTextColors().getDefaultColor(),
                        editText.getText().toString(), fontPath, fontSize, bold, italic, underline);
            }
        } else if (mode == 2 ) {
            // Mode 2 builds a new TextData from previousData only when text or style changed;
            // otherwise data stays null and the listener receives null.
            if (hasTextChanged()) {
                data = new TextData(context, 2, previousData);

                float[] pt = FxUtils.toScreenCoords(data.getX(), data.getY());
                float[] cs = FxUtils.toScreenCoords(data.getCenterX(), data.getCenterY());

                // Integer division halves the width and height here, so odd sizes lose half a
                // pixel.
                float old_cx = pt[0] + editText.getWidth()/2;
                float old_cy = pt[1] + editText.getHeight()/2;

                // The stored center is used to rotate the field's unrotated center, and
                // subtracting half the size again gives the top-left that is converted back to
                // normalized coordinates.
                float[] pivot = FxUtils.rotatePoint(data.getRotation(), cs[0], cs[1], old_cx, old_cy);
                float[] temp = FxUtils.toNormalizedCoords(pivot[0]-editText.getWidth()/2, pivot[1]-editText.getHeight()/2);
                data.setSize(editText.getWidth(), editText.getHeight());
                data.setText(editText.getText().toString());
                data.setPosition(temp[0], temp[1]);
                data.setFontPath(fontPath);
                data.setTextSize(fontSize);
                data.setColor(fontColor);
                data.setBold(bold);
                data.setItalic(italic);
                data.setUnderline(underline);
                data.updateBitmap();

                // previousData is dropped only after a changed edit is sent; an unchanged edit
                // keeps it.
                previousData = null;
            }
        } else {
            Log.e(tag, "Unknown mode.");
        }

        if (listener != null) {
            listener.onPageLoaded(mode, data);
        }
        // Clearing the field fires afterTextChanged and leaves it empty for the next open.
        editText.setText("");
    }

    public boolean hasTextChanged() {
        Log.i(tag, "FXEditText(Context context, AttributeSet attrs)");
        boolean result = false;

        // An empty field never counts as a text change, so only a style difference can make the
        // result true.
        if (editText.getText().toString().length() > 0) {
            if (!editText.getText().toString().equals(previousData.getText())) {
                result = true;
            }
        }

        // Style is compared only when the text is unchanged, and previousData's font path must be
        // non-null for the equals call.
        if (!result && (!previousData.getFontPath().equals(fontPath) || previousData.getTextSize() != fontSize ||
                previousData.getColor() != fontColor || previousData.isBold() != bold ||
                previousData.isItalic() != italic || previousData.isUnderline() != underline)) {
            result = true;
        }
        return result;
    }

    public float[] getTextPosition() {
        Log.i(tag, "FXEditText(Context context, AttributeSet attrs)");
        float[] pt = new float[2];
        // Maps the normalized offset onto surface pixels at the view's top-left, spreading -1..1
        // over 0..width and flipping y; with normX -1, normY 0, scale 2 and width 1000, x is 0 and
        // pt[0] is 500.
        float x = -normX - 1.0f;
        float y = -normY + 1.0f;

        pt[0] = (float) surfaceWidth * (x/scale + 1)/2.0f;
        pt[1] =(float) surfaceHeight * (y/scale*(-1) + 1)/2.0f ;

        return pt;
    }

    public void setListener(DataCallback listener) {
        this.listener = listener;
    }
}
