package kr.co.welrirex.viewer;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.soltaren.hypermedia.core.MTopLayout;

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
			params.width = width < 0 ? width : (int) (getWidthRate() * width + 0.5f);
		}
		if (height != NONE) {
			params.height = height < 0 ? height : (int) (getHeightRate() * height + 0.5f);
		}
		if (leftMargin != NONE) {
			params.leftMargin = (int) (getWidthRate() * leftMargin + 0.5f);
		}
		if (topMargin != NONE) {
			params.topMargin = (int) (getHeightRate() * topMargin + 0.5f);
		}
		view.setLayoutParams(params);
	}
	/**
	 * Params for a direct child of MTopLayout, the size scaled as setLayoutParam scales it. The
	 * view is centred on the content, or with atPoint placed at the content point (x, y), centred
	 * on it across and below it down, kept inside the glWidth x glHeight content area. isHor marks
	 * sizes drawn for landscape; the rates are the same in both orientations, so it scales alike.
	 * This form takes the screen as the display and the GL view as the content.
	 */
	public static MTopLayout.LayoutParams getLayoutParam(Activity activity, View view, int width, int height, int x, int y, boolean atPoint, int glWidth, int glHeight, boolean isHor) {
		int displayWidth = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		return getLayoutParam(activity, view, width, height, x, y, atPoint, glWidth, glHeight, isHor, displayWidth, displayHeight, glWidth, glHeight);
	}
	/**
	 * The content is centred in the display, so its origin is half the margin on each axis. A NONE
	 * x or y centres that axis; any other value without atPoint is a scaled offset from the
	 * content's origin.
	 */
	public static MTopLayout.LayoutParams getLayoutParam(Activity activity, View view, int width, int height, int x, int y, boolean atPoint, int glWidth, int glHeight, boolean isHor, double displayWidth, double displayHeight, double contentWidth, double contentHeight) {
		if (getWidthRate() == NONE || getHeightRate() == NONE) {
			init(activity);
		}
		int w = (int) (getWidthRate() * width + 0.5f);
		int h = (int) (getHeightRate() * height + 0.5f);
		int originX = (int) ((displayWidth - contentWidth) / 2.0);
		int originY = (int) ((displayHeight - contentHeight) / 2.0);
		int left;
		int top;
		if (atPoint) {
			left = Math.max(0, Math.min(x - w / 2, glWidth - w)) + originX;
			top = Math.max(0, Math.min(y, glHeight - h)) + originY;
		} else {
			left = originX + (x == NONE ? (int) ((contentWidth - w) / 2.0) : (int) (getWidthRate() * x + 0.5f));
			top = originY + (y == NONE ? (int) ((contentHeight - h) / 2.0) : (int) (getHeightRate() * y + 0.5f));
		}
		return new MTopLayout.LayoutParams(w, h, left, top);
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
