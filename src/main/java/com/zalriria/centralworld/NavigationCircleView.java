/*
 * Draws a red dot for the navigation position on the map view and can slide it from a start point
 * to an end point. Map coordinates become screen coordinates through MapViewUtils, using the
 * current top-left point and scale, which redraw replaces before a repaint.
 */
package com.zalriria.centralworld;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class NavigationCircleView extends View {
	private final static String TAG = "NavigationCircleView";
	/**
	 * Radius in map units; onDraw multiplies it by the scale, so a scale of 0.5 gives a 50-pixel
	 * circle.
	 */
	private final static int defaultRadius = 100;
	Point startPoint;
	Point endPoint;
	Point topLeftPoint;
	float defaultScale;
	Context context;
	
    Paint paint = new Paint();
   
    /**
     * Sets only the context; the points, the scale and the red color come only from the
     * five-argument constructor.
     */
    public NavigationCircleView(Context context) {
    	super(context);
    	this.context = context;
    }

    public NavigationCircleView(Context context, Point startPoint, Point endPoint, Point topLeftPoint, float defaultScale) {
        super(context);
        paint.setColor(Color.RED);
        this.context = context;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.topLeftPoint = topLeftPoint;
        this.defaultScale = defaultScale;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	Point sp = MapViewUtils.getScreenPointFromMapPoint(startPoint, topLeftPoint, defaultScale);
    	
    	canvas.drawCircle(sp.x, sp.y, defaultRadius * defaultScale, paint);
    }
    
    /**
     * The offsets are screen deltas taken once: a start of (100,200) and an end of (300,250) move
     * the view by (200,50). A later redraw with another scale or top-left does not change the
     * offsets of an animation already running.
     */
    public void translate(){	
    	
    	Point sp = MapViewUtils.getScreenPointFromMapPoint(startPoint, topLeftPoint, defaultScale);
    	Point ep = MapViewUtils.getScreenPointFromMapPoint(endPoint, topLeftPoint, defaultScale);
    	
    	Log.e(TAG, "Translate - Start Point: (" + sp.x + "," + sp.y + ") - (" + ep.x + ", " + ep.y + ")");
    	
    	TranslateAnimation move = new TranslateAnimation(
    		    Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
    		    ep.x - sp.x, Animation.ABSOLUTE, 0,
    		    Animation.ABSOLUTE, ep.y - sp.y);
    		    move.setFillAfter(true);
    		    // Each linear 1000 ms pass repeats until the animation is cleared.
    		    move.setRepeatCount(Animation.INFINITE);
    		    move.setRepeatMode(-1);
    		    move.setDuration(1000);
    		    move.setInterpolator(new LinearInterpolator());
    	startAnimation(move);
    }
    
   public void redraw(Point topLeftPoint, float defaultScale){
	   this.topLeftPoint = topLeftPoint;
	   this.defaultScale = defaultScale;
	   // Requests onDraw so the circle is placed with the new top-left point and scale.
	   invalidate();
   }
    
}
