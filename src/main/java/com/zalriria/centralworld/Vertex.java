/*
 * Holds one point of a navigation graph: an id, a type taken from the string constants, a screen
 * point and a floor number, all settable after construction. Equality and hashing use only the id,
 * so two vertices with the same id are treated as the same vertex in hash-based collections.
 */
package com.zalriria.centralworld;

import android.graphics.Point;

public class Vertex {
    // Vertex Types
    public static final String VERTEX_TYPE_ESCALATOR = "escalator";
    public static final String VERTEX_TYPE_ELEVATOR = "elevator";
    public static final String VERTEX_TYPE_INTERSECTION = "intersection";
    public static final String VERTEX_TYPE_TEMPORARY = "temporary";
    public static final String VERTEX_TYPE_UNDEFINED = "undefined";

    private String id;
    private String type;
    private Point point;
    /**
     * -1 until a floor is set.
     */
    private int floorNo;

    /**
     * A blank vertex: no id, no point, undefined type and floor -1.
     */
    public Vertex() {
        id = null;
        type = VERTEX_TYPE_UNDEFINED;
        point = null;
        floorNo = -1;
    }

    /**
     * An id-only vertex typed temporary, with point and floor still unset.
     */
    public Vertex(String id) {
        this.id = id;
        type = VERTEX_TYPE_TEMPORARY;
        point = null;
        floorNo = -1;
    }

    @Override
    public String toString() {
        // A point not yet set shows as null.
        return "Vertex (ID: " + id + ", TYPE: "+ type + ", Point: " + (point == null ? null : "("+point.x+","+point.y+")") + ", Floor Number: " + floorNo + ")";
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at id and ignores type, point and floor. A vertex whose id is null
        // equals no vertex.
        if (obj instanceof Vertex) {
            return this.id != null && this.id.equals(((Vertex) obj).id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public int getFloorNo() {
        return floorNo;
    }

    public void setFloorNo(int floorNo) {
        this.floorNo = floorNo;
    }
}
