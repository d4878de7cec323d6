/*
 * Draws a filled circle centred in the view, in the set colour, which is white by default.
 */
package net.torlelix.note.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ThumbView extends View {
  
  private int radius;
  private int color = Color.WHITE;
  private Paint paint = new Paint();
  
  public ThumbView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public void setRadius(int radius) {
    this.radius = radius;
  }
  
  public void setColor(int color) {
    this.color = color;
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    paint.setColor(color);
    // The stored radius is halved, so setRadius(20) draws a circle of radius 10. The setters do
    // not invalidate, so a redraw must be requested after calling them.
    canvas.drawCircle(getWidth()/2, getHeight()/2, radius/2, paint);
  }
}
