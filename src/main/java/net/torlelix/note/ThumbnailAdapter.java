/*
 * Supplies the page thumbnail grid for one note. Each page gets a cell with its page label and,
 * when loading is switched on, a ThumbnailLoadTask that decodes that page's thumbnail file in the
 * background. Notes with fewer than 10 pages get one extra dimmed empty cell at the end; from 10
 * pages on there is none. The paths list is built once in the constructor and shared with the load
 * tasks, which look up their file by position.
 */
package net.torlelix.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter {
    private final float dimAlpha = 0.15f;
    private boolean isFullPage = false;
    /**
     * Off by default; while off, getView builds cells with labels only and starts no decode tasks.
     */
    private boolean loadThumbnails = false;

    public void setLoadThumbnails(boolean b) {
        loadThumbnails = b;
    }

    public boolean isLoadThumbnails() {
        return loadThumbnails;
    }

    public boolean isEmptyItem(int position) {
        if (!isFullPage && position == pageCount - 1)
            return true;
        return false;
    }

    private Context context;
    private String noteName;
    private int noteType;
    private LayoutInflater inflater;
    private int pageCount;
    ArrayList<String> paths;

    public ThumbnailAdapter(Context context, int noteType, String noteName, int pageCount) {

        this.context = context;
        this.noteName = noteName;
        this.noteType = noteType;
        this.paths = new ArrayList<String>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // pageCount from here on counts grid cells: 3 pages give 4 cells with the empty one at
        // index 3, while 12 pages give 12 cells.
        if (pageCount < 10) {
            isFullPage = false;
            this.pageCount = pageCount + 1;
        } else {
            isFullPage = true;
            this.pageCount = pageCount;
        }

        String notePath = NoteUtils.getNoteFilePath(this.context, this.noteType, this.noteName);
        String thumbnailDir = notePath + "/thumbnail";

        String path = null;
        // The loop runs over the original page count, so a 3-page note gets paths for files 0, 1
        // and 2 and then a null slot for the empty cell, which keeps paths.size() equal to the
        // cell count.
        for (int i = 0; i < pageCount; i++) {
            path = thumbnailDir + File.separator + i + "_" + "page_thumbnail.png";
            paths.add(path);
        }

        if (!isFullPage) {
            paths.add(null);
        }
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new view without using convertView, so every cell bound while
        // loading is on starts its own decode task.
        View view = null;

        if (!isFullPage) {
            if (position == pageCount - 1) {// make empty grid item
                view = inflater.inflate(R.layout.list_empty_thumbnail, null, false);

                ImageView emptyItem = (ImageView) view.findViewById(R.id.item_empty_thumbnail);

                emptyItem.setBackgroundColor(Color.WHITE);
                emptyItem.setAlpha(dimAlpha);
            } else {
                view = inflater.inflate(R.layout.list_thumbnail, null, false);
                ImageView thumbnail = (ImageView) view.findViewById(R.id.item_thumbnail);
                TextView pageText = (TextView) view.findViewById(R.id.item_page_count);

                // The label is page number over page total; for 3 pages the cells read 1/3, 2/3
                // and 3/3, with File.separator supplying the slash.
                pageText.setText(position + 1 + File.separator + (pageCount - (isFullPage ? 0 : 1)));
                if (loadThumbnails) {
                    ThumbnailLoadTask task = new ThumbnailLoadTask(this, thumbnail, position);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            view = inflater.inflate(R.layout.list_thumbnail, null, false);
            ImageView thumbnail = (ImageView) view.findViewById(R.id.item_thumbnail);
            TextView pageText = (TextView) view.findViewById(R.id.item_page_count);

            pageText.setText(position + 1 + File.separator + (pageCount - (isFullPage ? 0 : 1)));
            if (loadThumbnails) {
                ThumbnailLoadTask task = new ThumbnailLoadTask(this, thumbnail, position);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        return view;
    }
}
