/*
 * Serializable id-and-name pair, built whole by the two-argument constructor or field by field
 * through the setters after the empty one.
 */
package com.zalriria.centralworld;

import java.io.Serializable;

/**
 * A category of promotions and stores. A category read from the store list by name, not by id,
 * has the id -1 and matches another category by name.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;

	private int categoryId;
	private String categoryName;

	public Category() {
		
	}

	public Category(int categoryId, String categoryName) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Category) {
			Category other = (Category) o;
			// For example (-1, "Food") equals (12, "Food"), but a null name on this side never
			// matches anything, not even another (-1, null).
			if (categoryId == -1 || other.categoryId == -1) {
				return categoryName != null && categoryName.equals(other.categoryName);
			}
			// With both ids known the names are ignored, so (3, "A") equals (3, "B").
			return categoryId == other.categoryId;
		}
		return false;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
