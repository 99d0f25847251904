/*
 * Stacks child activities inside this group's own content view. pushActivity starts a child under
 * a unique id, lays its window's view over the content at full size and records the id.
 * popActivity takes the newest id, destroys that child and removes its view. Each pop needs an
 * earlier push, because popping an empty ArrayDeque throws.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayDeque;
import java.util.Deque;

import roboguice.activity.RoboActivityGroup;

/**
 * An activity group: child activities are shown over its content, the newest on top, and popped
 * from the top.
 */
public class BaseExtendedActivity extends RoboActivityGroup {
	private final Deque<String> childIds = new ArrayDeque<String>();
	private int childCount;

	public void pushActivity(Intent intent) {
		// The intent must name a component. The counter only grows, so ids stay unique after pops,
		// e.g. "…CarActivity#1", then "…CarActivity#2".
		String id = intent.getComponent().getClassName() + "#" + (++childCount);
		Window window = getLocalActivityManager().startActivity(id, intent);
		getContentRoot().addView(window.getDecorView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		childIds.push(id);
	}

	public void popActivity() {
		String id = childIds.pop();
		// The decor view is read before destroyActivity, while the child is still registered under
		// its id.
		View decorView = getLocalActivityManager().getActivity(id).getWindow().getDecorView();
		getLocalActivityManager().destroyActivity(id, true);
		getContentRoot().removeView(decorView);
	}

	private ViewGroup getContentRoot() {
		return (ViewGroup) findViewById(android.R.id.content);
	}
}
