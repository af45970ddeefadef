package com.telvivik.inc.adapter;

/**
 * Taps on adapter rows: a plain tap, and a long press (delete or overwrite).
 */
public interface IAdapterListener {

	void onItemClick(int position);

	void onItemDeleteClick(int position);
}
