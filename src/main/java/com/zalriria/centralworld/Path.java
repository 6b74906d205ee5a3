/*
 * Holds the end points and optional control points of one drawn edge; a two-point Path is always
 * typed "line", and the node constructor takes its end points from Vertex or Place objects.
 */
package com.zalriria.centralworld;

import android.graphics.Point;

/**
 * The geometry of an edge: a line, or a curve with two control points, between two points.
 */
public class Path {
	private String type;
	private Point point1;
	private Point point2;
	private Point controlPoint1;
	private Point controlPoint2;

	public Path() {
		
	}

	/**
	 * Each node is a Vertex, whose point is used, or a Place, whose edge position is used.
	 */
	public Path(Object node1, Object node2, String type, Point controlPoint1, Point controlPoint2) {
		// Delegates first, so the "line" type set there is then replaced by the given type.
		this(getNodePoint(node1), getNodePoint(node2));
		this.type = type;
		this.controlPoint1 = controlPoint1;
		this.controlPoint2 = controlPoint2;
	}

	public Path(Point point1, Point point2) {
		this.type = "line";
		this.point1 = point1;
		this.point2 = point2;
	}

	private static Point getNodePoint(Object node) {
		// Any other node, null included, gives a null end point.
		return (node instanceof Vertex) ? ((Vertex) node).getPoint() : (node instanceof Place) ? ((Place) node).getEdgePos() : null;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPoint1(Point point1) {
		this.point1 = point1;
	}

	public void setPoint2(Point point2) {
		this.point2 = point2;
	}

	public void setControlPoint1(Point controlPoint1) {
		this.controlPoint1 = controlPoint1;
	}

	public void setControlPoint2(Point controlPoint2) {
		this.controlPoint2 = controlPoint2;
	}
}
