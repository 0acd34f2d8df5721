/*
 * Takes an array of picture urls and gives one square ImageView cell per url, reusing recycled
 * cells. xUtils loads each url into its cell, and the array's length is the cell count.
 */
package com.sollabex.zja.smart.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.xutils.x;

/**
 * Grid cells of the pictures attached to a feedback message, each loaded from its url.
 */
public class PicAdapter extends BaseAdapter {

	private Activity mActivity;
	private String[] urls;

	public PicAdapter(Activity mActivity, String[] urls) {
		this.mActivity = mActivity;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mActivity);
			// This converts 80 dp to pixels, so a density of 2.0 gives a 160 by 160 px cell. The
			// cast truncates any fraction.
			int size = (int) (80 * mActivity.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Binding runs on every call, recycled cells included, so a reused cell gets the picture
		// of its new url.
		x.image().bind(imageView, urls[position]);
		return imageView;
	}
}
