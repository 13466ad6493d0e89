package kr.co.welrirex.viewer;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Scales sizes drawn for a 720x1200 portrait layout to the actual screen.
 */
public class ViewLayout {
	/**
	 * When the rates hold NONE they are not yet measured. A NONE argument leaves that field
	 * untouched.
	 */
	public static final int NONE = -1234;
	private static float widthRate = NONE;
	private static float heightRate = NONE;
	public static void setLayoutParam(Activity activity, View view, int width, int height, int leftMargin, int topMargin) {
		// Rates are measured once and then kept for the whole process.
		if (getWidthRate() == NONE || getHeightRate() == NONE) {
			init(activity);
		}
		// The view must already carry FrameLayout.LayoutParams, or this cast throws.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (width != NONE) {
			// Adding 0.5f rounds to nearest. On a 1080-wide screen the rate is 1.5, so 101 becomes
			// 152.
			params.width = (int) (getWidthRate() * width + 0.5f);
		}
		if (height != NONE) {
			params.height = (int) (getHeightRate() * height + 0.5f);
		}
		if (leftMargin != NONE) {
			params.leftMargin = (int) (getWidthRate() * leftMargin + 0.5f);
		}
		if (topMargin != NONE) {
			params.topMargin = (int) (getHeightRate() * topMargin + 0.5f);
		}
		view.setLayoutParams(params);
	}
	private static void init(Activity activity) {
		// 스마트폰은 무조건 height가 더크게되도록 바꿔준다.
		int widthPixels = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		int heightPixels = activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		// Swapping makes the width always the shorter side, so landscape gives the same rates as
		// portrait.
		if(widthPixels>heightPixels){
			int temp =widthPixels;
			widthPixels=heightPixels;
			heightPixels=temp;
		}
		setWidthRate(widthPixels / 720.0f);
		setHeightRate(heightPixels / 1200.0f);
	}
	public static void setWidthRate(float widthRate) {
		ViewLayout.widthRate = widthRate;
	}
	public static float getWidthRate() {
		return widthRate;
	}
	public static void setHeightRate(float heightRate) {
		ViewLayout.heightRate = heightRate;
	}
	public static float getHeightRate() {
		return heightRate;
	}
}
