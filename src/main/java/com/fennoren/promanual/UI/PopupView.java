package com.fennoren.promanual.UI;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennoren.promanual.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The popup the popup button opens: a button for each titled popup that no button on the screen
 * opens. Also builds rows of option buttons, such as the ISO buttons.
 */
public class PopupView extends LinearLayout {

	public PopupView(final MainActivity activity) {
		super(activity);
		setOrientation(LinearLayout.HORIZONTAL);
		List<String> titles = new ArrayList<>(Arrays.asList("Resolution Mode", "Select Folder"));
		if (activity.getPreview().isVideo()) {
			titles.add("Bitrate Mode");
			titles.add("Video Rate");
		}
		// The popup container is turned as a whole, so its buttons are not turned again
		createButtonOptions(this, activity, 320, new Hashtable<String, View>(), titles, -1, -1, "", false, null, "POPUP", 0, new ValueListener() {
			@Override
			public void onValueSelected(String title) {
				activity.getMainUI().openScenePopup(title);
			}
		});
	}

	/**
	 * Adds a text button for each option to parent, sharing totalWidthDp between them. The button
	 * of the current option is at full alpha and the others dimmed; each is kept in viewCache under
	 * objectName + "_" + option and turned to rotation. With includePrefix the label is the prefix
	 * over the option, as in the titled popups. The icon arrays are not used: the buttons show text.
	 */
	public static List<View> createButtonOptions(ViewGroup parent, Context context, int totalWidthDp, Map<String, View> viewCache, List<String> options, int iconsId, int valuesId, String prefix, boolean includePrefix, String current, String objectName, int rotation, final ValueListener listener) {
		List<View> buttons = new ArrayList<>();
		if (options == null || options.isEmpty()) {
			return buttons;
		}
		float scale = context.getResources().getDisplayMetrics().density;
		int width = (int) (totalWidthDp / options.size() * scale + 0.5f);
		int height = (int) (50 * scale + 0.5f);
		for (final String option : options) {
			Button button = new Button(context);
			button.setText(includePrefix ? prefix + "\n" + option : option);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
			button.setTextColor(Color.WHITE);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setContentDescription(option);
			button.setRotation(rotation);
			setButtonSelected(button, option.equals(current));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onValueSelected(option);
				}
			});
			parent.addView(button, new LinearLayout.LayoutParams(width, height));
			viewCache.put(objectName + "_" + option, button);
			buttons.add(button);
		}
		return buttons;
	}

	public static void setButtonSelected(Button button, boolean selected) {
		button.setAlpha(selected ? 1.0f : 0.6f);
	}

	/**
	 * Receives the option of the button tapped.
	 */
	public static abstract class ValueListener {
		public abstract void onValueSelected(String value);
	}
}
