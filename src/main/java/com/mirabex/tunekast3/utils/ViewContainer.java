package com.mirabex.tunekast3.utils;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Looks up and caches the views of one root view by id. Calls for an id the root does not hold
 * do nothing.
 */
public class ViewContainer {

	private final View root;
	private final SparseArray<View> views = new SparseArray<View>();
	private final SparseArray<View.OnTouchListener> touchListeners = new SparseArray<View.OnTouchListener>();

	public ViewContainer(View root) {
		this.root = root;
	}

	public View getView(int id) {
		View view = views.get(id);
		if (view == null) {
			view = root.findViewById(id);
			views.put(id, view);
		}
		return view;
	}

	public ImageView getImageView(int id) {
		return (ImageView) getView(id);
	}

	public void setVisibility(int id, int visibility) {
		View view = getView(id);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public void setText(int id, String text) {
		View view = getView(id);
		if (view != null) {
			((TextView) view).setText(text);
		}
	}

	public void setOnClickListener(int id, View.OnClickListener listener) {
		View view = getView(id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Sets the listener only the first time for this container and id; later calls keep the first
	 * one.
	 */
	public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
		View view = getView(id);
		if (view != null && touchListeners.get(id) == null) {
			touchListeners.put(id, listener);
			view.setOnTouchListener(listener);
		}
	}
}
