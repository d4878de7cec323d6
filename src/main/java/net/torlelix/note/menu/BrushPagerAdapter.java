/*
 * Supplies one pager page for each entry of the toolbox's brushDrawables. Each page is an inflated
 * image whose background is that brush's drawable and whose touches go to a BrushItemTouchListener
 * bound to its position. Pages are added to and removed from the container, which must be an
 * FXViewPager.
 */
package net.torlelix.note.menu;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.torlelix.note.FXViewPager;
import net.torlelix.note.R;

/**
 * A class that supports scrolling through brush buttons using View Pager.
 */
class BrushPagerAdapter extends PagerAdapter {
  private final String tag = "NotePagerAdapter";

  final FloatingToolBox toolBox;

  private LayoutInflater inflater;

  public BrushPagerAdapter(FloatingToolBox toolBox){
    super();
    this.toolBox = toolBox;
    inflater = (LayoutInflater) this.toolBox.context
                              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    // Six drawables give six pages, indices 0 to 5, matching the toolbox's tab constants.
    return toolBox.brushDrawables.length;
  }

  @Override
  public int getItemPosition(Object object){
    // POSITION_NONE makes the pager treat every page as changed on a data set change, so all pages
    // are rebuilt.
    return POSITION_NONE;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view.equals((View) object);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View v = inflater.inflate(R.layout.layout_floating_tool_brush, null, false);

    ImageView imageView = (ImageView) v.findViewById(R.id.imageView_brush);
    imageView.setBackgroundResource(toolBox.brushDrawables[position]);  
    imageView.setOnTouchListener(new BrushItemTouchListener(this, position));
    // Only a page added to an empty container starts fully opaque; later pages start at 0.4, the
    // toolbox's unselected alpha.
    if (container.getChildCount() != 0) {
      v.setAlpha(0.4f);
    }
    ((FXViewPager)container).addView(v);
    return v;
  }
  
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    ((FXViewPager)container).removeView((View)object);
  }
}
