package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.ViewContainer;

/**
 * Sizes views to the screen width. The id names the size: the dimens "<id name>_width" and
 * "<id name>_height" hold it for a screen of ui_default_width, and each is scaled by the screen's
 * width over that default.
 */
public class UiCalculations {

	public void setup(int id, Activity activity) {
		setup(id, activity.findViewById(id));
	}

	public void setup(int id, ViewContainer viewContainer) {
		setup(id, viewContainer.getView(id));
	}

	public void setup(int id, View view) {
		Resources resources = view.getResources();
		String name = resources.getResourceEntryName(id);
		float scale = resources.getDisplayMetrics().widthPixels / resources.getDimension(R.dimen.ui_default_width);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = (int) (scale * resources.getDimension(resources.getIdentifier(name + "_width", "dimen", view.getContext().getPackageName())));
		params.height = (int) (scale * resources.getDimension(resources.getIdentifier(name + "_height", "dimen", view.getContext().getPackageName())));
		view.setLayoutParams(params);
	}
}
