/*
 * Backs the list of upload authority choices with two parallel lists, labels and drawable ids,
 * which addItem grows together so that index i in both describes row i. getCount reads the label
 * list. Rows are read by position through getLabel and getIconId, since getItem and getItemId
 * return fixed values. getView inflates a row only when no recycled view is given, then sets its
 * text and background from both lists at that position.
 */
package net.torlelix.note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AuthorityAdapter extends BaseAdapter implements View.OnClickListener {
    final UploadFragment fragment;
    private ArrayList<Integer> iconIds;
    private ArrayList<String> labels;
    private Context context;
    private ImageView iconView;
    private TextView labelView;

    public AuthorityAdapter(UploadFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
        this.iconIds = new ArrayList();
        this.labels = new ArrayList();
    }

    /**
     * Appends to both lists in one call so they stay the same length; a position past the end
     * makes get throw IndexOutOfBoundsException.
     */
    public void addItem(String label, int iconId) {
        this.iconIds.add(Integer.valueOf(iconId));
        this.labels.add(label);
    }

    public int getCount() {
        return this.labels.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0L;
    }

    public String getLabel(int position) {
        return this.labels.get(position);
    }

    public int getIconId(int position) {
        return this.iconIds.get(position).intValue();
    }

    public View getView(int position, View view, ViewGroup parent) {
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
            view = inflater.inflate(R.layout.layout_upload_authority_item, null);
        }

        // These fields are rebound on every call, so they only ever hold the views of the last row
        // drawn.
        this.iconView = (ImageView)view.findViewById(R.id.image_upload_authority);
        this.labelView = (TextView)view.findViewById(R.id.text_upload_authority);
        if(this.iconIds != null && this.labels != null) {
            this.labelView.setText(this.labels.get(position));
            this.iconView.setBackgroundResource(this.iconIds.get(position).intValue());
        }

        return view;
    }

    public void onClick(View v) {
    }
}
