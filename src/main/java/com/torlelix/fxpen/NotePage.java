/*
 * Plain holder for one page's text, position, style and font settings.
 */
package com.torlelix.fxpen;

public class NotePage {
    public int style;
    public String text;
    public int left, top;
    public String fontName;
    public int fontSize;
    public String fontColor;

}
