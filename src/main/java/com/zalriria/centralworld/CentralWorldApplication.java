/*
 * Holds the app-wide state that activities share: the user, the store list, favorite stores and
 * promotions, redemptions, and the per-floor maps. Stores and maps are parsed from bundled XML
 * assets through APIWrapper. The user, favorites and redemptions are Java-serialized into private
 * files by saveObject and loaded back by readObject. Each add or remove on favorites or
 * redemptions rewrites that whole list to its file at once. The graph helpers look up a vertex's
 * floor map by floor number and scan its edges, so readMaps must run before them, and the read
 * methods must run before lookups that iterate their lists.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class CentralWorldApplication extends Application 
{
	/**
	 * Public keys for preference values; nothing in this class reads them itself.
	 */
	public final static String DEFAULT_NAVIGATION_PREFERENCES_KEY = "DEFAULT_NAVIGATION";
	public final static String DEFAULT_LANGUAGE_PREFERENCES_KEY = "DEFAULT_LANGUAGE";
	
	/**
	 * Names of the serialized files in app private storage, written by saveObject and read by
	 * readObject.
	 */
	private static final String FAVORITE_PROMOTIONS_FILE_NAME = "favorite_promotions.ctw";
	private static final String FAVORITE_STORES_FILE_NAME = "favorite_stores.ctw";
	private static final String USER_FILE_NAME = "user.ctw";
	/**
	 * Asset names of the XML sources parsed by readStores and readMaps.
	 */
	private static final String STORES_XML_FILE_NAME = "ctw-store.xml";
	private static final String MAPS_XML_FILE_NAME = "ctw-map.xml";
	private static final String STORES_FILE_NAME = "stores.ctw";
	private static final String REDEMPTIONS_FILE_NAME = "redemptions.ctw";
	private static final String TAG = "CentralWorldApplication";
	
	private User user;
	private ArrayList<Store> stores;
	private ArrayList<Store> favoriteStores;
	private ArrayList<Promotion> favoritePromotions; 
	/**
	 * Indexed by floor number: findAllNeighbors, getPlaceFromStore and Edge.updateNodes all call
	 * maps.get(floor).
	 */
	private ArrayList<Map> maps;
	private ArrayList<Redemption> redemptions;
	
	/**
	 * True when an escalator or elevator vertex has an edge, in its own floor's map, to a vertex
	 * of the same type whose floor number is floorNo. Any other vertex type returns false without
	 * searching. Neighbors come only from that one floor map, so the cross-floor edge must be
	 * stored there.
	 */
	public boolean isConnectedToFloor(Vertex tempElevator, int floorNo)
	{
		if(tempElevator.getType().equals("escalator") || tempElevator.getType().equals("elevator")) {
			ArrayList<Vertex> neighbors = (ArrayList<Vertex>) findAllNeighbors(tempElevator).get("neighbors");
			for(Vertex neighbor : neighbors)
			{
				if(neighbor.getType().equals(tempElevator.getType()) && neighbor.getFloorNo() == floorNo) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Runs the same search as isConnectedToFloor but returns the first matching neighbor, in the
	 * iteration order of the floor map's edge keys. It returns null when nothing matches or the
	 * type is neither escalator nor elevator.
	 */
	public Vertex getConnectedVertex(Vertex tempElevator, int floorNo)
	{
		if(tempElevator.getType().equals("escalator") || tempElevator.getType().equals("elevator")) {
			ArrayList<Vertex> neighbors = (ArrayList<Vertex>) findAllNeighbors(tempElevator).get("neighbors");
			for(Vertex neighbor : neighbors)
			{
				if(neighbor.getType().equals(tempElevator.getType()) && neighbor.getFloorNo() == floorNo) {
					return neighbor;
				}
			}
		}
		return null;
	}
	
	/**
	 * Scans every edge of the node's floor map and collects the opposite endpoint of each edge
	 * that touches the node, matched with equals. The result holds "neighbors", the list of those
	 * endpoints, and "connectedEdge", the touching edges keyed by the opposite endpoint's id. Two
	 * edges to the same neighbor add it to the list twice but keep only the later edge in the map.
	 */
	public HashMap<String, Object> findAllNeighbors(Vertex node) {
		ArrayList<Vertex> neighbors  = new ArrayList<Vertex>();
		HashMap<String, Edge> connectedEdges = new HashMap<String, Edge>();
		
		Map map = this.maps.get(node.getFloorNo());
		Set<String> edgeIds = map.getEdges().keySet();
		for(String edgeId : edgeIds)
		{
			Edge tempEdge = map.getEdges().get(edgeId);
			if(node.equals(tempEdge.getNode1())) {
				// The far endpoint is cast to Vertex, so an edge joining this node to a Place
				// throws ClassCastException here.
				neighbors.add((Vertex)tempEdge.getNode2());
				connectedEdges.put(tempEdge.getNode2Id(), tempEdge);
			} else if(node.equals(tempEdge.getNode2())) {
				neighbors.add((Vertex)tempEdge.getNode1());
				connectedEdges.put(tempEdge.getNode1Id(), tempEdge);
			}
		}
		
		HashMap<String, Object> output = new HashMap<String, Object>();
		output.put("neighbors", neighbors);
		output.put("connectedEdge", connectedEdges);
		return output;
	}
	
	public Place getPlaceFromStore(Store store)
	{
		// The first two characters of the place id give the floor, so an id starting "03" reads
		// floor 3; an id shorter than two characters throws.
		int floor = Integer.parseInt(store.getPlaceId().substring(0, 2));
		return maps.get(floor).getPlaces().get(store.getPlaceId());
	}

	/**
	 * Appends without checking for duplicates, unlike the favorites, and rewrites the whole
	 * redemption file on each call.
	 */
	public void addRedemption(Redemption redemption)
	{
		if(redemptions == null) {
			redemptions = new ArrayList<Redemption>();
		}
		redemptions.add(redemption);
		saveRedemptions();
	}
	
	/**
	 * Expects readRedemptions to have run so the list is non-null; compares with Promotion.equals
	 * and stops at the first match.
	 */
	public boolean hasRedemptionForPromotion(Promotion promotion)
	{
		boolean foundPromotion = false;
		for(Redemption redemption : redemptions)
		{
			Promotion tempPromotion = redemption.getPromotion();
			if(tempPromotion.equals(promotion)) {
				foundPromotion = true;
				break;
			}
		}
		return foundPromotion;
	}
	
	/**
	 * Returns the first redemption whose promotion equals the given one, or null when none does.
	 */
	public Redemption getRedemptionForPromotion(Promotion promotion)
	{
		Redemption redemption = null;
		for(Redemption tempRedemption : redemptions)
		{
			Promotion tempPromotion = tempRedemption.getPromotion();
			if(tempPromotion.equals(promotion)) {
				redemption = tempRedemption;
				break;
			}
		}
		return redemption;
	}
	
	/**
	 * Skips a promotion already present by equals, so the file is rewritten only when the list
	 * actually changes.
	 */
	public void addFavoritePromotion(Promotion promotion)
	{
		if(favoritePromotions == null) {
			favoritePromotions = new ArrayList<Promotion>();
		}
		
		if(!favoritePromotions.contains(promotion)) {
			favoritePromotions.add(promotion);
			saveFavoritePromotions();
		}
	}

	/**
	 * remove(Object) drops the first equal element; nothing is saved when the list is null, empty
	 * or lacks the promotion.
	 */
	public void removeFavoritePromotion(Promotion promotion)
	{
		if(favoritePromotions != null && favoritePromotions.size() > 0) {
			if(favoritePromotions.contains(promotion)) {
				favoritePromotions.remove(promotion);
				saveFavoritePromotions();
			}
		}
	}
	
	/**
	 * Expects the list to be non-null, as readFavoritePromotions or addFavoritePromotion leaves
	 * it.
	 */
	public boolean isFavoritePromotion(Promotion promotion)
	{
		return favoritePromotions.contains(promotion);
	}

	/**
	 * Follows the same rules as addFavoritePromotion: an equal store is skipped and the file is
	 * rewritten only on a change.
	 */
	public void addFavoriteStore(Store store)
	{
		if(favoriteStores == null) {
			favoriteStores = new ArrayList<Store>();
		}
		
		if(!favoriteStores.contains(store)) {
			favoriteStores.add(store);
			saveFavoriteStores();
		}
	}

	public void removeFavoriteStore(Store store)
	{
		if(favoriteStores != null && favoriteStores.size() > 0) {
			if(favoriteStores.contains(store)) {
				favoriteStores.remove(store);
				saveFavoriteStores();
			}
		}
	}
	
	/**
	 * Needs favoriteStores to be non-null, which readFavoriteStores guarantees.
	 */
	public boolean isFavoriteStore(Store store)
	{
		return favoriteStores.contains(store);
	}
	
	// Not getUser(): the platform's ContextWrapper has a getUser() of its own, returning a UserHandle.
	public User getAppUser()
	{
		return user;
	}

	/**
	 * Persists at once, so passing null also writes a null user to the file.
	 */
	public void setUser(User user)
	{
		this.user = user;
		saveUser();
	}

	/**
	 * readObject already swallows I/O errors and returns null. This catch handles a stored object
	 * that is not a User, resetting the user to null and overwriting the file.
	 */
	public void readUser()
	{
		try {
			this.user = (User)readObject(USER_FILE_NAME);
		} catch(Exception e) {
			setUser(null);
		}
		
	}
	
	public void saveUser()
	{
		saveObject(USER_FILE_NAME, getAppUser());
	}

	public ArrayList<Store> getStores() {
		return stores;
	}

	public void setStores(ArrayList<Store> stores) {
		this.stores = stores;
	}
	
	/**
	 * Parses the bundled store XML on every call rather than reading stores.ctw. On a parse error
	 * the stack trace is printed and stores keeps its previous value.
	 */
	public void readStores()
	{
		AssetManager assetManager = getAssets();
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open(STORES_XML_FILE_NAME);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String xmlString = readTextFile(inputStream);
		APIWrapper wrapper = new APIWrapper();
		try {
			this.stores = (ArrayList<Store>) wrapper.parseXMLResult(null, xmlString).get("stores");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the list to stores.ctw; readStores does not read this file back.
	 */
	public void saveStores()
	{
		saveObject(STORES_FILE_NAME, getStores());
	}

	public ArrayList<Promotion> getFavoritePromotions() {
		return favoritePromotions;
	}

	public void setFavoritePromotions(ArrayList<Promotion> favoritePromotions) {
		this.favoritePromotions = favoritePromotions;
	}
	
	/**
	 * The null check covers a missing or unreadable file, since readObject returns null then. The
	 * catch covers a stored object that is not an ArrayList. Either way the list ends up empty,
	 * never null.
	 */
	@SuppressWarnings("unchecked")
	public void readFavoritePromotions()
	{
		try {
			this.favoritePromotions = (ArrayList<Promotion>) readObject(FAVORITE_PROMOTIONS_FILE_NAME);
			if(this.favoritePromotions == null) favoritePromotions = new ArrayList<Promotion>();
		} catch(Exception e) {
			favoritePromotions = new ArrayList<Promotion>();
		}
	}
	
	public void saveFavoritePromotions()
	{
		saveObject(FAVORITE_PROMOTIONS_FILE_NAME, getFavoritePromotions());
	}
	
	public ArrayList<Store> getFavoriteStores() {
		return favoriteStores;
	}

	public void setFavoriteStores(ArrayList<Store> favoriteStores) {
		this.favoriteStores = favoriteStores;
	}
	
	/**
	 * Recovers the same way as readFavoritePromotions, so the list ends up empty rather than null.
	 */
	@SuppressWarnings("unchecked")
	public void readFavoriteStores()
	{
		try {
			this.favoriteStores = (ArrayList<Store>) readObject(FAVORITE_STORES_FILE_NAME);
			if(this.favoriteStores == null) favoriteStores = new ArrayList<Store>();
		} catch(Exception e) {
			favoriteStores = new ArrayList<Store>();
		}
	}
	
	public void saveFavoriteStores()
	{
		saveObject(FAVORITE_STORES_FILE_NAME, getFavoriteStores());
	}

	public ArrayList<Redemption> getRedemptions() {
		return redemptions;
	}

	public void setRedemptions(ArrayList<Redemption> redemptions) {
		this.redemptions = redemptions;
	}
	
	/**
	 * Recovers the same way as readFavoritePromotions, so redemptions ends up empty rather than
	 * null.
	 */
	@SuppressWarnings("unchecked")
	public void readRedemptions()
	{
		try {
			this.redemptions = (ArrayList<Redemption>) readObject(REDEMPTIONS_FILE_NAME);
			if(this.redemptions == null) redemptions = new ArrayList<Redemption>();
		} catch(Exception e) {
			redemptions = new ArrayList<Redemption>();
		}
	}
	
	public void saveRedemptions()
	{
		saveObject(REDEMPTIONS_FILE_NAME, getRedemptions());
	}
	
	/**
	 * Overwrites the file in private mode. The object and everything it references must be
	 * Serializable; otherwise writeObject throws, the failure is only printed, and the file is
	 * left without a complete object.
	 */
	public void saveObject(String filename, Object object)
	{
		// Both streams close, the object stream first, which flushes its buffered bytes into fos.
		try (FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(object);
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns null on any failure, whether the file is missing, the data is corrupt or the class
	 * is unknown, so callers cannot tell a stored null from an error.
	 */
	public Object readObject(String filename)
	{
		Object object = null;
		
		try (FileInputStream fis = openFileInput(filename);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			object = ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}   
		
		return object;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks and decodes the bytes with the platform default
	 * charset. A null stream throws NullPointerException, which the IOException catch does not
	 * handle.
	 */
	private String readTextFile(InputStream inputStream) {
	     ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	     byte buf[] = new byte[1024];
	     int len;
	     try {
	         while ((len = inputStream.read(buf)) != -1) {
	             outputStream.write(buf, 0, len);
	         }
	         outputStream.close();
	         inputStream.close();
	     } catch (IOException e) {
			e.printStackTrace();
	     }
	     return outputStream.toString();
	 }
	
	/**
	 * Returns the telephony device id from the activity's TelephonyManager.
	 */
	public String getDeviceUUID(final Activity activity)
	{
		TelephonyManager tManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}
	
	/**
	 * Parses the bundled map XML into the per-floor list, then lets each map rebuild its edges
	 * through updateEdges with the activity.
	 */
	public void readMaps(Activity activity)
	{
		AssetManager assetManager = getAssets();
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open(MAPS_XML_FILE_NAME);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String xmlString = readTextFile(inputStream);
		APIWrapper wrapper = new APIWrapper();
		try {
			this.maps = (ArrayList<Map>) wrapper.parseXMLResult(null, xmlString).get("maps");
			// The loop starts at index 1, so the map at index 0 is never passed to updateEdges;
			// removing and reinserting at i keeps each map at its floor index.
			for(int i = 1; i < maps.size(); i++)
			{
				Map map = maps.get(i);
				map.updateEdges(activity);
				maps.remove(i);
				maps.add(i, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<Map> getMaps() {
		return maps;
	}

	public void setMaps(ArrayList<Map> maps) {
		this.maps = maps;
	}
	
}
