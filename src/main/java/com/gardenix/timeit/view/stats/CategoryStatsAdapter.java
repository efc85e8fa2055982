/*
 * Shows Category objects in a spinner: ArrayAdapter builds each closed and drop-down row from the
 * given layout, then setName overwrites that row's android.R.id.text1 with the category's name.
 */
package com.gardenix.timeit.view.stats;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardenix.timeit.datastructure.Category;

import java.util.List;

/**
 * Spinner adapter of the category stats toolbar. Category has no toString, so each row's text1 is
 * set to the category name here.
 */
public class CategoryStatsAdapter extends ArrayAdapter<Category> {

    /**
     * The resource layout must contain a TextView with id android.R.id.text1; without one, setName
     * calls setText on null and throws.
     */
    public CategoryStatsAdapter(Context context, int resource, List<Category> categories) {
        super(context, resource, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        setName(view, position);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        setName(view, position);
        return view;
    }

    private void setName(View view, int position) {
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(getItem(position).getName());
    }
}
