/*
 * Custom View that strokes a red route over a map image. Map coordinates become screen coordinates
 * through MapViewUtils, using the current top-left offset and scale. onDraw chains the edges in
 * steps from the start point, each time moving to the endpoint it did not arrive at. redraw swaps
 * in a new offset and scale and invalidates, so panning or zooming repaints the route in its new
 * position.
 */
package com.zalriria.centralworld;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class DrawingView extends View {
	/**
	 * Shared by onDraw and drawLine; onDraw resets its stroke settings on every pass.
	 */
	Paint               paint = new Paint();
	android.graphics.Path drawingPath;
	ArrayList<Edge>    steps;
	Context context;
	private Point topLeftPoint;
	private Point   startDrawingPoint;
	private float scale;
	private static final int defaultStroke = 50;
	
	private static final String TAG = "DrawingView";

	/**
	 * Starts with no steps and no stored context, so onDraw strokes an empty path; the 10f width
	 * lasts only until the first onDraw.
	 */
	public DrawingView(Context context, Point start, float defaultScale, Point topLeft) {
		super(context);
		paint.setStrokeWidth(10f);
		paint.setColor(Color.RED);
		this.scale = defaultScale;
		this.topLeftPoint = topLeft;
		this.startDrawingPoint = start;
		this.steps = new ArrayList<Edge>();
	}

	public DrawingView(Context context, ArrayList<Edge> steps, Point userPoint, Point mapTopLeftPoint, float mapScale) {
		super(context);
		paint.setColor(Color.RED);
		this.context = context;
		this.steps = steps;
		this.startDrawingPoint = userPoint;
		this.topLeftPoint = mapTopLeftPoint;
		this.scale = mapScale;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Width follows zoom: a scale of 0.5 gives 50 × 0.5 = 25 pixels.
		paint.setStrokeWidth(defaultStroke * scale);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);		
		
		// The path is rebuilt from scratch on each pass, so no segments from an earlier offset or
		// scale remain.
		if(drawingPath != null) {
			drawingPath.reset();
			drawingPath = null;
		}
		drawingPath = new  android.graphics.Path();
		boolean firstPoint = true;
		Point currentPoint = MapViewUtils.getScreenPointFromMapPoint(startDrawingPoint, topLeftPoint, scale);
		Log.e(TAG, "Move to point: (" + startDrawingPoint.x + ", " + startDrawingPoint.y + ")");
		for(Edge step : steps) {
			// moveTo happens only inside the loop, so with no steps nothing is drawn.
			if(firstPoint) {
				firstPoint = false;
				drawingPath.moveTo(currentPoint.x, currentPoint.y);
			}
			// A Vertex contributes its point and anything else is cast to Place for its edge
			// position; both ends go to screen space before the comparison below.
			Point node1Point = MapViewUtils.getScreenPointFromMapPoint((step.getNode1() instanceof Vertex) ? ((Vertex) step.getNode1()).getPoint() : ((Place) step.getNode1()).getEdgePos(), topLeftPoint, scale);
			Point node2Point = MapViewUtils.getScreenPointFromMapPoint((step.getNode2() instanceof Vertex) ? ((Vertex) step.getNode2()).getPoint() : ((Place) step.getNode2()).getEdgePos(), topLeftPoint, scale);
			// Steps must form a chain from the start. With the current point at (10,10) and an
			// edge from (30,10) to (10,10), node1 does not match, so the line goes to (30,10). An
			// edge touching neither end also draws to node1.
			if(currentPoint.equals(node1Point)) {
				drawingPath.lineTo(node2Point.x, node2Point.y);
				Log.e(TAG, "Line to point: (" + node2Point.x + ", " + node2Point.y + ")");
				currentPoint = node2Point;
			} else {
				drawingPath.lineTo(node1Point.x, node1Point.y);
				Log.e(TAG, "Line to point: (" + node1Point.x + ", " + node1Point.y + ")");
				currentPoint = node1Point;
			}
		}
		canvas.drawPath(drawingPath, paint);
	}

	/**
	 * Draws one straight segment between two map points with the paint's current settings,
	 * separately from the step path.
	 */
	public void drawLine(Point point1, Point point2, Canvas canvas) {
		point1 = MapViewUtils.getScreenPointFromMapPoint(point1, topLeftPoint, scale);
		point2 = MapViewUtils.getScreenPointFromMapPoint(point2, topLeftPoint, scale);
		Log.e(TAG, "Drawing Line for (" + point1.x + ", " + point1.y + ") - (" + point2.x + ", " + point2.y + ")");
		canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
	}	
	
	public void redraw(Point topLeftPoint, float scale) {
		this.topLeftPoint = topLeftPoint;
		this.scale = scale;
		invalidate();
	}
}
