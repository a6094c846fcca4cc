/*
 * Feeds a list view rows made of a text and an icon, taken from two parallel lists at the same
 * position. The text list sets the row count, so the icon list must hold at least as many entries.
 * Each row inflates rec_details_entry when no recycled view is offered, then fills its text and
 * image views.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

import java.util.ArrayList;

public class IconTextListAdapter extends BaseAdapter {
    private ArrayList<String> texts = null;
    private ArrayList<Integer> icons = null;

    private Context context;

    /**
     * The id argument is neither stored nor read.
     */
    public IconTextListAdapter(Context c, int id, ArrayList<String> texts, ArrayList<Integer> icons) {
        super();
        this.context = c;
        this.texts = texts;
        this.icons = icons;
    }

    /**
     * Only swaps the list references; the attached list view is not told to refresh here.
     */
    public void setData(ArrayList<String> texts, ArrayList<Integer> icons) {
        this.texts = texts;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        // return number of data items in the list
        return texts.size();
    }

    @Override
    public String getItem(int pos) {
        // return a particular item from the data source based on its position
        return texts.get(pos);
    }

    /**
     * Row ids are simply positions, so they change whenever the lists are reordered.
     */
    @Override
    public long getItemId(int pos) {
        // return the row ID of the underlying data for the given position
        return pos;
    }

    @Override
    public View getView(int location, View convertView, ViewGroup parent) {
        // inflate a new view and return it
        View vi = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.rec_details_entry, null);
        }

        String textData = texts.get(location);
        // Because of unboxing, a null icon entry throws NullPointerException.
        int iconResId = icons.get(location);

        // With a null text the view comes back unchanged, so a recycled row keeps what it showed
        // before.
        if (textData != null) {
            TextView textView = (TextView) vi.findViewById(R.id.toptext);
            ImageView imageView = (ImageView) vi.findViewById(android.support.v7.viewpager.R.id.icon);
            // If the layout lacks the text view or the image view, that part is skipped rather
            // than failing.
            if (textView != null) {
                textView.setTextSize(20);
                textView.setText(textData);
            }
            if (imageView != null) {
                // An OutOfMemoryError while decoding is logged, and the row keeps its previous
                // image.
                try {
                    imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), iconResId));
                } catch (OutOfMemoryError e) {
                    Log.e(IconTextListAdapter.class.getName(), "OutOfMemory error occured while decoding resource", e);
                }
            }
        }
        return vi;
    }
}
