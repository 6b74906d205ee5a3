package com.zalriria.centralworld;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Navigation Utils
 * 
 * This Utils object provides the whole navigation algorithms to
 * get connected paths from starting place to ending place.
 * 
 * It consist navigation from a place to a vertice type (escalator, elevator, etc.),
 * from a vertice to a vertice type which is once the places not on the same 
 * level and the navigation is cross levels.
 * 
 * The core algorithm of these functions is dijkstra.
 *
 */

public class NavigationUtils {
	private static final String TAG = "NavigationUtils";
	private static final String STEPS_KEY = "steps";
	private static final String END_VERTEX_KEY = "endVertex";
	private static final String CONNECTED_VERTEX_KEY = "connectedVertex";
	
	/*
	 * navigationByVerticeType - the whole navigation from startPlace to endPlace
	 * 
	 * The function will iterate each level to find the destination 
	 * and calling dijkstra to find the way points based on place/vertex
	 */
	public static ArrayList<Edge> navigationByVerticeType(Place startPlace, Place endPlace, String toVertexType, Activity activityRef){
		Log.e(TAG, "Navigate from " + startPlace.getId() + " to " + endPlace.getId());
		
		CentralWorldApplication app = ((CentralWorldApplication)activityRef.getApplication());
		
		ArrayList<Edge> resultSteps = new ArrayList<Edge>();
		if(startPlace.getFloorNo() != endPlace.getFloorNo()){
			int startFloor = startPlace.getFloorNo();
			int endFloor = endPlace.getFloorNo();
			
			Object startNode = startPlace;
			ArrayList<Edge> mixedSteps = new ArrayList<Edge>();
			// Each pass walks to the nearest connector, adds a cross-floor edge and continues from
			// the connected vertex on the next floor. Escalators advance one floor per pass; other
			// types reach endFloor in one pass.
			while(startFloor != endFloor){
				HashMap<String, Object> tempResult = navigateToNearestVerticeType(startNode, app.getMaps().get(startFloor), toVertexType, endFloor, activityRef);
				if(tempResult == null){
					return null;
				}else{
					mixedSteps.addAll((ArrayList<Edge>) tempResult.get(STEPS_KEY));
				}
				
				Vertex currentEndVertex = (Vertex) tempResult.get(END_VERTEX_KEY);
				startNode = tempResult.get(CONNECTED_VERTEX_KEY);
				
				int tempStartFloor = startFloor;
				startFloor = ((Vertex)startNode).getFloorNo();
				
				// Cross-floor edge id: negated concatenation of both floor numbers
				String connectedEdgeId = Integer.toString(Integer.parseInt(Integer.toString(tempStartFloor) + Integer.toString(startFloor)) * (-1));
				Edge interConnectedEdge = new Edge(connectedEdgeId, currentEndVertex, startNode);
				mixedSteps.add(interConnectedEdge);
			}
			
			// After the loop, startNode is a Vertex on the end floor.
			ArrayList<Edge> endFloorSteps = dijkstra(startNode, endPlace, app.getMaps().get(startFloor));
			if(endFloorSteps == null){
				return null;
			}
			mixedSteps.addAll(endFloorSteps);
			
			resultSteps = mixedSteps;
		}else{
			// The same place gives null rather than an empty list.
			if(startPlace.equals(endPlace)){
				return null;
			}else if(startPlace.getEdgeId().equals(endPlace.getEdgeId())){
				Edge directEdge = new Edge(startPlace.getEdgeId(), startPlace, endPlace);
				resultSteps.add(directEdge);
			}else{
				resultSteps = dijkstra(startPlace, endPlace, app.getMaps().get(startPlace.getFloorNo()));
			}
		}
		
		return resultSteps;
	}

	/*
	 * dijkstra - navigate from startNode to endPlace at the same level
	 * 
	 * The startNode could be a place or the vertex reached on this level
	 * after leaving an escalator or elevator. It returns null when no path
	 * on this level reaches endPlace.
	 */
	
	@SuppressWarnings("unchecked")
	private static ArrayList<Edge> dijkstra(Object startNode, Place endPlace, Map map){
		
		HashMap<String, Object> passedNodes = new HashMap<String, Object>();
		HashMap<String, Object> passedDistances = new HashMap<String, Object>();
		HashMap<String, Vertex> unpassedNodes = new HashMap<String, Vertex>(map.getVertices());
		HashMap<String, Edge> passedEdges = new HashMap<String, Edge>();
	
		// A Place is not in vertices, so there is nothing to remove from unpassedNodes.
		if(startNode instanceof Place){
			
			String startNodeID = ((Place) startNode).getNegativeId();
			passedNodes.put(startNodeID, startNode);
			// Distances are read back through toString and parsed as doubles, so both this Integer
			// 0 and the later Double values work.
			passedDistances.put(startNodeID, 0);
			passedEdges.put(startNodeID, null);
		}else if(startNode instanceof Vertex){
			passedNodes.put(((Vertex) startNode).getId(), startNode);
			passedDistances.put(((Vertex) startNode).getId(), 0);
			passedEdges.put(((Vertex) startNode).getId(), null);
			unpassedNodes.remove(((Vertex) startNode).getId());
		}
		
		
		String endNodeID = endPlace.getNegativeId();		
		while(unpassedNodes.size() > 0 && !passedNodes.containsKey(endNodeID)){
			/** 
			 * This algorithm will find shortest distance path
			 */
			
			Edge currentEdge;
			// Integer.MAX_VALUE marks "no candidate this round".
			double shortestDistance = Integer.MAX_VALUE;
			
			String currentVerticeFatherID = null;
			String currentVerticeID = null;
			Edge bridgedEdge = null;
			for(String key: passedNodes.keySet()){
				Object node = passedNodes.get(key);
				// A settled vertex on the end place's edge offers the end place as a candidate, which
				// is taken only when no other candidate is nearer, so the nearer end of that edge wins.
				if(node instanceof Vertex && map.isNeighbor(endPlace, (Vertex)node)){
					// A passed vertex lies on the end place's edge, so the end place is taken directly
					currentEdge = new Edge(endPlace.getEdgeId(), endPlace, node);
					double currentDistance = Double.parseDouble(passedDistances.get(((Vertex) node).getId()).toString());
					double nextDistance = currentDistance + currentEdge.getDistance();
					
					if(nextDistance < shortestDistance){
						currentVerticeFatherID = ((Vertex) node).getId();
						shortestDistance = nextDistance;
						bridgedEdge = currentEdge;
					}
				}else{
					HashMap<String, Object> neighborSet = map.findAllNeighbors(node);
					ArrayList<Vertex> neighbors = (ArrayList<Vertex>) neighborSet.get(Map.NEIGHBORS_KEY);
					HashMap<String, Edge> connectedEdges = (HashMap<String, Edge>)neighborSet.get(Map.CONNECTED_EDGE_KEY);
					for(Vertex p: neighbors){
						if(!passedNodes.containsKey(p.getId())){
							
							String currentId;
							if(node instanceof Vertex){
								currentId = ((Vertex) node).getId();
							}else{
								currentId = ((Place) node).getNegativeId();
							}
							
							currentEdge = connectedEdges.get(p.getId());
							double currentDistance = Double.parseDouble(passedDistances.get(currentId).toString());
							double nextDistance = currentDistance + currentEdge.getDistance();
							
							if(nextDistance < shortestDistance){
								shortestDistance = nextDistance;
								currentVerticeFatherID = currentId;
								currentVerticeID = p.getId();
								bridgedEdge = currentEdge;
							}
						}
					}
				}
			}

			
			if(shortestDistance != Integer.MAX_VALUE){
				Log.e(TAG, "Add to heap - ID: " + currentVerticeID);
				// Both the bridge built above and the place half-edges carry the end place's edge
				// id. This swaps in the half-edge from the end place to the father vertex.
				if(bridgedEdge.getId().equals(endPlace.getEdgeId())){
					HashMap<String, Object> neighborSet = map.findAllNeighbors(endPlace);
					HashMap<String, Edge> connectedEdges = (HashMap<String, Edge>)neighborSet.get(Map.CONNECTED_EDGE_KEY);
					bridgedEdge = connectedEdges.get(currentVerticeFatherID);
					passedNodes.put(endNodeID, endPlace);
					passedEdges.put(endNodeID, bridgedEdge);
					break;
				}else{
					// Stores the edge used to reach each node so translateTracebackSteps can walk
					// back from the end.
					passedNodes.put(currentVerticeID, map.getVertices().get(currentVerticeID));
					passedDistances.put(currentVerticeID, shortestDistance);
					passedEdges.put(currentVerticeID, bridgedEdge);
				}
			}else{
				Log.e(TAG, "No Path Found");
				return null;
			}

		}
		
		return translateTracebackSteps(passedEdges, endPlace, map);
	}
	
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> navigateToNearestVerticeType(Object startNode, Map map, String toVertexType, int endFloor, Activity activityRef){
		HashMap<String, Object> resultSet = new HashMap<String, Object>();
		
		CentralWorldApplication app = ((CentralWorldApplication)activityRef.getApplication());
		
		int nodeFloorNo;
		if(startNode instanceof Vertex){
			nodeFloorNo = ((Vertex) startNode).getFloorNo();
		}else{
			nodeFloorNo = ((Place) startNode).getFloorNo();
		}
		
		boolean goingUpstairs = false;
		if(nodeFloorNo < endFloor){
			goingUpstairs = true;
		}
		
		// Escalators only connect adjacent floors; other types go straight to the end floor
		int connectFloorNo = 0;
		// For example, going from floor 2 to floor 5: an escalator targets floor 3, an elevator
		// targets floor 5.
		if(toVertexType.equals("escalator")){
			if(goingUpstairs){
				connectFloorNo = nodeFloorNo + 1;
			}else{
				connectFloorNo = nodeFloorNo -1;
			}
		}else{
			connectFloorNo = endFloor;
		}
		
		HashMap<String, Object> passedNodes = new HashMap<String, Object>();
		HashMap<String, Double> passedDistances = new HashMap<String, Double>();
		HashMap<String, Vertex> unpassedNodes = new HashMap<String, Vertex>(map.getVertices());
		HashMap<String, Edge> passedEdges = new HashMap<String, Edge>();
		
		if(startNode instanceof Place){
			String  startNodeID = ((Place) startNode).getNegativeId();
			passedNodes.put(startNodeID, startNode);
			passedDistances.put(startNodeID, 0.0);
			passedEdges.put(startNodeID, null);
		}else if(startNode instanceof Vertex){
			
			// A start vertex that already connects needs no walking: empty steps, and the end
			// vertex is the start itself.
			if(app.isConnectedToFloor((Vertex)startNode, connectFloorNo)){
				
				resultSet.put(STEPS_KEY, new ArrayList<Edge>());
				resultSet.put(END_VERTEX_KEY, startNode);
				resultSet.put(CONNECTED_VERTEX_KEY, app.getConnectedVertex((Vertex)startNode, connectFloorNo));
				return resultSet;
			}else{
				passedNodes.put(((Vertex) startNode).getId(), startNode);
				passedDistances.put(((Vertex) startNode).getId(), 0.0);
				passedEdges.put(((Vertex) startNode).getId(), null);
				unpassedNodes.remove(((Vertex) startNode).getId());
			}
		}
		
		Edge currentEdge;
		Vertex endVertex = null;
		while(unpassedNodes.size() > 0){
			/** 
			 * This algorithm will find shortest distance path
			 */
			
			
			double shortestDistance = Integer.MAX_VALUE;
			String nextVerticeId = null;
			Edge bridgedEdge = null;
			for(String key: passedNodes.keySet()){
				Object node = passedNodes.get(key);
				HashMap<String, Object> neighborSet = null;
				if(node instanceof Vertex){
					neighborSet = app.findAllNeighbors(((Vertex) node));
				}else if(node instanceof Place){
					neighborSet = map.findAllNeighbors(node);
				}
				ArrayList<Vertex> neighbors = (ArrayList<Vertex>) neighborSet.get(Map.NEIGHBORS_KEY);
				HashMap<String, Edge> connectedEdges = (HashMap<String, Edge>)neighborSet.get(Map.CONNECTED_EDGE_KEY);
				for(Vertex p: neighbors){
					// The neighbor set for a Vertex comes from the app-wide lookup; this floor
					// check keeps the search on the start floor.
					if(!passedNodes.containsKey(p.getId()) && p.getFloorNo() == nodeFloorNo){
						
						String currentId;
						if(node instanceof Vertex){
							currentId = ((Vertex) node).getId();
						}else{
							currentId = ((Place) node).getNegativeId();
						}
						currentEdge = connectedEdges.get(p.getId());
						double currentDistance = passedDistances.get(currentId);
						double nextDistance = currentDistance + currentEdge.getDistance();
						
						if(nextDistance < shortestDistance){
							shortestDistance = nextDistance;
							nextVerticeId = p.getId();
							bridgedEdge = currentEdge;
						}
					}
				}
			}

			
			if(shortestDistance != Integer.MAX_VALUE){
				Vertex currentVertice = map.getVertices().get(nextVerticeId);
				passedNodes.put(nextVerticeId, currentVertice);
				passedDistances.put(nextVerticeId, shortestDistance);
				passedEdges.put(nextVerticeId, bridgedEdge);
				// A vertex of the right type that does not reach connectFloorNo stays settled, and
				// the search goes on.
				if(currentVertice.getType().equals(toVertexType)){
					if(toVertexType.equals("escalator") || toVertexType.equals("elevator")){
						if(app.isConnectedToFloor(currentVertice, connectFloorNo)){
							endVertex = currentVertice;							
						}else{
							continue;
						}	
					}else{
						endVertex = currentVertice;						
					}
				}else{
					continue;
				}
				break;
				
			}else{
				Log.e(TAG, "No Path Found");
				return null;
			}

		}
		
		//result set
		resultSet.put(STEPS_KEY, translateTracebackSteps(passedEdges, endVertex, map));
		resultSet.put(END_VERTEX_KEY, endVertex);
		resultSet.put(CONNECTED_VERTEX_KEY, app.getConnectedVertex(endVertex, connectFloorNo));
		return resultSet;
	}
	
	/*
	 * This function will pack the tracing up map into out put arraylist of edges.
	 */
	private static ArrayList<Edge> translateTracebackSteps(HashMap<String, Edge> passedEdges, Object endNode, Map map){
		ArrayList<Edge> result = new ArrayList<Edge>();
		
		String currentNodeId = null;
		if(endNode instanceof Vertex){
			currentNodeId = ((Vertex) endNode).getId();
		}else if(endNode instanceof Place){
			currentNodeId = ((Place) endNode).getNegativeId();
		}
		
		Edge currentEdge;
		while((currentEdge = passedEdges.get(currentNodeId)) != null){
			result.add(currentEdge);
			
			// Place ids are stored negated; strip the sign to match edge node ids
			if(Long.parseLong(currentNodeId) < 0){
				currentNodeId = currentNodeId.substring(1);
			}
			
			if(currentEdge.getNode1Id().equals(currentNodeId)){
				currentNodeId = currentEdge.getNode2Id();
			}else{
				currentNodeId = currentEdge.getNode1Id();
			}
		}
		
		Collections.reverse(result);
		return result;
	}
}
