/*
 * Keeps a user's numeric id and device id; being Serializable lets the application store it and
 * read it back as user.ctw.
 */
package com.zalriria.centralworld;

import java.io.Serializable;

/**
 * The user the API registered for this device.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String deviceId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
