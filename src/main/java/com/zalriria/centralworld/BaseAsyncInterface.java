/*
 * Callback contract through which asynchronous work hands back its result.
 */
package com.zalriria.centralworld;

public interface BaseAsyncInterface {
	public void receiveAsyncResult(Object result);
}
