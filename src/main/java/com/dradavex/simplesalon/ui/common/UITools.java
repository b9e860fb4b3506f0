package com.dradavex.simplesalon.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dradavex.simplesalon.R;

import java.lang.reflect.Field;

public class UITools {

	/**
	 * Maps densityDpi to its resource bucket name. In-between densities share a bucket, e.g. 420
	 * gives "xxhdpi". Unlisted values give "unknown".
	 */
	public static String getDensityName(Context context) {
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW :
			return "ldpi";
		case DisplayMetrics.DENSITY_MEDIUM :
			return "mdpi";

		case DisplayMetrics.DENSITY_TV :
		case DisplayMetrics.DENSITY_HIGH :
			return "hdpi";
		case DisplayMetrics.DENSITY_280 :
		case DisplayMetrics.DENSITY_XHIGH :
			return "xhdpi";
		case DisplayMetrics.DENSITY_360 :
		case DisplayMetrics.DENSITY_400 :
		case DisplayMetrics.DENSITY_420 :
		case DisplayMetrics.DENSITY_XXHIGH :
			return "xxhdpi";
		case DisplayMetrics.DENSITY_560 :
		case DisplayMetrics.DENSITY_XXXHIGH:
			return "xxxhdpi";

		}
		return "unknown";
	}

	/**
	 * Hides the onscreen keyboard.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Needs a view with focus, because the window token comes from the focused view.
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density. 
	 * 
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the mdpi baseline. At 480 dpi the factor is 3, so 16dp gives 48px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param px A value in px (pixels) unit. Which we need to convert into dp
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// This is the inverse of convertDpToPixel: 48px at 480 dpi gives 16dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	* Dims the background behind a popup window.
	*/
	@SuppressLint("InlinedApi")
	public static void dimBehind(PopupWindow popupWindow) {
			View container;
			// Only the popup's root view carries WindowManager.LayoutParams. A background adds one
			// wrapper above the content view, and from API 23 another level wraps it. The walk
			// climbs one parent per wrapper; a wrong level breaks the cast on the layout params.
			if (popupWindow.getBackground() == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					container = (View) popupWindow.getContentView().getParent();
				} else {
					container = popupWindow.getContentView();
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					container = (View) popupWindow.getContentView().getParent().getParent();
				} else {
					container = (View) popupWindow.getContentView().getParent();
				}
		}
		WindowManager wm = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
		p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// 0.3 darkens what lies behind by 30%. 0 is no dimming and 1 is fully dark.
		p.dimAmount = 0.3f;
		// The popup must already be showing, because the window manager can only update a view it
		// has attached.
		wm.updateViewLayout(container, p);
	}


	/** Set EditText UI style for dark backgrounds (white underline and cursor). */
	public static void styleTextFieldWhite(EditText textField, Context context) {
		textField.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.underline_white));
		try {
			// There is no public setter for the cursor drawable, so a private TextView field is
			// set by reflection. If that fails, the exception is swallowed: the underline still
			// applies and the cursor keeps its default look.
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(textField, R.drawable.cursor_white);
		} catch (Exception ignored) {
		}
	}

	/** Set EditText UI style with a black underline and cursor. */
	public static void styleTextFieldBlack(EditText textField, Context context) {
		textField.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.underline_black));
		try {
			// Uses the same reflection as styleTextFieldWhite.
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(textField, R.drawable.cursor_black);
		} catch (Exception ignored) {
		}
	}

	/** Set EditText UI style with a gray underline and cursor. */
	public static void styleTextFieldGray(EditText textField, Context context) {
		textField.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.underline_gray));
		try {
			// Uses the same reflection as styleTextFieldWhite.
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(textField, R.drawable.cursor_gray);
		} catch (Exception ignored) {
		}
	}


	/**
	 * Takes in an Android color as an integer and modifies the color's brightness
	 * by the given factor. Each channel is capped at 255.
	 */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        // Alpha is left alone. Below 1 darkens and above 1 brightens. At 1.2, 200 becomes 240, and
        // 250 becomes 300, which is capped to 255.
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }

    /** Alpha blend a Android color with white according to the pct alpha value specified. */
    public static int blendColorWithWhite(int color_int, float alpha) {
        int a = Color.alpha(color_int);
        // This mixes each channel with 255. At alpha 0.5, 100 becomes 100*0.5 + 255*0.5 = 177.5,
        // which rounds to 178. Alpha 1 keeps the colour and 0 gives white. The colour's own alpha
        // is kept.
        int r = Math.round(Color.red(color_int) * alpha + (float)255.0*((float)1.0-alpha));
        int g = Math.round(Color.green(color_int) * alpha + (float)255.0*((float)1.0-alpha));
        int b = Math.round(Color.blue(color_int) * alpha + (float)255.0*((float)1.0-alpha));
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }

    /**
     * Creates a drawable using the supplied resource image id and tints it using
     * the specified Android int color (see the Color class).
     */
    public static Drawable tintedDrawable(Context context, int image_resource_id, int tint) {
        Drawable drawable = context.getResources().getDrawable(image_resource_id);
        // SRC_IN keeps the image's shape and transparency but replaces its colours with the tint.
        ColorFilter filter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN);
        drawable.setColorFilter(filter);
        return drawable;
    }

    /**
     * Tints the supplied drawable using the specified Android int color
     * (see the Color class) and returns it.
     */
    public static Drawable tintDrawable(Drawable drawable, int tint) {
        // The filter is set on the drawable passed in, and that same object is returned.
        ColorFilter filter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN);
        drawable.setColorFilter(filter);
        return drawable;
    }


	/**
	 * Apply the IME_FLAG_NO_EXTRACT_UI flag on a text view.
	 * This enables the onscreen keyboard in landscape mode on a phone rather than the
	 * default of hiding the keyboard behind the landscape mode pop-up view on small screened devices.
	 * It makes phones behave in a more intuitive fashion.
	 */
    public static void stopLandscapeTextViewLookingRidiculous(TextView textView) {
        // Build.VERSION.SDK holds the API level as a string, so it is parsed. The flag is ORed in
        // so other IME options stay set.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
            int currentFlags = textView.getImeOptions();
            textView.setImeOptions(currentFlags|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
    }


    public static boolean isTablet(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Dividing pixels by dpi gives inches. For 1080x1920 at 480 dpi that is 2.25 by 4 inches,
        // a diagonal of about 4.59, so not a tablet. Tablets start at 6.5 inches.
        double x = Math.pow(dm.widthPixels /dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        return screenInches >= 6.5;
    }



}
