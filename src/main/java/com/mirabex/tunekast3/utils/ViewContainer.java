package com.mirabex.tunekast3.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Looks up and sets up the views under one player view by id.
 */
public class ViewContainer {
	private final View view;
	private final Set<Integer> touchListenerSet = new HashSet<Integer>();

	public ViewContainer(View view) {
		this.view = view;
	}

	public View getView(int id) {
		return view.findViewById(id);
	}

	public ImageView getImageView(int id) {
		return (ImageView) getView(id);
	}

	public void setOnClickListener(int id, View.OnClickListener listener) {
		getView(id).setOnClickListener(listener);
	}

	/**
	 * Only the first listener given for an id is set; later ones are ignored.
	 */
	public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
		if (touchListenerSet.add(id)) {
			getView(id).setOnTouchListener(listener);
		}
	}

	public void setVisibility(int id, int visibility) {
		getView(id).setVisibility(visibility);
	}

	public void setText(int id, String text) {
		((TextView) getView(id)).setText(text);
	}
}
