/*
 * Builds requests to a web service, runs each one on a background AsyncTask, and turns the XML
 * answer into domain objects for a callback. A request method first records its command name in
 * cmd and builds language and filter parameters. It then hands them to makeHttpRequest, which
 * starts an HttpRequestTask. That task fetches the body, passes it to parseXMLResult and delivers
 * the resulting map to the BaseAsyncInterface on the UI thread. The result map is keyed by the
 * public TAG constants and also carries cmd and tag, which are read from this wrapper at the
 * moment parsing runs.
 */
package com.zalriria.centralworld;

import android.app.Activity;
import android.graphics.Point;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance holds the activity, the callback, the caller's tag and the last command; the
 * command set by a request method later decides the key under which parseXMLResult stores a
 * single-item answer.
 */
public class APIWrapper {
	/**
	 * Command names stored in cmd and echoed in the result under TAG_CMD; only the store-detail,
	 * promotion-detail, redeem and create-user commands change how a one-item answer is keyed.
	 */
	public static final String CMD_GET_CATEGORY_LIST = "GET_CATEGORY_LIST";
	public static final String CMD_GET_EVENT_LIST = "GET_EVENT_LIST";
	public static final String CMD_GET_PROMOTION_LIST = "GET_PROMOTION_LIST";
	public static final String CMD_GET_PROMOTION_DETAIL = "GET_PROMOTION_DETAIL";
	public static final String CMD_GET_STORE_LIST = "GET_STORE_LIST";
	public static final String CMD_GET_STORE_DETAIL = "GET_STORE_DETAIL";
	public static final String CMD_REDEEM_PROMOTION = "REDEEM_PROMOTION";
	public static final String CMD_CREATE_USER = "CREATE_USER";
	
	/**
	 * Base for every endpoint; each request method appends a resource path, and detail calls also
	 * append the numeric id, so getStoreDetail(7) requests the base followed by "/store/7".
	 */
	private static final String CENTRALWORLD_API_URL = "https://www.mall-app.example/mall/index.php/api";
	/**
	 * Prefix for image paths in answers; the parser prepends it after replacing spaces with %20,
	 * so "/img/a b.jpg" becomes this root followed by "/img/a%20b.jpg".
	 */
	private static final String CENTRALWORLD_IMAGE_ROOT_URL = "https://www.mall-app.example";
	private static final String HTTP_METHOD_GET = "GET";
	private static final String HTTP_METHOD_POST = "POST";	
	/**
	 * Pattern for promotion start and end dates and for redemption dates; a new SimpleDateFormat
	 * is built for each value and parses in the device's default time zone.
	 */
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		
	/**
	 * Element names in the XML answer; field names such as "id" and "name" repeat across entity
	 * types and are told apart only by the type of the entity currently open.
	 */
	private static final String TAG_CATEGORY = "category";
	private static final String TAG_CATEGORY_ID = "id";
	private static final String TAG_CATEGORY_NAME = "name";
		
	private static final String TAG_EVENT = "event";
	private static final String TAG_EVENT_ID = "id";
	private static final String TAG_EVENT_NAME = "name";
	private static final String TAG_EVENT_DESCRIPTION = "description";
	private static final String TAG_EVENT_IMAGE_URI = "image";
	private static final String TAG_EVENT_START_DATE = "startDate";
	private static final String TAG_EVENT_END_DATE = "endDate";
	
	/**
	 * Public because it also serves as the result-map key for a one-promotion answer.
	 */
	public static final String TAG_PROMOTION = "promotion";
	private static final String TAG_PROMOTION_ID = "id";
	private static final String TAG_PROMOTION_NAME = "name";
	private static final String TAG_PROMOTION_DESCRIPTION = "description";
	private static final String TAG_PROMOTION_START_DATE = "startDate";
	private static final String TAG_PROMOTION_END_DATE = "endDate";
	private static final String TAG_PROMOTION_IMAGE_URI = "image";
	private static final String TAG_PROMOTION_POPUP_IMAGE_URI = "popup_image";
	private static final String TAG_PROMOTION_STORE_ID = "storeId";
	private static final String TAG_PROMOTION_CATEGORY_ID = "categoryId";
	private static final String TAG_PROMOTION_CATEGORY_NAME = "categoryName";
	private static final String TAG_PROMOTION_IS_REDEEMABLE = "is_redeemable";
	private static final String TAG_PROMOTION_IS_FEATURED = "is_featured";
	private static final String TAG_PROMOTION_IS_POPUP = "is_popup";		
	private static final String TAG_PROMOTION_REDEEM_CONDITION = "redeem_condition";
	private static final String TAG_PROMOTION_REDEEM_TIME = "redeem_time";
	
	public static final String TAG_REDEMPTION = "redemption";
	private static final String TAG_REDEMPTION_REDEEM_CODE = "redeem_code";
	private static final String TAG_REDEMPTION_REDEEM_DATE = "redeem_date";
	
	public static final String TAG_STORE = "store";
	private static final String TAG_STORE_ID = "id";
	private static final String TAG_STORE_NAME = "name";
	private static final String TAG_STORE_DESCRIPTION = "description";
	private static final String TAG_STORE_PLACE_ID = "placeId";
	private static final String TAG_STORE_SLOT_ID = "slotId";
	private static final String TAG_STORE_OPEN_HOUR = "openHour";
	private static final String TAG_STORE_CLOSE_HOUR = "closeHour";
	private static final String TAG_STORE_IMAGE = "image";
	private static final String TAG_STORE_CONTACT = "contact";
	private static final String TAG_STORE_TEL_NO = "telNo";
	private static final String TAG_STORE_FAX_NO = "faxNo";
	private static final String TAG_STORE_EMAIL = "email";
	private static final String TAG_STORE_FACEBOOK = "facebookUrl";
	private static final String TAG_STORE_TWITTER = "twitterUrl";
	private static final String TAG_STORE_INSTAGRAM = "instagramUrl";
	private static final String TAG_STORE_WEBSITE = "websiteUrl";
	/**
	 * Same name as TAG_CATEGORY; inside an open store it is read as a field, because start tags
	 * met while a store is open never create a new entity.
	 */
	private static final String TAG_STORE_CATEGORY = "category";
	
	public static final String TAG_USER = "user";	
	private static final String TAG_USER_ID = "id";
	private static final String TAG_USER_UUID = "uuid";
	
	private static final String TAG_MAP = "map";
	private static final String TAG_MAP_IMAGE = "image";
	private static final String TAG_MAP_WIDTH = "map-width";
	private static final String TAG_MAP_HEIGHT = "map-height";
	private static final String TAG_MAP_FLOOR_NUMBER = "floor_no";
	private static final String TAG_MAP_FLOOR_LABEL = "floor_label";
	
	/**
	 * The x and y names below also carry coordinates for path points and place positions, not only
	 * for vertices.
	 */
	private static final String TAG_VERTEX = "vertice";
	private static final String TAG_VERTEX_ID = "id";
	private static final String TAG_VERTEX_TYPE = "type";
	private static final String TAG_VERTEX_X = "x";
	private static final String TAG_VERTEX_Y = "y";
	
	private static final String TAG_EDGE = "edge";
	private static final String TAG_EDGE_ID = "id";
	private static final String TAG_EDGE_VERTICE1_ID = "v1";
	private static final String TAG_EDGE_VERTICE2_ID = "v2";
	
	private static final String TAG_PATH = "path";
	private static final String TAG_PATH_TYPE = "type";
	private static final String TAG_PATH_POINT1 = "p1";
	private static final String TAG_PATH_POINT2 = "p2";
	private static final String TAG_PATH_CONTROL_POINT1 = "cp1";
	private static final String TAG_PATH_CONTROL_POINT2 = "cp2";
	
	private static final String TAG_PLACE = "place";
	private static final String TAG_PLACE_ID = "id";
	private static final String TAG_PLACE_LABEL = "label";
	private static final String TAG_PLACE_EDGE_ID = "edgeId";
	private static final String TAG_PLACE_POSITION = "pos";
	private static final String TAG_PLACE_EDGE_POSITION = "edgePos";
	
	/**
	 * Keys of the result map; the status code and message default to HTTP 200 and "OK" unless the
	 * answer supplies its own values.
	 */
	public static final String TAG_RESPONSE_CODE = "status_code";
	public static final String TAG_RESPONSE_MESSAGE = "status_message";
	public static final String TAG_MESSAGE = "message";	
	public static final String TAG_RESPONSE_TAG = "tag";
	public static final String TAG_CMD = "cmd";
	
	/**
	 * Wrapper elements of list answers; opening one starts a new item list, and closing one stores
	 * that list in the result under the same name.
	 */
	public static final String TAG_CATEGORY_LIST = "categories";
	public static final String TAG_EVENT_LIST = "events";
	public static final String TAG_PROMOTION_LIST = "promotions";
	public static final String TAG_STORE_LIST = "stores";
	public static final String TAG_MAP_LIST = "maps";
	
	private static final String TAG_PARAMS_LANGUAGE = "language";
	private static final String TAG_PARAMS_OS = "os";
	private static final String TAG_PARAMS_UUID = "uuid";
	private static final String TAG_PARAMS_CATEGORY_ID = "category_id";
	private static final String TAG_PARAMS_IS_POPUP = "is_popup";
	private static final String TAG_PARAMS_IS_FEATURED = "is_featured";
	private static final String TAG_PARAMS_STORE_ID = "store_id";
	private static final String TAG_PARAMS_PAGE_NO = "page_no";
	private static final String TAG_PARAMS_PAGE_SIZE = "page_size";
	private static final String TAG_PARAMS_ROOT_ONLY = "root_only";
	private static final String TAG_PARAMS_REDEMPTION_USER_ID = "user_id";
	private static final String TAG_PARAMS_REDEMPTION_PROMOTION_ID = "promotion_id";
	
	/**
	 * Flag values sent as request parameters; flags inside answers are read as "1" instead.
	 */
	private static final String BOOLEAN_VALUE_TRUE = "y";
	private static final String BOOLEAN_VALUE_FALSE = "n";	
	private static final int DEFAULT_PAGE_SIZE = 10;
	
	private static final String TAG = APIWrapper.class.getSimpleName();
	
	/**
	 * The activity is passed to settings, to the application and into each task, and the callback
	 * receives every result; cmd and tag are copied into the result map when it is parsed.
	 */
	private Activity activityRef = null;
	private BaseAsyncInterface interf = null;
	private List<NameValuePair> parameters;
	private String cmd = null;
	private String tag = null;
	
	/**
	 * Leaves the activity and callback null, while the request methods read both.
	 */
	public APIWrapper() {
		
	}
	
	public APIWrapper(Activity activityRef, BaseAsyncInterface interf) {
		this.activityRef = activityRef;
		this.interf = interf;
	}
	
	/**
	 * tag is returned unchanged under TAG_RESPONSE_TAG, so one callback can tell apart answers
	 * coming from several wrappers.
	 */
	public APIWrapper(Activity activityRef, BaseAsyncInterface interf, String tag) {
		this.activityRef = activityRef;
		this.interf = interf;
		this.tag = tag;		
	}
	
	/**
	 * Each call starts a fresh task, so several requests may run at once; the parsed map, or null
	 * on failure, reaches interf through onPostExecute.
	 */
	public void makeHttpRequest(String url, List<NameValuePair> value, String httpMethod) {
		new HttpRequestTask(activityRef, interf, url, value, httpMethod).execute();
	}
	
	/**
	 * rootOnly adds root_only=1; false leaves the parameter out entirely rather than sending 0.
	 */
	public void getCategoryList(boolean rootOnly) {
		cmd = CMD_GET_CATEGORY_LIST;
		
		String url = CENTRALWORLD_API_URL + "/category";
		
		// Set Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(TAG_PARAMS_LANGUAGE, SettingFragment.getPreferredLanguage(activityRef)));	
		// 1 => Root Only
		if (rootOnly) {
			params.add(new BasicNameValuePair(TAG_PARAMS_ROOT_ONLY, "1"));			
		}
		
		// The catch only sees failures while starting the task; network and parse errors happen
		// later on the worker thread and reach the callback as a null or partial result.
		try {
			parameters = params;
			makeHttpRequest(url, params, HTTP_METHOD_GET);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Sends only the language; the list is taken from the events wrapper when it closes.
	 */
	public void getEventList() {
		cmd = CMD_GET_EVENT_LIST;
		
		String url = CENTRALWORLD_API_URL + "/event";
		
		// Set Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(TAG_PARAMS_LANGUAGE, SettingFragment.getPreferredLanguage(activityRef)));		
		
		try {
			makeHttpRequest(url, params, HTTP_METHOD_GET);	
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * A negative argument omits its parameter, and categoryId 0 asks for featured items instead of
	 * a category. Example: getPromotionList(0, true, -1, 2, 10) sends language, is_featured=y,
	 * is_popup=y, page_no=2 and page_size=10, with no category_id or store_id. A false isPopup
	 * sends nothing rather than "n".
	 */
	public void getPromotionList(int categoryId, boolean isPopup, int storeId, int pageNo, int pageSize) {
		cmd = CMD_GET_PROMOTION_LIST;
		
		String url = CENTRALWORLD_API_URL + "/promotion";
		
		// Set Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(TAG_PARAMS_LANGUAGE, SettingFragment.getPreferredLanguage(activityRef)));
		if (categoryId >= 0) {
			// 0 => Featured Item
			if (categoryId == 0) {
				params.add(new BasicNameValuePair(TAG_PARAMS_IS_FEATURED, BOOLEAN_VALUE_TRUE));
			} else {
				params.add(new BasicNameValuePair(TAG_PARAMS_CATEGORY_ID, Integer.toString(categoryId)));
			}
		}		
		if (isPopup) {
			params.add(new BasicNameValuePair(TAG_PARAMS_IS_POPUP, BOOLEAN_VALUE_TRUE));
		}
		if (storeId >= 0) {
			params.add(new BasicNameValuePair(TAG_PARAMS_STORE_ID, Integer.toString(storeId)));			
		}
		if (pageNo >= 0) {
			params.add(new BasicNameValuePair(TAG_PARAMS_PAGE_NO, Integer.toString(pageNo)));
		}
		if (pageSize >= 0) {
			params.add(new BasicNameValuePair(TAG_PARAMS_PAGE_SIZE, Integer.toString(pageSize)));
		}		
		
		try {
			makeHttpRequest(url, params, HTTP_METHOD_GET);
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * The id goes into the path, not the parameters; a single parsed promotion is returned under
	 * TAG_PROMOTION.
	 */
	public void getPromotionDetail(int promotionId) {
		cmd = CMD_GET_PROMOTION_DETAIL;
		
		String url = CENTRALWORLD_API_URL + "/promotion/" + promotionId;
		
		// Set Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		params.add(new BasicNameValuePair(TAG_PARAMS_LANGUAGE, SettingFragment.getPreferredLanguage(activityRef)));		
		
		try {
			makeHttpRequest(url, params, HTTP_METHOD_GET);			
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * The id goes into the path; a single parsed store is returned under TAG_STORE.
	 */
	public void getStoreDetail(int storeId) {
		cmd = CMD_GET_STORE_DETAIL;
		
		String url = CENTRALWORLD_API_URL + "/store/" + storeId;
		
		// Set Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		params.add(new BasicNameValuePair(TAG_PARAMS_LANGUAGE, SettingFragment.getPreferredLanguage(activityRef)));		
		
		try {
			makeHttpRequest(url, params, HTTP_METHOD_GET);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * POSTs the application user's id with the promotion id, so the application must already hold
	 * a user, for example one made by createUser; a one-redemption answer is returned under
	 * TAG_REDEMPTION.
	 */
	public void redeemPromotion(int promotionId) {
		cmd = CMD_REDEEM_PROMOTION;
		
		String url = CENTRALWORLD_API_URL + "/redemption";
		
		CentralWorldApplication app = ((CentralWorldApplication) activityRef.getApplication());
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(TAG_PARAMS_REDEMPTION_USER_ID, Integer.toString(app.getAppUser().getId())));
		params.add(new BasicNameValuePair(TAG_PARAMS_REDEMPTION_PROMOTION_ID, Integer.toString(promotionId)));
		
		try {
			makeHttpRequest(url, params, HTTP_METHOD_POST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * POSTs the OS code and the device UUID; the returned user is stored under TAG_USER.
	 */
	public void createUser() {
		cmd = CMD_CREATE_USER;

		String url = CENTRALWORLD_API_URL + "/user";
		
		CentralWorldApplication app = ((CentralWorldApplication) activityRef.getApplication());
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 1 => Android
		params.add(new BasicNameValuePair(TAG_PARAMS_OS, "1"));
		params.add(new BasicNameValuePair(TAG_PARAMS_UUID, app.getDeviceUUID(activityRef)));
		
		try {
			makeHttpRequest(url, params, HTTP_METHOD_POST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the pull-parser events once. Start tags open a list or an entity, and text events keep
	 * the latest text. End tags copy that text into the field of the open entity that matches the
	 * tag name, and the entity's own closing tag appends it to items. Map answers use a second
	 * layer of cursors (vertex, edge, path, place, point) beneath the open Map. A malformed
	 * document yields null, an IOException yields what was gathered so far, and the activityRef
	 * parameter is not read.
	 */
	public HashMap<String, Object> parseXMLResult(Activity activityRef, String result) throws IOException {
		HashMap<String, Object> retVal = new HashMap<String, Object>();
		XmlPullParserFactory factory;
		// Collects finished entities. It is recreated at document start, by each list wrapper and
		// by redemption and user tags, so it only holds entries added since the last reset.
		ArrayList<Object> items = null;
		// Holds the latest text event. Start tags inside a simple entity reset it to null, so an
		// empty element such as an empty name leaves null rather than the previous field's value.
		String text = null;
		Object currentObject = null;
		Place currentPlace = null;
		Path currentPath = null;
		Edge currentEdge = null;
		Vertex currentNode = null;
		// Pending coordinate pair: an x element creates it, a y element fills it, and the owning
		// vertex, path point or place position consumes and clears it.
		Point currentPoint = null;
		int statusCode = HttpURLConnection.HTTP_OK;
		String statusString = "OK";
		try {			
			factory = XmlPullParserFactory.newInstance();
			// With namespace processing on, getName returns local element names without a prefix,
			// which the tag comparisons rely on.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();			
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);			
			xpp.setInput(new StringReader(result));
			
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					
					items = new ArrayList<Object>();
									
				} else if(eventType == XmlPullParser.START_TAG) {
					
					String tagName = xpp.getName();
					
					// While a simple entity is open, no start tag creates anything, so nested
					// elements named like entity types, such as category inside store, are read as
					// fields.
					if (currentObject != null && (currentObject instanceof Event || currentObject instanceof Promotion ||
						currentObject instanceof Store || currentObject instanceof Redemption || currentObject instanceof User ||
						currentObject instanceof Category)) {
						
						// Reset the text collected for the previous field
						text = null;
						
					} else if (currentObject != null && (currentObject instanceof Map || currentNode != null || currentEdge != null || currentPlace != null)) {
						if (tagName.equalsIgnoreCase(TAG_EDGE)) {
							currentEdge = new Edge();
						} else if (tagName.equalsIgnoreCase(TAG_VERTEX)) {
							currentNode = new Vertex();
						} else if (tagName.equalsIgnoreCase(TAG_PLACE)) {
							currentPlace = new Place();
						} else if (currentEdge != null && tagName.equalsIgnoreCase(TAG_PATH)) {
							currentPath = new Path();
						}
					} else if (tagName.equalsIgnoreCase(TAG_CATEGORY_LIST)) {
						
						// Each list wrapper starts a fresh list, so entities from an earlier list
						// in the same answer are not mixed in.
						items = new ArrayList<Object>();
						
					} else if (tagName.equalsIgnoreCase(TAG_EVENT_LIST)) {
						
						items = new ArrayList<Object>();
									
					} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_LIST)) {

						items = new ArrayList<Object>();

					} else if (tagName.equalsIgnoreCase(TAG_STORE_LIST)) {
						
						items = new ArrayList<Object>();

					} else if (tagName.equalsIgnoreCase(TAG_MAP_LIST)) {							
						
						items = new ArrayList<Object>();
						
					} else if (tagName.equalsIgnoreCase(TAG_CATEGORY)) {
						
						currentObject = new Category();
						
					} else if (tagName.equalsIgnoreCase(TAG_EVENT)) {
						
						currentObject = new Event();
						
					} else if (tagName.equalsIgnoreCase(TAG_PROMOTION)) {
						
						currentObject = new Promotion();
						
					} else if (tagName.equalsIgnoreCase(TAG_REDEMPTION)) {
						
						// Redemption and user answers hold one entity, so items is reset here,
						// which leaves exactly one entry for the single-item keying at the message
						// end tag.
						items = new ArrayList<Object>();
						
						currentObject = new Redemption();
						
					} else if (tagName.equalsIgnoreCase(TAG_STORE)) {
						
						currentObject = new Store();
						
					} else if (tagName.equalsIgnoreCase(TAG_USER)) {
						
						items = new ArrayList<Object>();
						
						currentObject = new User();
						
					} else if (tagName.equalsIgnoreCase(TAG_MAP)) {
						
						currentObject = new Map();
						
					}
					
				} else if(eventType == XmlPullParser.END_TAG) {								
					String tagName = xpp.getName();
					
					// Event fields are copied as text; only the image gets the root prefix and
					// space escaping.
					if (currentObject instanceof Event) {
						Event event = (Event) currentObject;
						
						if (tagName.equalsIgnoreCase(TAG_EVENT_ID)) {
							event.setId(Integer.parseInt(text));
							currentObject = event;
						} else if (tagName.equalsIgnoreCase(TAG_EVENT_NAME)) {
							event.setName(text);
							currentObject = event;
						} else if (tagName.equalsIgnoreCase(TAG_EVENT_DESCRIPTION)) {
							event.setDescription(text);
							currentObject = event;
						} else if (tagName.equalsIgnoreCase(TAG_EVENT_IMAGE_URI)) {
							event.setImageUrl(CENTRALWORLD_IMAGE_ROOT_URL + text.replaceAll(" ", "%20"));
							currentObject = event;
						} else if (tagName.equalsIgnoreCase(TAG_EVENT_START_DATE)) {
							event.setStartDate(text);
							currentObject = event;
						} else if (tagName.equalsIgnoreCase(TAG_EVENT_END_DATE)) {
							event.setEndDate(text);
							currentObject = event;
						} else if (tagName.equalsIgnoreCase(TAG_EVENT_START_DATE)) {
							event.setStartDate(text);
							currentObject = event;
						} else if (tagName.equalsIgnoreCase(TAG_EVENT)) {
							// Closing the entity's own tag appends it and clears currentObject, so
							// later start tags are recognised as new entities again.
							items.add(currentObject);							
							currentObject = null;
						}						
					} else if (currentObject instanceof Promotion) {
						Promotion promotion = (Promotion) currentObject;
						
						if (tagName.equalsIgnoreCase(TAG_PROMOTION_ID)) {
							promotion.setId(Integer.parseInt(text));
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_NAME)) {
							promotion.setName(text);
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_DESCRIPTION)) {
							promotion.setDescription(text);
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_START_DATE)) {
							// Date String Format : yyyy-MM-dd HH:mm:ss
							SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
							// A date that fails to parse is printed and left unset, and parsing of
							// the rest goes on.
							try {
    							Date startDate = sdf.parse(text);
    							promotion.setStartDate(startDate);
        						currentObject = promotion;
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_END_DATE)) {
							// Date String Format : yyyy-MM-dd HH:mm:ss
							SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
							try {
								Date endDate = sdf.parse(text);
								promotion.setEndDate(endDate);
								currentObject = promotion;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_POPUP_IMAGE_URI)) {
							promotion.setPopupImageUri(CENTRALWORLD_IMAGE_ROOT_URL + text.replaceAll(" ", "%20"));
    						currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_IMAGE_URI)) {
							promotion.setImageUri(CENTRALWORLD_IMAGE_ROOT_URL + text.replaceAll(" ", "%20"));
    						currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_STORE_ID)) {
							promotion.setStoreId(text);
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_CATEGORY_ID)) {
							// categoryId creates a new Category holding only the id; categoryName
							// fills in the name only if categoryId closed first, otherwise the
							// name is dropped.
							Category category = new Category();
							category.setCategoryId(Integer.parseInt(text));
							promotion.setCategory(category);
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_CATEGORY_NAME)) {
							Category category = promotion.getCategory();
							if (category != null) {
							    category.setCategoryName(text);
						    	promotion.setCategory(category);							
						    	currentObject = promotion;
							}
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_IS_REDEEMABLE)) {
							// Only the exact text "1" means true; "0", "y" or any other text means
							// false.
							promotion.setRedeemable(text.equals("1") ? true : false);
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_IS_FEATURED)) {
							promotion.setFeatured(text.equals("1") ? true : false);
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_IS_POPUP)) {
							promotion.setPopup(text.equals("1") ? true : false);
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_REDEEM_CONDITION)) {
							promotion.setRedeemCondition(text);
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_REDEEM_TIME)) {
							promotion.setRedeemTime(Integer.parseInt(text));
							currentObject = promotion;
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION)) {
							items.add(currentObject);							
							currentObject = null;
						}
					} else if (currentObject instanceof Redemption) {
						Redemption redemption = (Redemption) currentObject;
						
						if (tagName.equalsIgnoreCase(TAG_REDEMPTION_REDEEM_CODE)) {
							redemption.setRedeemCode(text);
							currentObject = redemption;
						} else if (tagName.equalsIgnoreCase(TAG_REDEMPTION_REDEEM_DATE)) {
							// Date String Format : yyyy-MM-dd HH:mm:ss
                            SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
                            try {
                                Date redeemDate = sdf.parse(text);
                                redemption.setRedeemDate(redeemDate);
                                currentObject = redemption;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }							
						} else if (tagName.equalsIgnoreCase(TAG_REDEMPTION)) {
							items.add(currentObject);							
							currentObject = null;
						}
					} else if (currentObject instanceof Store) {
						Store store = (Store) currentObject;
						
						if (tagName.equalsIgnoreCase(TAG_STORE_ID)) {
							store.setId(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_NAME)) {
							store.setName(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_DESCRIPTION)) {
							store.setDescription(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_PLACE_ID)) {
							store.setPlaceId(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_SLOT_ID)) {
							store.setSlotId(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_CATEGORY)) {
							// Category text is tried as a number first: "12" gives Category(12,
							// null), while "Food" fails parsing and gives Category(-1, "Food").
							// Empty or missing text adds nothing, and repeated category elements
							// accumulate.
							if (text != null && !text.equals("")) {
								Category category;
								try {
									int categoryId = Integer.parseInt(text);
									category = new Category(categoryId, null);									
								} catch (Exception e) {
									category = new Category(-1, text);									
								}
								if (category != null) {
									store.addCategory(category);
								}
								currentObject = store;
							}							
						} else if (tagName.equalsIgnoreCase(TAG_STORE_IMAGE)) {
							// Each image element adds another URI, so a store can collect several.
							store.addImageUri(CENTRALWORLD_IMAGE_ROOT_URL + text.replaceAll(" ", "%20"));
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_OPEN_HOUR)) {							
							// Date String Format : 11:00:00
							String openHour;
							// Opening and closing hours merge into one range whichever closes
							// first. "00:00:00" opens as "10:00", and any other value keeps its
							// first five characters, e.g. "11:00:00" gives "11:00". If the close
							// hour already stored "22:00", this yields "11:00 - 22:00".
							if (text.equals("00:00:00")) {
								openHour = "10:00";
							} else {
								openHour = text.substring(0, 5);
							}							
							if (store.getOpenHour() != null && !store.getOpenHour().equals("")) {
								openHour = openHour + " - " + store.getOpenHour();
							}							
							store.setOpenHour(openHour);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_CLOSE_HOUR)) {
							// Date String Format : 24:00:00
							String closeHour;
							// "00:00:00" closes as "24:00". If the opening hour already stored
							// "11:00", this yields "11:00 - 22:00" for a "22:00:00" close; both
							// branches write through setOpenHour, so the store keeps a single
							// combined range.
							if (text.equals("00:00:00")) {
								closeHour = "24:00";
							} else {
								closeHour = text.substring(0, 5);
							}							
							if (store.getOpenHour() != null && !store.getOpenHour().equals("")) {
								closeHour = store.getOpenHour() + " - " + closeHour;
							}							
							store.setOpenHour(closeHour);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_CONTACT)) {
							store.setContact(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_TEL_NO)) {
							store.setTelNo(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_FAX_NO)) {
							store.setFaxNo(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_EMAIL)) {
							store.setEmail(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_FACEBOOK)) {
							store.setFacebook(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_TWITTER)) {
							store.setTwitter(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_INSTAGRAM)) {
							store.setInstagram(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE_WEBSITE)) {
							store.setWebsite(text);
							currentObject = store;
						} else if (tagName.equalsIgnoreCase(TAG_STORE)) {
							items.add(currentObject);							
							currentObject = null;
						}
					} else if (currentObject instanceof User) {
						User user = (User) currentObject;
						
						if (tagName.equalsIgnoreCase(TAG_USER_ID)) {
							user.setId(Integer.parseInt(text));
							currentObject = user;
						} else if (tagName.equalsIgnoreCase(TAG_USER_UUID)) {
							user.setDeviceId(text);
							currentObject = user;
						} else if (tagName.equalsIgnoreCase(TAG_USER)) {
							items.add(currentObject);							
							currentObject = null;
						}
					} else if (currentObject instanceof Category) {
						Category category = (Category) currentObject;
					
						if (tagName.equalsIgnoreCase(TAG_CATEGORY_ID)) {
							category.setCategoryId(Integer.parseInt(text));
							currentObject = category;
						} else if (tagName.equalsIgnoreCase(TAG_CATEGORY_NAME)) {
							category.setCategoryName(text);
							currentObject = category;
						} else if (tagName.equalsIgnoreCase(TAG_CATEGORY)) {
							items.add(currentObject);							
							currentObject = null;
						}
					} else if (currentObject instanceof Map) {
						Map map = (Map) currentObject;
						// Inside a map, the open cursor decides what a tag means: vertex first,
						// then edge, then place, and only with none open do tags set map
						// properties.
						if (currentNode != null) {
							if (tagName.equalsIgnoreCase(TAG_VERTEX_ID)) {
								currentNode.setId(text);
							} else if (tagName.equalsIgnoreCase(TAG_VERTEX_TYPE)) {
								currentNode.setType(text.toLowerCase());
							} else if (tagName.equalsIgnoreCase(TAG_VERTEX_X)) {
								currentPoint = new Point();
								// Coordinates are parsed as double and truncated toward zero:
								// "12.7" gives 12 and "-3.9" gives -3. The y element must follow
								// x, because x creates the Point.
								currentPoint.x = (int) Double.parseDouble(text);
							} else if (tagName.equalsIgnoreCase(TAG_VERTEX_Y)) {
								currentPoint.y = (int) Double.parseDouble(text);
								currentNode.setPoint(currentPoint);
								currentPoint = null;
							} else if (tagName.equalsIgnoreCase(TAG_VERTEX)) {
								// The floor comes from the map at the moment the vertex closes, so
								// it is correct only if floor_no has already closed inside this
								// map.
								currentNode.setFloorNo(map.getFloorNo());
								// Vertices are keyed by id; a repeated id replaces the earlier
								// vertex.
								map.getVertices().put(currentNode.getId(), currentNode);
								currentNode = null;
								currentObject = map;
							}
						} else if (currentEdge != null) {
							if (currentPath != null) {
								if (tagName.equalsIgnoreCase(TAG_PATH_TYPE)) {
									currentPath.setType(text.toLowerCase());
								} else if (tagName.equalsIgnoreCase(TAG_VERTEX_X)) {
									currentPoint = new Point();
									currentPoint.x = (int) Double.parseDouble(text);
								} else if (tagName.equalsIgnoreCase(TAG_VERTEX_Y)) {
									currentPoint.y = (int) Double.parseDouble(text);									
								} else if (tagName.equalsIgnoreCase(TAG_PATH_POINT1)) {
									currentPath.setPoint1(currentPoint);									
									currentPoint = null;
								} else if (tagName.equalsIgnoreCase(TAG_PATH_POINT2)) {
									currentPath.setPoint2(currentPoint);									
									currentPoint = null;
								} else if (tagName.equalsIgnoreCase(TAG_PATH_CONTROL_POINT1)) {
									currentPath.setControlPoint1(currentPoint);									
									currentPoint = null;
								} else if (tagName.equalsIgnoreCase(TAG_PATH_CONTROL_POINT2)) {
									currentPath.setControlPoint2(currentPoint);									
									currentPoint = null;
								} else if (tagName.equalsIgnoreCase(TAG_PATH)) {
									currentEdge.setPath(currentPath);
									currentPath = null;
								}
							} else {
								if (tagName.equalsIgnoreCase(TAG_EDGE_ID)) {
									currentEdge.setId(text);
								} else if (tagName.equalsIgnoreCase(TAG_EDGE_VERTICE1_ID)) {
									// The v1 and v2 elements give new Vertex objects carrying only
									// the id, not the vertex objects stored in the map.
									Vertex node = new Vertex(text);
									currentEdge.setNode1(node);
								} else if (tagName.equalsIgnoreCase(TAG_EDGE_VERTICE2_ID)) {
									Vertex node = new Vertex(text);									
									currentEdge.setNode2(node);									
								} else if (tagName.equalsIgnoreCase(TAG_EDGE)) {
									// The distance is stored when the edge closes, after v1 and v2
									// have been read.
									currentEdge.setDistance(currentEdge.calculateDistance());
									// Every edge is drawn as a straight line between its two vertices
									Path path = new Path(currentEdge.getNode1(), currentEdge.getNode2(), "line", null, null);
									currentEdge.setPath(path);									
									// Edges are keyed by id; a repeated id replaces the earlier
									// edge.
									map.getEdges().put(currentEdge.getId(), currentEdge);
									currentEdge = null;
									currentObject = map;
								}
							}
						} else if (currentPlace != null) {
							// A place carries two points: pos for its map position and edgePos for
							// its position on the edge named by edgeId.
							if (tagName.equalsIgnoreCase(TAG_PLACE_ID)) {
								currentPlace.setId(text);
							} else if (tagName.equalsIgnoreCase(TAG_PLACE_LABEL)) {
								currentPlace.setLabel(text);
							} else if (tagName.equalsIgnoreCase(TAG_PLACE_EDGE_ID)) {
								currentPlace.setEdgeId(text);
							} else if (tagName.equalsIgnoreCase(TAG_VERTEX_X)) {
								currentPoint = new Point();
								currentPoint.x = (int) Double.parseDouble(text);
							} else if (tagName.equalsIgnoreCase(TAG_VERTEX_Y)) {
								currentPoint.y = (int) Double.parseDouble(text);									
							} else if (tagName.equalsIgnoreCase(TAG_PLACE_POSITION)) {
								currentPlace.setMapPos(currentPoint);									
								currentPoint = null;
							} else if (tagName.equalsIgnoreCase(TAG_PLACE_EDGE_POSITION)) {
								currentPlace.setEdgePos(currentPoint);
								currentPoint = null;
							} else if (tagName.equalsIgnoreCase(TAG_PLACE)) {
								// As with vertices, the floor is the value the map holds when the
								// place closes.
								currentPlace.setFloorNo(map.getFloorNo());
								map.getPlaces().put(currentPlace.getId(), currentPlace);
								currentPlace = null;
								currentObject = map;
							}
						} else if (tagName.equalsIgnoreCase(TAG_MAP_IMAGE )) {
							map.setImageName(text);
							currentObject = map;
						} else if (tagName.equalsIgnoreCase(TAG_MAP_WIDTH)) {
							map.setMapWidth(Integer.parseInt(text));
							currentObject = map;
						} else if (tagName.equalsIgnoreCase(TAG_MAP_HEIGHT)) {
							map.setMapHeight(Integer.parseInt(text));
							currentObject = map;
						} else if (tagName.equalsIgnoreCase(TAG_MAP_FLOOR_NUMBER)) {
							map.setFloorNo(Integer.parseInt(text));
							currentObject = map;
						} else if (tagName.equalsIgnoreCase(TAG_MAP_FLOOR_LABEL)) {
							map.setFloorLabel(text);
							currentObject = map;
						} else if (tagName.equalsIgnoreCase(TAG_MAP)) {
							// The first map gets a null placeholder at index 0, so maps start at
							// index 1: after two maps, items is [null, map1, map2].
							if (items.size() == 0) {
								items.add(null);
							}
							items.add(currentObject);
							map = (Map) items.get(items.size() - 1);
							currentObject = null;
						}
					} else {
						// With no entity open, end tags handle the envelope. Status code and
						// message are kept in locals and copied only when message closes, so they
						// count only if they close before it.
						if (tagName.equalsIgnoreCase(TAG_MESSAGE)) {
							retVal.put(TAG_RESPONSE_CODE, statusCode);
							retVal.put(TAG_RESPONSE_MESSAGE, statusString);		
							retVal.put(TAG_RESPONSE_TAG, tag);
							retVal.put(TAG_CMD, cmd);
							// A single entity is keyed by cmd. For list commands, or when items
							// has zero or several entries, nothing is added here, and lists come
							// from their wrapper end tags. For store detail, items is the list
							// made at document start, so one store gives size 1.
							if (items.size() == 1) {
								if (cmd.equals(CMD_GET_STORE_DETAIL)) {										
									retVal.put(TAG_STORE, items.get(0));
								} else if (cmd.equals(CMD_GET_PROMOTION_DETAIL)) {
									retVal.put(TAG_PROMOTION, items.get(0));
								} else if (cmd.equals(CMD_REDEEM_PROMOTION)) {
									retVal.put(TAG_REDEMPTION, items.get(0));
								} else if (cmd.equals(CMD_CREATE_USER)) {
									retVal.put(TAG_USER, items.get(0));
								}
							}
						} else if (tagName.equalsIgnoreCase(TAG_CATEGORY_LIST)) {
							// The list object itself is stored; a later reset assigns a new list
							// and leaves this stored one unchanged.
							retVal.put(TAG_CATEGORY_LIST, items);
						} else if (tagName.equalsIgnoreCase(TAG_EVENT_LIST)) {							
							retVal.put(TAG_EVENT_LIST, items);
						} else if (tagName.equalsIgnoreCase(TAG_PROMOTION_LIST)) {
							retVal.put(TAG_PROMOTION_LIST, items);
						} else if (tagName.equalsIgnoreCase(TAG_STORE_LIST)) {
							retVal.put(TAG_STORE_LIST, items);
						} else if (tagName.equalsIgnoreCase(TAG_MAP_LIST)) {
							retVal.put(TAG_MAP_LIST, items);
						} else if (tagName.equalsIgnoreCase(TAG_RESPONSE_MESSAGE)) {							
							statusString = text;
						} else if (tagName.equalsIgnoreCase(TAG_RESPONSE_CODE)) {
							statusCode = Integer.parseInt(text);
						}						
					}
				} else if(eventType == XmlPullParser.TEXT) {
					// Keeps the latest text, including whitespace between elements; it is
					// overwritten by the next text event or reset by a field start tag.
					text = xpp.getText();
				}
			
				eventType = xpp.next();	
			}			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// A malformed or cut-off answer gives no result rather than a partial one.
			retVal = null;
		} catch (IOException e) {
			// An IOException leaves retVal holding whatever entries were added before the failure.
			e.printStackTrace();
		}
		
		return retVal;	
	}

	
	/**
	 * One task per request, holding its own callback, URL, parameters and method. doInBackground
	 * runs off the UI thread, and onPostExecute runs on it.
	 */
	private class HttpRequestTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
		private List<NameValuePair> value;
		private BaseAsyncInterface interf;
		private String url;		
		private String httpMethod;
		private Activity activityRef = null;
		
		public HttpRequestTask(Activity activityRef, BaseAsyncInterface interf, String url, List<NameValuePair> val, String httpMethod) {
			this.activityRef = activityRef;
			this.interf = interf;
			this.url = url;
			this.value = val;
			this.httpMethod = httpMethod;
					
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			// A new client is created for each request, so no connection state is shared between
			// tasks.
			HttpClient httpClient = new DefaultHttpClient();
			HttpUriRequest request = null;
			
			if (httpMethod.equals(HTTP_METHOD_GET)) {				
				// For GET, the parameters go into the query string encoded as UTF-8: language=en
				// and root_only=1 give the URL followed by "?language=en&root_only=1". An empty
				// list leaves the URL ending in "?".
				String paramString = URLEncodedUtils.format(value, "utf-8");
				request = new HttpGet(url + "?" + paramString); 
			} else if (httpMethod.equals(HTTP_METHOD_POST)) {
				// For POST, the parameters go into a form-encoded body; if that encoding fails,
				// the error is printed and the request is sent without a body.
				request = new HttpPost(url);
				try {
					((HttpPost) request).setEntity(new UrlEncodedFormEntity(value));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			// Stays null when the response has no entity or the request fails, so the callback
			// must accept null.
			HashMap<String, Object> retVal = null;
			
			try {
				HttpResponse httpResponse = httpClient.execute(request);
				
				HttpEntity httpEntity = httpResponse.getEntity();	
				
				if (httpEntity != null) {
					InputStream is = httpEntity.getContent();
					// The finally block closes the stream even when reading or parsing throws.
					try {
						String result = convertStreamToString(is);
						retVal = parseXMLResult(activityRef, result);
					} finally {
						is.close();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return retVal;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// Runs on the UI thread with the parsed map, or with null after a failure.
			interf.receiveAsyncResult(result);
        }
		
		/**
		 * Reads the whole body line by line and appends "\n" after each line, so line endings
		 * become "\n" and a final newline is added. It decodes with the platform default charset,
		 * and on a read error returns what was read so far.
		 */
		private String convertStreamToString(InputStream is) {

		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();

		    String line = null;
		    try {
		        while ((line = reader.readLine()) != null) {
		            sb.append(line + "\n");
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    
		    return sb.toString();
		}
	}
}
