package at.privatra.sdk.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Utility class to work with display properties
 */

public class BCDisplayUtil {

    public static BCScreenOrientation getDisplayOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return BCScreenOrientation.PORTRAIT;
            case Surface.ROTATION_90:
                return BCScreenOrientation.LANDSCAPE;
            case Surface.ROTATION_180:
                return BCScreenOrientation.INVERSE_PORTRAIT;
            default:
                return BCScreenOrientation.INVERSE_LANDSCAPE;
        }
    }

    /**
     * returns fraction of the screen width defined in dimens
     */
    public static int getFraction(Context context, int resourceId) {
        float f = context.getResources().getFraction(resourceId, 100, 1);
        int width = getDisplayWidth(context);
        int desiredWidth = Math.round(width * (f / 100)); //convert to percentage
        return desiredWidth;
    }

    /**
     * returns the location of the first parameter oriented to the second
     *
     * @param anchorView the view to be located
     * @param baseView the view to orientate the anchor
     */
    public static int[] getLocationInViewGroup(View anchorView, ViewGroup baseView) {
        int[] location = new int[]{0, 0};
        Rect offsetViewBounds = new Rect();
        anchorView.getDrawingRect(offsetViewBounds);
        //get the bounds relative to the baseView
        baseView.offsetDescendantRectToMyCoords(anchorView, offsetViewBounds);
        location[0] = offsetViewBounds.left;
        location[1] = offsetViewBounds.top;
        return location;
    }

    /**
     * Returns the status bar height in current orientation.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the toolbar height in pixels in current orientation.
     */
    public static int getToolBarHeight(Context context) {
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize}
        );
        int toolBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return toolBarHeight;
    }

    /**
     * Calculates and returns the according pixel value of the provided DPI value.
     *
     * @param dpi The value which should be converted into pixel value.
     * @return The pixel valued computed based on the devices density.
     */
    public static int DPI2PX(Context context, int dpi) {
        float factor = getDensity(context);
        return (int) ((dpi * factor) + 0.5f);
    }

    /**
     * Returns the density-independent value of a pixel dimension
     */
    public static int PX2DPI(Context context, int px) {
        float factor = getDensity(context);
        return (int) ((px / factor) + 0.5f);
    }

    /**
     * Determines the density of a devices display.
     *
     * @return Density value of the device display.
     */
    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Returns the absolute device height (subtracts status bar)
     */
    public static int getDisplayHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        //also substract status bar
        return metrics.heightPixels - getStatusBarHeight(context);
    }

    /**
     * Returns the absolute device width
     */
    public static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public enum BCScreenOrientation {PORTRAIT, LANDSCAPE, INVERSE_PORTRAIT, INVERSE_LANDSCAPE}

}
