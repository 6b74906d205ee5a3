/*
 * Serializable record of one promotion, filled by setters and passed between screens and into
 * saved files. Identity is the integer id alone: equals and hashCode both use it, so a changed
 * name or date never stops a stored copy from matching the fresh one.
 */
package com.zalriria.centralworld;

import java.io.Serializable;
import java.util.Date;

/**
 * A promotion of the mall's stores. Two promotions are equal when their ids match, so a saved
 * favourite or redemption read back from its file still matches the promotion from the API.
 */
public class Promotion implements Serializable {
	/**
	 * Fixed so that files written earlier can still be read after compatible changes, such as
	 * adding a field.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String description;
	/**
	 * Either date may be null; PromotionDetailActivity then shows no date range.
	 */
	private Date startDate;
	private Date endDate;
	private String imageUri;
	private String popupImageUri;
	private String storeId;
	private Category category;
	/**
	 * Only a redeemable promotion shows the Redeem button in PromotionDetailActivity.
	 */
	private boolean redeemable;
	private boolean featured;
	private boolean popup;
	private String redeemCondition;
	private int redeemTime;

	@Override
	public boolean equals(Object o) {
		return (o instanceof Promotion) && ((Promotion) o).id == id;
	}

	@Override
	public int hashCode() {
		// Returning the id keeps hashCode consistent with equals, so hash-based sets and maps find
		// a promotion by id: two promotions with id 7 land in the same bucket and compare equal.
		return id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public String getPopupImageUri() {
		return popupImageUri;
	}

	public void setPopupImageUri(String popupImageUri) {
		this.popupImageUri = popupImageUri;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public boolean isRedeemable() {
		return redeemable;
	}

	public void setRedeemable(boolean redeemable) {
		this.redeemable = redeemable;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public void setPopup(boolean popup) {
		this.popup = popup;
	}

	public String getRedeemCondition() {
		return redeemCondition;
	}

	public void setRedeemCondition(String redeemCondition) {
		this.redeemCondition = redeemCondition;
	}

	public int getRedeemTime() {
		return redeemTime;
	}

	public void setRedeemTime(int redeemTime) {
		this.redeemTime = redeemTime;
	}
}
