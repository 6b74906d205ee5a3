/*
 * Holds one location record: an id, a numeric type, a floor number, a label, an edge id and two
 * android.graphics.Point positions, one named for the map and one for the edge. Equality rests on
 * the id alone, so two Places with the same id are equal whatever their other fields hold.
 */
package com.zalriria.centralworld;

import android.graphics.Point;

public class Place {
	
	private String id;
	private int placeType;
	private int floorNo;
	private String label;
	private String edgeId;
	private Point mapPos;
	private Point edgePos;
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Place) {
			String otherId = ((Place)o).getId();
			return id.equals(otherId);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes only the id, which keeps it consistent with equals; a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
	
	/**
	 * Puts a minus sign in front of the id, so id "A12" gives "-A12".
	 */
	public String getNegativeId() {
		return "-" + id;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPlaceType() {
		return placeType;
	}
	
	public void setPlaceType(int placeType) {
		this.placeType = placeType;
	}

	public int getFloorNo() {
		return floorNo;
	}

	public void setFloorNo(int floorNo) {
		this.floorNo = floorNo;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getEdgeId() {
		return edgeId;
	}

	public void setEdgeId(String edgeId) {
		this.edgeId = edgeId;
	}

	public Point getMapPos() {
		return mapPos;
	}

	public void setMapPos(Point mapPos) {
		this.mapPos = mapPos;
	}

	public Point getEdgePos() {
		return edgePos;
	}

	public void setEdgePos(Point edgePos) {
		this.edgePos = edgePos;
	}

}
