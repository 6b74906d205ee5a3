/*
 * Holds one floor's navigation graph: vertices, edges and places keyed by string id, plus the
 * floor's image name, size, number and label. A place sits on an edge named by its edge id, so
 * neighbor lookups for a place go through that edge's two vertex ends. Lookups for a vertex scan
 * every edge for same-floor links. Both findAllNeighbors forms return a map with a neighbor list
 * under NEIGHBORS_KEY and, under CONNECTED_EDGE_KEY, the linking edge for each neighbor id, which
 * the routing code in NavigationUtils reads.
 */
package com.zalriria.centralworld;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

public class Map {
	private static final String TAG = "Map";
	/**
	 * Result-map keys shared with NavigationUtils, which casts the values back to
	 * ArrayList<Vertex> and HashMap<String, Edge>.
	 */
	public static final String NEIGHBORS_KEY = "neighbors";
	public static final String CONNECTED_EDGE_KEY = "connectedEdge";
	private String imageName;
	private int mapWidth;
	private int mapHeight;
	private int floorNo;
	private String floorLabel;
	private HashMap<String, Vertex> vertices;
	private HashMap<String, Edge> edges;
	private HashMap<String, Place> places;
								 																	   
	/**
	 * Starts with empty maps so the getters return usable maps until a setter swaps in another
	 * one; the getters hand out the live maps, not copies.
	 */
	public Map(){
		super();
		vertices = new HashMap<String,Vertex>();
		edges = new HashMap<String,Edge>();
		places = new HashMap<String, Place>();
	}
	
	/**
	 * The place's edge id must be a key in edges, otherwise the lookup yields null and the
	 * endpoint check throws; the match uses Vertex.equals, not the id string.
	 */
	public boolean isNeighbor(Place place, Vertex vertex){
		Edge edge = edges.get(place.getEdgeId());
		if(vertex.equals(edge.getNode1()) || vertex.equals(edge.getNode2())){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the first neighbor with the same type as vertex whose floor number equals floor.
	 * Neighbors come in HashMap iteration order over edges, so with several matches which one wins
	 * is not fixed. Returns null when none match.
	 */
	public Vertex getConnectedVertexAtFloor(Vertex vertex, int floor){
		ArrayList<Vertex> neighbors = (ArrayList<Vertex>) findAllNeighbors(vertex).get(NEIGHBORS_KEY);
		for(Vertex v: neighbors){
			if(v.getType().equals(vertex.getType()) && v.getFloorNo() == floor){
				return v;
			}
		}
		
		return null;
	}
	
	//AbstractNeighborNode have to be Vertex or Place
	public HashMap<String, Object> findAllNeighbors(Object abstractNeighborNode){
		// The casts pick the typed overloads at compile time, so this does not recurse; any other
		// type, or null, yields null.
		if(abstractNeighborNode instanceof Vertex){
			return findAllNeighbors((Vertex) abstractNeighborNode);
		}else if(abstractNeighborNode instanceof Place){
			return findAllNeighbors((Place) abstractNeighborNode);
		}
		return null;
	}
	
	public HashMap<String, Object> findAllNeighbors(Vertex vertex){
		ArrayList<Vertex> neighbors = new  ArrayList<Vertex>();
		HashMap<String, Edge> connectedEdge = new  HashMap<String, Edge>();
		
		// Scans every edge, so each call costs time in proportion to the edge count; edges with a
		// null end are skipped.
		for(String eid: edges.keySet()){
			Edge edge = edges.get(eid);
			Vertex vertex1 = (Vertex) edge.getNode1();
			Vertex vertex2 = (Vertex) edge.getNode2();
			
			if(vertex1 == null || vertex2 == null){
				continue;
			}
			
			//Cross floor neighbors are not added here
			if(vertex1.getFloorNo() != vertex2.getFloorNo()){
				continue;
			}
			
			// The other end becomes the neighbor and its id keys the edge. Two parallel edges to
			// the same vertex add that neighbor twice to the list but leave only the later edge in
			// the map.
			if(vertex.equals(vertex1)){
				neighbors.add((Vertex) edge.getNode2());
				connectedEdge.put(vertex2.getId(), edge);
			}
			else if(vertex.equals(vertex2)){
				neighbors.add((Vertex) edge.getNode1());
				connectedEdge.put(vertex1.getId(), edge);
			}
		}
		HashMap<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put(NEIGHBORS_KEY, neighbors);
		resultSet.put(CONNECTED_EDGE_KEY, connectedEdge);
		return resultSet;
	}
	
	public HashMap<String, Object> findAllNeighbors(Place place){
		ArrayList<Vertex> neighbors = new  ArrayList<Vertex>();
		HashMap<String, Edge> connectedEdge = new  HashMap<String, Edge>();
		
		// The place's edge must exist in edges; its two ends become the place's only neighbors.
		Edge fatherEdge = edges.get(place.getEdgeId());
		neighbors.add((Vertex) fatherEdge.getNode1());
		neighbors.add((Vertex) fatherEdge.getNode2());
		
		// Each half-edge keeps the parent edge's id. dijkstra relies on this: it recognises the
		// end place when the chosen edge's id equals endPlace.getEdgeId(). The path runs from the
		// place's position on the edge to the vertex's point.
		Edge edge = new Edge();
		edge.setId(fatherEdge.getId());	
		edge.setNode1(place);
		edge.setNode2(fatherEdge.getNode1());
		edge.setPath(new Path(place.getEdgePos(), ((Vertex) fatherEdge.getNode1()).getPoint()));
		// Keyed by vertex id, so if both ends share an id the second half-edge replaces this one.
		connectedEdge.put(((Vertex) fatherEdge.getNode1()).getId(), edge);
		
		edge = new Edge();
		edge.setId(fatherEdge.getId());	
		edge.setNode1(place);
		edge.setNode2(fatherEdge.getNode2());
		edge.setPath(new Path(place.getEdgePos(), ((Vertex) fatherEdge.getNode2()).getPoint()));
		connectedEdge.put(((Vertex) fatherEdge.getNode2()).getId(), edge);
		
		HashMap<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put(NEIGHBORS_KEY, neighbors);
		resultSet.put(CONNECTED_EDGE_KEY, connectedEdge);
		return resultSet;
	}

	
	/**
	 * Calls updateNodes on every edge with the activity. Putting the same object back under an
	 * existing key changes no structure, so the keySet loop does not throw
	 * ConcurrentModificationException.
	 */
	public void updateEdges(Activity activityRef){
		for(String key: edges.keySet()){
			Edge edge = edges.get(key);
			edge.updateNodes(activityRef);
			edges.put(key, edge);
			edge = edges.get(key);
		}
	}
	
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	public int getMapWidth() {
		return mapWidth;
	}
	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}
	public int getMapHeight() {
		return mapHeight;
	}
	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}
	public int getFloorNo() {
		return floorNo;
	}
	public void setFloorNo(int floorNo) {
		this.floorNo = floorNo;
	}
	public String getFloorLabel() {
		return floorLabel;
	}
	public void setFloorLabel(String floorLabel) {
		this.floorLabel = floorLabel;
	}
	public HashMap<String, Vertex> getVertices() {
		return vertices;
	}
	public void setVertices(HashMap<String, Vertex> vertices) {
		this.vertices = vertices;
	}
	public HashMap<String, Edge> getEdges() {
		return edges;
	}
	public void setEdges(HashMap<String, Edge> edges) {
		this.edges = edges;
	}
	public HashMap<String, Place> getPlaces() {
		return places;
	}
	public void setPlaces(HashMap<String, Place> places) {
		this.places = places;
	}

}
