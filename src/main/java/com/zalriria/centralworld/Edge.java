/*
 * Undirected link between two map nodes, each a Vertex or a Place, that caches the endpoint
 * positions, a straight "line" Path and the Euclidean length. The constructor fills everything
 * from the two nodes. updateNodes later replaces "temporary" vertex placeholders with the real
 * vertices found in the application's per-floor maps, then recomputes the path and length.
 * Throughout, a Vertex supplies its point and a Place its edge position.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.graphics.Point;

public class Edge {
    private String	id;
    /**
     * Typed as Object because either end may be a Vertex or a Place; the getters return them
     * uncast.
     */
    private Object      node1;
    private Object      node2;
    /**
     * Set only by the constructor and setters; updateNodes does not refresh them.
     */
    private Point       point1;
    private Point       point2;
    private Path        path;
    private double distance;
	private static final String TAG = "Edge";
    
    /**
     * Leaves every field null and distance at 0.
     */
    public Edge() {
    	
    }
    
    public Edge(String id, Object node_1, Object node_2) {
	    // If either node is neither a Vertex nor a Place, construction stops here, leaving null id
	    // and nodes and a distance of 0.
	    if(!((node_1 instanceof Vertex || node_1 instanceof Place) && (node_2 instanceof Vertex || node_2 instanceof Place))) return;
		setId(id);
		setNode1(node_1);
		setNode2(node_2);
		
		if(node_1 instanceof Vertex) {
			setPoint1(((Vertex) node_1).getPoint());
		} else if(node_1 instanceof Place) {
			setPoint1(((Place) node_1).getEdgePos());
		}
		
		if(node_2 instanceof Vertex) {
			setPoint2(((Vertex) node_2).getPoint());
		} else if(node_2 instanceof Place) {
			setPoint2(((Place) node_2).getEdgePos());
		}
		
		setPath(new Path(node_1, node_2, "line", null, null));
		distance = calculateDistance();
	}
    
    /**
     * Euclidean distance between the endpoint positions: for example, (0,0) and (3,4) give 5.
     */
    public double calculateDistance()
    {
    	Point point1 = null;
    	Point point2 = null;
    	if(getNode1() instanceof Vertex) {
    		point1 = ((Vertex) getNode1()).getPoint();
    	} else if(getNode1() instanceof Place) {
    		point1 = ((Place) getNode1()).getEdgePos();
    	}
    	
    	if(getNode2() instanceof Vertex) {
    		point2 = ((Vertex) getNode2()).getPoint();
    	} else if(getNode2() instanceof Place) {
    		point2 = ((Place) getNode2()).getEdgePos();
    	}
    	
    	double distance = -1; // point1 or point2 = null
    	if(point1 != null && point2 != null) {
    		distance = Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));
    	}
    	
    	return distance;
    }
    
    /**
     * Only vertices of type "temporary" are replaced. The id's first two characters give the
     * floor, so "02…" looks up floor 2, and the vertex with that id in that floor's vertices takes
     * the placeholder's place.
     */
    public void updateNodes(Activity activityRef)
    {
    	CentralWorldApplication application = (CentralWorldApplication)activityRef.getApplication();
    	if(getNode1() instanceof Vertex && ((Vertex) getNode1()).getType().equals("temporary")) {
    		String nodeId = ((Vertex) getNode1()).getId();
    		int floorNo = Integer.parseInt(nodeId.substring(0, 2));
    		Vertex vertex = (Vertex) application.getMaps().get(floorNo).getVertices().get(nodeId);
    		setNode1(vertex);
    	}
    	
    	if(getNode2() instanceof Vertex && ((Vertex) getNode2()).getType().equals("temporary")) {
    		String nodeId = ((Vertex) getNode2()).getId();
    		int floorNo = Integer.parseInt(nodeId.substring(0, 2));
    		Vertex vertex = (Vertex) application.getMaps().get(floorNo).getVertices().get(nodeId);
    		setNode2(vertex);
    	}
    	
    	// Rebuilt after the swap so the path and distance follow the replacement vertices.
    	setPath(new Path(getNode1(), getNode2(), "line", null, null));
    	this.distance = calculateDistance();
    }
    
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Id of node1 when it is a Vertex or a Place, and null otherwise; getNode2Id works the same
	 * way.
	 */
	public String getNode1Id() {
		return (getNode1() instanceof Vertex) ? ((Vertex)getNode1()).getId() : (getNode1() instanceof Place) ? ((Place)getNode1()).getId() : null;
	}
	
	public String getNode2Id() {
		return (getNode2() instanceof Vertex) ? ((Vertex)getNode2()).getId() : (getNode2() instanceof Place) ? ((Place)getNode2()).getId() : null;
	}

	public Point getPoint1() {
		return point1;
	}

	public void setPoint1(Point point1) {
		this.point1 = point1;
	}

	public Point getPoint2() {
		return point2;
	}

	public void setPoint2(Point point2) {
		this.point2 = point2;
	}

	public Object getNode1() {
		return node1;
	}

	public void setNode1(Object node1) {
		this.node1 = node1;
	}

	public Object getNode2() {
		return node2;
	}

	public void setNode2(Object node2) {
		this.node2 = node2;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	
}
