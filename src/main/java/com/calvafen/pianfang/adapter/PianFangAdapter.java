/*
 * Lets a ListView show PianFang rows. ArrayAdapter inflates or reuses the row layout and finds
 * TextView_Title in it, then getView writes the remedy's title into that view. The list passed in
 * becomes the adapter's backing list, so changes made to it elsewhere need notifyDataSetChanged.
 */
package com.calvafen.pianfang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvafen.pianfang.R;
import com.calvafen.pianfang.entity.PianFang;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the given layout with the remedy's title in TextView_Title. A null list starts empty.
 */
public class PianFangAdapter extends ArrayAdapter<PianFang> {

	public PianFangAdapter(Context context, int resource, List<PianFang> objects) {
		super(context, resource, R.id.TextView_Title, objects == null ? new ArrayList<PianFang>() : objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.TextView_Title)).setText(getItem(position).getTitle());
		return view;
	}
}
