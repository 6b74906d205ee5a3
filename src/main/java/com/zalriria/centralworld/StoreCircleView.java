/*
 * Draws a translucent filled circle marking a store over a map, placing it by converting the
 * store's map point to screen coordinates through MapViewUtils with the current top-left map point
 * and scale. redraw replaces the top-left point and scale and invalidates, so each onDraw
 * recomputes the position and the scaled radius after the map pans or zooms.
 */
package com.zalriria.centralworld;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

/**
 * Overlay to draw circle
 */

public class StoreCircleView extends View {

    private static final String TAG = "StoreCircleView";

    Paint paint = new Paint();



    /**
     * Radius in map units; onDraw multiplies it by the scale, so 100 at scale 0.5 draws a 50-pixel
     * circle.
     */
    private int defaultRadius = 100;

    Context context;

    Store store;
    Point storePoint;
    Point topLeftPoint;
    float defaultScale;

    /**
     * Sets no store, points or scale and keeps the paint's default color.
     */
    public StoreCircleView(Context context) {
        super(context);
        this.context = context;
    }

    public StoreCircleView(Context context, Store store, Point storePoint, Point topLeftPoint, float defaultScale) {
        super(context);
        paint.setColor(Color.RED);
        // View alpha scales everything drawn to 40% opacity on top of the paint color's own alpha.
        setAlpha(0.4f);
        this.context = context;
        this.store = store;
        this.storePoint = storePoint;
        this.topLeftPoint = topLeftPoint;
        this.defaultScale = defaultScale;

    }

    /**
     * Same as the red constructor but with a caller-chosen radius and color.
     */
    public StoreCircleView(Context context, Store store, Point storePoint, Point topLeftPoint, float defaultScale, int radius, int color) {
        super(context);
        setAlpha(0.4f);
        this.context = context;
        this.store = store;
        this.storePoint = storePoint;
        this.topLeftPoint = topLeftPoint;
        this.defaultScale = defaultScale;
        this.defaultRadius = radius;
        paint.setColor(color);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // Converted on every draw so the circle follows the latest topLeftPoint and scale.
        Point point = MapViewUtils.getScreenPointFromMapPoint(storePoint, topLeftPoint, defaultScale);

        canvas.drawCircle(point.x, point.y, defaultRadius * defaultScale, paint);
    }

    public void redraw(Point topLeftPoint, float newScale) {
        this.topLeftPoint = topLeftPoint;
        this.defaultScale = newScale;

        // Schedules onDraw; without it the new position would not appear until something else
        // redraws the view.
        invalidate();
    }
}
