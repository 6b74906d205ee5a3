/*
 * Serializable record of one store, filled by setters and passed in intents and saved files.
 * Identity is the string id alone, and the category and image lists start empty, so readers can
 * take size() or iterate without a null check.
 */
package com.zalriria.centralworld;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A store of the mall, on the map place named by placeId. Two stores are equal when their ids
 * match.
 */
public class Store implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a string; StoreDetailActivity parses it with Integer.parseInt for its API calls, so
	 * it must hold a decimal number there.
	 */
	private String id;
	private String name;
	private String description;
	private String placeId;
	private String slotId;
	private String openHour;
	private String contact;
	private String telNo;
	private String faxNo;
	private String email;
	private String facebook;
	private String twitter;
	private String instagram;
	private String website;
	/**
	 * The getters hand out these lists themselves, so a caller adding to them changes the store.
	 */
	private ArrayList<Category> categories = new ArrayList<Category>();
	private ArrayList<String> imageUris = new ArrayList<String>();

	@Override
	public boolean equals(Object o) {
		// A store without an id matches no other store; ids "12" and "12" match whatever the other
		// fields hold.
		return (o instanceof Store) && id != null && id.equals(((Store) o).id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, otherwise the string's hash, consistent with equals.
		return id == null ? 0 : id.hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public void setSlotId(String slotId) {
		this.slotId = slotId;
	}

	public String getOpenHour() {
		return openHour;
	}

	public void setOpenHour(String openHour) {
		this.openHour = openHour;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getTelNo() {
		return telNo;
	}

	public void setTelNo(String telNo) {
		this.telNo = telNo;
	}

	public String getFaxNo() {
		return faxNo;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFacebook() {
		return facebook;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	public String getTwitter() {
		return twitter;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getInstagram() {
		return instagram;
	}

	public void setInstagram(String instagram) {
		this.instagram = instagram;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public void addCategory(Category category) {
		categories.add(category);
	}

	public ArrayList<String> getImageUris() {
		return imageUris;
	}

	/**
	 * Only the first image is shown on the detail screen.
	 */
	public void addImageUri(String imageUri) {
		imageUris.add(imageUri);
	}
}
