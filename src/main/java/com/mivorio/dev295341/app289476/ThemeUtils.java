package com.mivorio.dev295341.app289476;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme (the toolbar_theme attribute). */
public class ThemeUtils {

	/** The resource a theme attribute points to, or 0 when the theme lacks it. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The toolbar background (colorPrimary) under the given theme overlay; 0 when unset. */
	public static int resolveTheme(Context context, int themeResId) {
		TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** Text colour that reads on the given background: black on light, white on dark. */
	public static int getPrimaryColor(int background) {
		return ColorUtils.calculateLuminance(background | 0xFF000000) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** Icon colour on the given background (the text colour at 87% alpha), or fallback when there is no background. */
	public static int getContrastColor(int background, int fallback) {
		if (Color.alpha(background) == 0) {
			return fallback;
		}
		return ColorUtils.setAlphaComponent(getPrimaryColor(background), 0xDF);
	}
}
