/*
 * Adapter that backs a color picker list with an in-memory list of ColorItem entries, painting
 * each row's view in that item's color. Callers fill and change the list through add, remove and
 * clear. They map between list positions and color ids with getPosition and getColorId.
 */
package com.gardenix.timeit.view.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardenix.timeit.R;

import java.util.ArrayList;

public class ColorAdapter extends BaseAdapter {

    public static final String TAG = "ColorAdapter";

    private ArrayList<ColorItem> mList = new ArrayList<ColorItem>();

    private class ColorHolder {
        private TextView mColorItem;
    }

    public ColorAdapter() {
        super();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ColorItem getItem(int position) {
        return mList.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Uses the position as the row id, not the color's database id; getColorId gives that.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        Context context = parent.getContext();
        TextView colorItemView;
        // A fresh row is inflated once and its TextView cached in a ColorHolder tag, so recycled
        // rows skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_settings_category_edit_color_item, parent, false);
            colorItemView = (TextView) convertView.findViewById(R.id.settings_category_edit_color_item);
            ColorHolder holder = new ColorHolder();
            holder.mColorItem = colorItemView;
            convertView.setTag(holder);

        }
        else{
            ColorHolder holder = (ColorHolder) convertView.getTag();
            colorItemView = holder.mColorItem;
        }

        // Color.parseColor throws IllegalArgumentException for a code it cannot parse, e.g. a hex
        // string missing its leading #.
        colorItemView.setBackgroundColor(Color.parseColor(mList.get(position).getCode()));

        return convertView;
    }

    public void add(long id, String code) {
        mList.add(new ColorItem(id, code));
    }

    public void add(ColorItem colorItem){
        mList.add(colorItem);
    }

    public void remove(int position){
        mList.remove(position);
    }

    public void clear() {
        mList.clear();
    }

    public int getPosition(long colorId){
        // Returns the first matching position, or -1 when no item has that id.
        int position = -1;
        for(int i=0; i<mList.size(); i++){
            if(mList.get(i).getId() == colorId){
                position = i;
                break;
            }
        }
        return position;
    }

    public long getColorId(int position){
        return mList.get(position).getId();
    }

}
