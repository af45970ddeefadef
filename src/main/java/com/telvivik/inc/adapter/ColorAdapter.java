/*
 * Feeds a list of six-digit hex colour strings to a list or grid view, painting each row's swatch
 * and passing taps and long presses to the listener by position. The adapter holds the caller's
 * list itself, not a copy.
 */
package com.telvivik.inc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telvivik.inc.R;

import java.util.List;

/**
 * Colour swatches ("rrggbb"): a tap picks one, a long press overwrites it.
 */
public class ColorAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> colors;
	private final IAdapterListener listener;

	public ColorAdapter(Context context, List<String> colors, IAdapterListener listener) {
		this.context = context;
		this.colors = colors;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Object getItem(int position) {
		return colors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_color, parent, false);
		}
		// Color.parseColor needs the leading '#'. An entry that is not six hex digits throws
		// IllegalArgumentException here.
		convertView.findViewById(R.id.color).setBackgroundColor(Color.parseColor("#" + colors.get(position)));
		// Listeners are set again on every bind, because a recycled row would otherwise report the
		// position it was first bound to.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(position);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				listener.onItemDeleteClick(position);
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
		return convertView;
	}
}
