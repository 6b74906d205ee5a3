/*
 * Static conversions for the map view: map point to screen point, and dp to pixels.
 */
package com.zalriria.centralworld;

import android.content.Context;
import android.graphics.Point;

/**
 * Converts between map and screen coordinates.
 */
public class MapViewUtils {

	/**
	 * The screen point of a map point, for a map drawn at scale with its top-left corner at
	 * topLeftPoint.
	 */
	public static Point getScreenPointFromMapPoint(Point mapPoint, Point topLeftPoint, float scale) {
		// Scale, offset, then truncate: map (100, 50) at scale 0.5 with the corner at (10, 20)
		// gives (60, 45).
		return new Point((int) (topLeftPoint.x + mapPoint.x * scale), (int) (topLeftPoint.y + mapPoint.y * scale));
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
