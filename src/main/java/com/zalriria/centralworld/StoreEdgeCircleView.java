/*
 * Edge markers differ only in their point, the map's top-left corner and the starting scale;
 * radius and colour are the same for all.
 */
package com.zalriria.centralworld;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;

/**
 * Overlay that marks where a store's place meets its corridor: a smaller StoreCircleView in a
 * colour of its own.
 */
public class StoreEdgeCircleView extends StoreCircleView {

    private static final int EDGE_RADIUS = 40;

    public StoreEdgeCircleView(Context context, Point edgePoint, Point topLeftPoint, float defaultScale) {
        super(context, null, edgePoint, topLeftPoint, defaultScale, EDGE_RADIUS, Color.BLUE);
    }
}
