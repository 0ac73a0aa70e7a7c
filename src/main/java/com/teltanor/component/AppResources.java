/*
 * Re-exports resource IDs from the generated R class under nested holder classes, so widget and
 * chart code reaches drawables, layouts, animations, view IDs and styleable attributes through one
 * place. Each field takes the matching R value when its holder class is first initialized, and
 * nothing here looks a resource up at run time.
 */
package com.teltanor.component;

/**
 * The app resources that the widgets and charts reach by name.
 */
public final class AppResources {

	public static final class ChartIcons {
		public static final int bar_bg = R.drawable.bar_bg;
		public static final int icon_chart_left = R.drawable.icon_chart_left;
		public static final int icon_chart_right = R.drawable.icon_chart_right;
		public static final int pin = R.drawable.pin;
		public static final int pin2 = R.drawable.pin2;
		public static final int switcher_bar = R.drawable.switcher_bar;
		public static final int toast_background = R.drawable.toast_background;
	}

	public static final class Drawable {
		public static final int tab_select2 = R.drawable.tab_select2;
		public static final int tab_unselect2 = R.drawable.tab_unselect2;
	}

	/**
	 * Layouts and the lowercase layout below are two distinct holder classes, because Java treats
	 * the two spellings as different types, so callers must use the exact name.
	 */
	public static final class Layouts {
		public static final int kgitoast2 = R.layout.kgitoast2;
	}

	public static final class layout {
		public static final int chart_action_button = R.layout.chart_action_button;
	}

	public static final class anim {
		public static final int chart_action_button_in = R.anim.chart_action_button_in;
		public static final int chart_action_button_out = R.anim.chart_action_button_out;
	}

	public static final class id {
		public static final int ib_crosshairline = R.id.ib_crosshairline;
		public static final int ib_draw = R.id.ib_draw;
		public static final int ib_left = R.id.ib_left;
		public static final int ib_pin = R.id.ib_pin;
		public static final int ib_right = R.id.ib_right;
		public static final int ib_setting = R.id.ib_setting;
		public static final int ib_zoom_in = R.id.ib_zoom_in;
		public static final int ib_zoom_out = R.id.ib_zoom_out;
	}

	/**
	 * Each int[] is the attribute set passed to obtainStyledAttributes, and each Name_attr int is
	 * the index of that attribute within the TypedArray returned for that set.
	 */
	public static final class Styleable {
		/**
		 * The array field refers to the same array object as the R field and does not copy it.
		 */
		public static final int[] KGIButton = R.styleable.KGIButton;
		public static final int KGIButton_bgColor = R.styleable.KGIButton_bgColor;
		public static final int KGIButton_bgColor1 = R.styleable.KGIButton_bgColor1;
		public static final int KGIButton_bgColor2 = R.styleable.KGIButton_bgColor2;
		public static final int KGIButton_bgColor3 = R.styleable.KGIButton_bgColor3;
		public static final int KGIButton_bgColor4 = R.styleable.KGIButton_bgColor4;
		public static final int KGIButton_borderColor = R.styleable.KGIButton_borderColor;
		public static final int KGIButton_myIcon = R.styleable.KGIButton_myIcon;
		public static final int[] Mask = R.styleable.Mask;
		public static final int Mask_autoMask = R.styleable.Mask_autoMask;
		public static final int[] VolEditText = R.styleable.VolEditText;
		public static final int VolEditText_maxLength = R.styleable.VolEditText_maxLength;
	}
}
