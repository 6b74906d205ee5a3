package com.zalriria.centralworld;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

/**
 * Overlay that marks where a store's place meets its corridor, drawn like StoreCircleView.
 */
public class StoreEdgeCircleView extends View {

    private static final int defaultRadius = 40;

    Paint paint = new Paint();
    Point edgePoint;
    Point topLeftPoint;
    float defaultScale;

    public StoreEdgeCircleView(Context context, Point edgePoint, Point topLeftPoint, float defaultScale) {
        super(context);
        paint.setColor(Color.BLUE);
        this.edgePoint = edgePoint;
        this.topLeftPoint = topLeftPoint;
        this.defaultScale = defaultScale;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Point point = MapViewUtils.getScreenPointFromMapPoint(edgePoint, topLeftPoint, defaultScale);

        canvas.drawCircle(point.x, point.y, defaultRadius * defaultScale, paint);
    }

    public void redraw(Point topLeftPoint, float newScale) {
        this.topLeftPoint = topLeftPoint;
        this.defaultScale = newScale;
        invalidate();
    }
}
