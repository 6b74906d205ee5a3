/*
 * Feeds parseXMLResult two XML answers: a status message, whose code must come back as the Integer
 * 400 under TAG_RESPONSE_CODE, and a store list whose entries become Store objects.
 */
package com.zalriria.centralworld;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The API's XML answers as APIWrapper reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class APIWrapperTest {
	@Test
	public void answersKeepTheirStatusAndTheStoresPlace() throws Exception {
		APIWrapper api = new APIWrapper();
		HashMap<String, Object> refused = api.parseXMLResult(null,
				"<message><status_code>400</status_code><status_message>No such store</status_message></message>");
		assertEquals(400, refused.get(APIWrapper.TAG_RESPONSE_CODE));
		assertEquals("No such store", refused.get(APIWrapper.TAG_RESPONSE_MESSAGE));

		HashMap<String, Object> stores = api.parseXMLResult(null,
				"<stores><store><id>1</id><name>Kiosk</name><placeId>0312</placeId><slotId>K-1</slotId></store></stores>");
		// The placeId must stay the string 0312 with its leading zero, because NavigationUtilsTest
		// reads the first two characters of place ids as the floor.
		assertEquals("0312", ((ArrayList<Store>) stores.get(APIWrapper.TAG_STORE_LIST)).get(0).getPlaceId());
	}
}
