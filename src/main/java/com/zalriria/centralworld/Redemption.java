/*
 * Serializable pairing of a redemption code, its date and the promotion it belongs to; the
 * promotion is serialized with it, so a stored redemption carries its own promotion copy, matched
 * to API promotions by id.
 */
package com.zalriria.centralworld;

import java.io.Serializable;
import java.util.Date;

/**
 * A code the API gave for redeeming one promotion, and when it was given.
 */
public class Redemption implements Serializable {
	private static final long serialVersionUID = 1L;

	private String redeemCode;
	private Date redeemDate;
	private Promotion promotion;

	public String getRedeemCode() {
		return redeemCode;
	}

	public void setRedeemCode(String redeemCode) {
		this.redeemCode = redeemCode;
	}

	public Date getRedeemDate() {
		return redeemDate;
	}

	public void setRedeemDate(Date redeemDate) {
		this.redeemDate = redeemDate;
	}

	public Promotion getPromotion() {
		return promotion;
	}

	public void setPromotion(Promotion promotion) {
		this.promotion = promotion;
	}
}
