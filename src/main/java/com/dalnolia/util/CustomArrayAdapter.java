package com.dalnolia.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter of strings that writes each string into the view with the given id, or into the
 * row itself when the row layout has no such view (as with android.R.layout.simple_dropdown_item_1line).
 */
public class CustomArrayAdapter extends ArrayAdapter<String> {

	private final int mResource;
	private final int mTextViewResourceId;

	public CustomArrayAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
		super(context, resource, objects);
		mResource = resource;
		mTextViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		View text = view.findViewById(mTextViewResourceId);
		((TextView) (text != null ? text : view)).setText(getItem(position));
		return view;
	}
}
