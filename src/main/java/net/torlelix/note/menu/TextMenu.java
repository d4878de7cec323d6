/*
 * Builds a text formatting menu: font name and size lists opened by toggles, bold, italic and
 * underline toggles, and a preview text. The constructor inflates the layout, then starts a
 * background thread running FontDataUpdater. updateListView fills the lists from fontNames and
 * resets the selection to the defaults, so fontNames must be loaded before it runs. Three helper
 * listener objects handle toggle, list and empty-area events by working on the package-private
 * fields here, and the getters expose the current font path, size and style flags.
 */
package net.torlelix.note.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlelix.fxpen.FontScanner;
import com.torlelix.fxpen.FxUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.torlelix.note.R;

public class TextMenu extends RelativeLayout {
  private final String tag = "TextMenu";

  private final int defaultStyle = Typeface.BOLD;
  private final String defaultFontName = "Roboto";
  /**
   * Not final because updateListView replaces it with the first scanned font's path when the
   * default name is absent.
   */
  private String defaultFontPath = "/system/fonts/Roboto-Regular.ttf";
  private final int defaultFontSize = 20;

  /**
   * Its pending callbacks and messages are cleared in release.
   */
  @SuppressLint("HandlerLeak")
  Handler handler = new MenuHandler(this);
  private Context context;
  Handler parentHandler;
  private Point screenSize;
  private int previewColor;
  private View rootView;

  ToggleButton fontNameToggle;
  ToggleButton fontSizeToggle;
  ListView fontNameList;
  ListView fontSizeList;
  private ToggleButton boldToggle;
  private ToggleButton italicToggle;
  private ToggleButton underlineToggle;
  private View emptyView;
  TextView preview;

  ArrayList<String> fontNames;
  HashMap<String, String> fontPaths;
  ArrayList<String> fontSizes;
  private ArrayAdapter<String> fontNameAdapter;
  private ArrayAdapter<CharSequence> fontSizeAdapter;

  String fontPath;
  int fontSize;
  boolean bold;
  boolean italic;
  boolean underline;

  /**
   * These initializers run before the constructor body, so initLayout can attach them.
   */
  AdapterView.OnItemClickListener itemClickListener = new FontItemClickListener(this);
  View.OnClickListener emptyClickListener = new EmptyViewClickListener(this);
  CompoundButton.OnCheckedChangeListener checkedListener = new ToggleCheckListener(this);

  public TextMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.i(tag, "TextMenu(Context context, AttributeSet attrs)");
    this.context = context;
    initLayout();
    // Starts the font scan only after all views exist.
    updateFontData();
  }

  /**
   * Initializes view components and sets listeners. 
   */
  private void initLayout() {
    Log.i(tag, "InitLayout()");

    screenSize = new Point();
    ((WindowManager)(context.getSystemService(Context.WINDOW_SERVICE)))
                .getDefaultDisplay().getSize(screenSize);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                                       Context.LAYOUT_INFLATER_SERVICE);
    rootView = inflater.inflate(R.layout.layout_menu_text, this, false);
    addView(rootView);

    fontNameToggle = (ToggleButton) findViewById(R.id.toggle_font_name);
    fontNameToggle.setOnCheckedChangeListener(checkedListener);

    fontNameList = (ListView) findViewById(R.id.list_font_name);
    fontNameList.setDividerHeight(0);
    fontNameList.setVisibility(View.GONE);
    fontNameList.setItemsCanFocus(false);
    fontNameList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    fontNameList.setOnItemClickListener(itemClickListener);

    fontSizeToggle = (ToggleButton) findViewById(R.id.toggle_font_size);
    fontSizeToggle.setOnCheckedChangeListener(checkedListener);

    fontSizeList = (ListView) findViewById(R.id.list_font_size);
    fontSizeList.setVisibility(View.GONE);
    fontSizeList.setDividerHeight(0);
    fontSizeList.setItemsCanFocus(false);
    fontSizeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    fontSizeList.setOnItemClickListener(itemClickListener);

    boldToggle = (ToggleButton) findViewById(R.id.toggle_bold);
    boldToggle.setOnCheckedChangeListener(checkedListener);

    italicToggle = (ToggleButton) findViewById(R.id.toggle_italic);
    italicToggle.setOnCheckedChangeListener(checkedListener);

    underlineToggle = (ToggleButton) findViewById(R.id.toggle_underline);
    underlineToggle.setOnCheckedChangeListener(checkedListener);

    preview = (TextView) findViewById(R.id.text_preview);
    // The size is in pixels, taken from FxUtils for the default size level of 20.
    preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, FxUtils.getSizeForLevel(defaultFontSize));

    emptyView = findViewById(R.id.view_text_menu_empty);
    emptyView.setOnClickListener(emptyClickListener);
  }

  /**
   * Loads the font data on a background thread.
   */
  public void updateFontData() {
    Log.i(tag, "UpdateFontData()");
    // The thread is neither kept nor joined; the scan runs alongside the UI thread.
    Thread scanThread = new Thread(new FontDataUpdater(this));
    scanThread.start();
  }

  /**
   * Updates {@code fontNameList} and {@code fontSizeList} using previously fetched font data.
   */
  public void updateListView() {
    Log.i(tag, "UpdateListView()");
    // The name adapter is backed by the fontNames list itself.
    fontNameAdapter = new ArrayAdapter<String> 
      (context, R.layout.list_item_fontname, fontNames);
    fontNameList.setAdapter(fontNameAdapter);

    // Index of the chosen name for the font name toggle label; it stays -1 until a name is found.
    int fontNameCheckedIndex = -1;
    if (fontNames != null) {
      // If the default name is missing, the first scanned name becomes the default and its path is
      // looked up again via FontScanner.scanSystemFonts(). This needs at least one name.
      if (!fontNames.contains(defaultFontName)) {
        defaultFontPath = FontScanner.scanSystemFonts().get(fontNames.get(0));
        fontNameCheckedIndex = 0;
      }
      else {
        // A linear search; for example, names [Arial, Roboto] give index 1.
        for (int i = 0; i < fontNames.size(); i++) {
          if (fontNames.get(i).equals(defaultFontName)) {
            fontNameCheckedIndex = i;
            break;
          }        
        }
      }
    }

    int fontSizeCheckedIndex = -1;
    // Rebuilt on each call, so it holds exactly the array's entries.
    fontSizes = new ArrayList<String>();
    String sizes[] = context.getResources().getStringArray(R.array.font_size);
    for (int i = 0; i < sizes.length; i++) {
      fontSizes.add(sizes[i]);
      // Every entry must parse as an integer, and one should equal 20 for the size label below;
      // for example, {"10","20","30"} gives index 1.
      if (Integer.parseInt(sizes[i]) == defaultFontSize)
        fontSizeCheckedIndex = i;
    }
    // The size list has its own adapter built from the same array, so its positions line up with
    // fontSizes.
    fontSizeAdapter = ArrayAdapter.createFromResource(context, R.array.font_size,
                                                      R.layout.list_item_fontsize);
    fontSizeList.setAdapter(fontSizeAdapter);

    Typeface typeFace = Typeface.createFromFile(defaultFontPath);
    preview.setTypeface(typeFace);
    // Each call resets font and size to the defaults, while the style flags follow the toggles'
    // current state.
    fontPath = defaultFontPath;
    fontSize = defaultFontSize;
    bold = boldToggle.isChecked();
    italic = italicToggle.isChecked();
    underline = underlineToggle.isChecked();

    // Giving the same text to the checked and unchecked states keeps the chosen name shown either
    // way.
    fontNameToggle.setText(fontNames.get(fontNameCheckedIndex));
    fontNameToggle.setTextOn(fontNames.get(fontNameCheckedIndex));
    fontNameToggle.setTextOff(fontNames.get(fontNameCheckedIndex));

    fontSizeToggle.setText(fontSizes.get(fontSizeCheckedIndex));
    fontSizeToggle.setTextOn(fontSizes.get(fontSizeCheckedIndex));
    fontSizeToggle.setTextOff(fontSizes.get(fontSizeCheckedIndex));
  }

  /**
   * Builds an HTML text using string resources to make a preview.
   * 
   * @return The built text.
   */
  final String buildPreviewText() {
    Log.i(tag, "UpdateFontOptions()");
    String text = context.getText(R.string.text_example).toString();
    if (boldToggle.isChecked()) {
      text = "<b>" + text + "</b>";
    }
    if (italicToggle.isChecked()) {
      text = "<i>" + text + "</i>";
    }
    if (underlineToggle.isChecked()) {
      text = "<u>" + text + "</u>";
    }
    return text;
  }

  /**
   * Sets the parent handler. 
   * 
   * @param handler The parent handler to set.
   */
  public void setParentHandler(Handler handler) {
    Log.i(tag, "SetParentHandler()");
    this.parentHandler = handler;
  }

  /**
   * Updates preview font color.
   * 
   * @param color The color to set.
   */
  public void setPreviewColor(int color) {
    previewColor = color;
    preview.setTextColor(previewColor);
  }

  /**
   * Hides TextMenu.
   */
  public void hide() {
    // Unchecking fires checkedListener for each toggle that was checked.
    setVisibility(View.GONE);
    fontNameToggle.setChecked(false);
    fontSizeToggle.setChecked(false);
  }

  public String getFontPath() {
    return fontPath;
  }

  public int getFontSize() {
    return fontSize;
  }

  public boolean isBold() {
    return bold;
  }

  public boolean isItalic() {
    return italic;
  }

  public boolean isUnderline() {
    return underline;
  }

  /**
   * Drops the references and clears the lists; removeCallbacksAndMessages(null) discards
   * everything pending on handler. Afterwards the getters still return the last values, but
   * methods that use views find nulls.
   */
  public void release() {
    if (context != null) {
      context = null;
    }
    if (parentHandler != null) {
      parentHandler = null;
    }
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
    if (screenSize != null) {
      screenSize = null;
    }
    if (checkedListener != null) {
      checkedListener = null;
    }
    if (emptyClickListener != null) {
      emptyClickListener = null;
    }
    if (itemClickListener != null) {
      itemClickListener = null;
    }
    if (rootView != null) {
      removeView(rootView);
      rootView = null;
    }
    if (emptyView != null) {
      emptyView = null;
    }
    if (fontNames != null) {
      fontNames.clear();
      fontNames = null;
    }
    if (fontPaths != null) {
      fontPaths.clear();
      fontPaths = null;
    }
    if (fontNameAdapter != null) {
      fontNameAdapter.clear();
      fontNameAdapter = null;
    }
    if (fontSizes != null) {
      fontSizes.clear();
      fontSizes = null;
    }
    if (fontSizeAdapter != null) {
      fontSizeAdapter = null;
    }
    if (fontNameToggle != null) {
      fontNameToggle = null;
    }
    if (fontSizeToggle != null) {
      fontSizeToggle = null;
    }
    if (fontNameList != null) {
      fontNameList.setAdapter(null);
      fontNameList = null;
    }
    if (fontSizeList != null) {
      fontSizeList.setAdapter(null);
      fontSizeList = null;
    }
    if (boldToggle != null) {
      boldToggle = null;
    }
    if (italicToggle != null) {
      italicToggle = null;
    }
    if (underlineToggle != null) {
      underlineToggle = null;
    }
    if (preview != null) {
      preview = null;
    }
  }
}
