/*
 * Builds a scrolling list of audio items from a server response and fills in each row's thumbnail
 * as it downloads. prepareQuery turns FILTER into a query and starts a worker thread whose name
 * carries both the kind of request and its payload; run() reads that name to choose the endpoint.
 * The worker posts the raw JSON to queryHandler, which rebuilds llContainer row by row and starts
 * one more thread per thumbnail; those threads send bitmaps to threadHandler, keyed by the image
 * view's id. Row taps open a detail fragment, the play button records a now-playing entry and
 * starts the player, and the like button toggles a local database record.
 */
package com.jalteza.tamc.sections;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalteza.tamc.FragmentMeta;
import com.jalteza.tamc.MainActivity;
import com.jalteza.tamc.R;
import com.jalteza.tamc.interfaces.ZCFragmentLifecycle;
import com.jalteza.tamc.interfaces.ZCRunnable;
import com.jalteza.tamc.loading.ThreadStreams;
import com.jalteza.tamc.utilities.ImageProcessingFunctions;
import com.jalteza.tamc.utilities.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Runnable serves every background thread this fragment starts: the thread's name, in the form
 * "kind;payload", selects a vector query, a search query or a thumbnail download.
 */
public class FragmentSectionsSelected extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable {
	
	/**
	 * Parent of every result row; each response clears it and rebuilds it from scratch.
	 */
	LinearLayout llContainer;
	ScrollView sc;
	Timer timer;
	
	/**
	 * Base for the ids given to row thumbnails, so that a download thread can find its target view
	 * later; the first row's image gets 4000, the next 4001, and so on.
	 */
	int IV_ID_PREFIX = 4000;
	
	/**
	 * Chooses the request prepareQuery builds: 1 loads the liked items, 3 to 6 run a category
	 * search with a fixed string, and 7 runs an album search with searchString; any other value
	 * starts no request.
	 */
	public int FILTER = 0;
	/**
	 * Read only when FILTER is 7, where it is inserted into the JSON query without escaping.
	 */
	public String searchString = "";
	/**
	 * Item id whose row is highlighted and scrolled into view in the category and album lists.
	 */
	public String ID = "";
	/**
	 * Thread-name prefixes that run() matches against the part before the first ';'.
	 */
	String TH_SELECTED = "selected";
	String TH_CATEGORY = "category";
	String TH_ALBUM = "album";
	/**
	 * Holds the most recent query thread; each call to prepareQuery replaces it.
	 */
	Thread thQuery;
	Boolean RUN_FLAG = false;
	
	TextView tvMore;
	int offset = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The categories layout is reused; only the views with ids ll_container_parent and
		// scrollView are looked up in it.
		v = inflater.inflate(R.layout.fragment_section_categories, container, false);

		// Change header button visibilities
		activity.lastCreatedActivity = MainActivity.SCREEN_SECTION_CATEGORIES;
		activity.showHeaderFooter();	
		
		// The view handles must be set before prepareQuery, because the response handler writes
		// into llContainer.
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		
		// Reset on every view creation; no other shown code in this class reads it.
		offset = 0;
		
		// An IllegalStateException, such as one from touching resources while the fragment is not
		// attached, is swallowed, and the screen then stays empty.
		try {
			prepareQuery();
		} catch(IllegalStateException e) {
			
		}
						
		return v;
	}
	
	@Override
	public void onDetach() {
		// Restores the header icons that prepareQuery hides for the liked-items screen, so the
		// next screen starts with search and menu visible and back hidden.
		super.onDetach();
		
		activity.ivHeadSearch.setVisibility(View.VISIBLE);
		activity.ivHeadMenu.setVisibility(View.VISIBLE);
		activity.ivHeadBack.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the request for the current FILTER and starts it on a new thread named
	 * "kind;payload"; the result comes back through queryHandler on the thread that created this
	 * fragment.
	 */
	void prepareQuery() {
		// Load selected streams
		if(FILTER == 1) {
			// Change header visibilities for this screen
			activity.ivHeadSearch.setVisibility(View.INVISIBLE);
			activity.ivHeadMenu.setVisibility(View.GONE);
			activity.ivHeadBack.setVisibility(View.VISIBLE);
			
			// Close left slider
			activity.rlSidebarC.setVisibility(View.GONE);

			// Load records from database and prepare strings for query 
			HashMap<String, String> map = new HashMap<String, String>();	
			// Selects only the local records of the like type; each one holds a stream id and an
			// item id.
			map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LIKE);	
			ArrayList<HashMap<String, String>> records = null;
			if(dbC.isOpen()) {
				dbC.isAvailale();	
				records = dbC.retrieveRecords(map);	
			}
							
			// Builds a JSON array of [stream, item] pairs; for likes (5, 9) and (5, 12) it gives
			// "[[5, 9],[5, 12]]", and with no likes it gives "[]".
			String query = "[";
			for(int i = 0; i < records.size(); i++) {
				HashMap<String, String> map1 = records.get(i);
				String idStream = map1.get(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID);
				String idItem = map1.get(MainActivity.DB_COL_CART_ITEM_SRV_ID);
				// A comma follows every pair except the last, so the result stays valid JSON.
				if(i < records.size() - 1)
					query += "[" + idStream + ", " + idItem + "],";
				else
					query += "[" + idStream + ", " + idItem + "]";
			}
			query += "]";
			
			// The whole pair list travels in the thread name; run() wraps it into the final
			// request body.
			thQuery = new Thread(this);
			thQuery.setName(TH_SELECTED + ";" + query);
			thQuery.start();
		}
		// Load Abhijat records
		else if(FILTER == 3) {
			// Category filters 3 to 6 differ only in the fixed search string; each sends a
			// one-element array holding the project id and that string.
			String query = "[{\"idProject\": \"" + MainActivity.PID + "\", \"searchString\": \"" + "अभिजात" + "\"}]";
			
			thQuery = new Thread(this);
			thQuery.setName(TH_CATEGORY + ";" + query);
			thQuery.start();
		}
		// Load Anubhav records
		else if(FILTER == 4) {
			String query = "[{\"idProject\": \"" + MainActivity.PID + "\", \"searchString\": \"" + "अनुभव" + "\"}]";
			
			thQuery = new Thread(this);
			thQuery.setName(TH_CATEGORY + ";" + query);
			thQuery.start();
		}	
		// Load Bal records
		else if(FILTER == 5) {
			String query = "[{\"idProject\": \"" + MainActivity.PID + "\", \"searchString\": \"" + "बाल" + "\"}]";
			
			thQuery = new Thread(this);
			thQuery.setName(TH_CATEGORY + ";" + query);
			thQuery.start();
		}	
		// Load Rahasya records
		else if(FILTER == 6) {
			String query = "[{\"idProject\": \"" + MainActivity.PID + "\", \"searchString\": \"" + "रहस्य" + "\"}]";
			
			thQuery = new Thread(this);
			thQuery.setName(TH_CATEGORY + ";" + query);
			thQuery.start();
		}
		// Load selected category albums
		else if(FILTER == 7) {
			// The album search uses the same payload shape, but run() sends it to a different
			// endpoint because of the TH_ALBUM prefix.
			String query = "[{\"idProject\": \"" + MainActivity.PID + "\", \"searchString\": \"" + searchString + "\"}]";
			
			thQuery = new Thread(this);
			thQuery.setName(TH_ALBUM + ";" + query);
			thQuery.start();
		}
			
	}
	
	@Override
	public void initUIHandles() {
		// Both handles come from the view inflated in onCreateView, so this must run after
		// inflation.
		llContainer = (LinearLayout) v.findViewById(R.id.ll_container_parent);
		sc = (ScrollView) v.findViewById(R.id.scrollView);
	}

	/**
	 * Turns on the app-wide sync flag each time the view is created.
	 */
	@Override
	public void formatUI() {		
		// Enable sync
		activity.app.ENABLE_SYNC = true;		
	}

	@Override
	public void storeClassVariables() {
		 
	}

	@Override
	public void initUIListeners() {
		
	}
	
	/**
	 * Receives downloaded thumbnails: msg.what is the target image view's id and msg.obj the
	 * bitmap, or null when decoding gave nothing.
	 */
	protected Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MLog.log("Displaying = " + msg.what);
			
			try {
				try {
					// The cast comes first, so any message object other than a Bitmap or null
					// would throw a ClassCastException, which neither catch below handles.
					Bitmap bmp = (Bitmap) msg.obj;
					
					// Show the downloaded image or fall back to the default cover
					if(bmp != null) {
						
						// Ids up to 8000 are looked up in this fragment's own view; larger ones
						// are searched across the whole activity layout.
						if(msg.what > 8000) {
							ImageView iv = (ImageView) activity.findViewById(msg.what);
							MLog.log("Displaying into = " + iv);
							iv.setImageBitmap(bmp);
						} else {
							ImageView iv = (ImageView) v.findViewById(msg.what);
							MLog.log("Displaying into = " + iv);
							iv.setImageBitmap(bmp);
						}
						
					}
					else {
						// A null bitmap puts the default cover back on the row, which is also its
						// starting image.
						ImageView iv = (ImageView) v.findViewById(msg.what);
						iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
					}
					
				} catch(IllegalStateException e) {
	
				}
			} catch(NullPointerException e){
				// If no view has that id, for example after the list was rebuilt, iv is null; the
				// resulting exception is caught here and only the id is logged.
				MLog.log("Null pointer " + msg.what);
			}

		}
	};

	/**
	 * Turns a response string into rows: what 0 is the liked-items format, and any other value is
	 * the category or album format.
	 */
	Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try {
			
				// Convert this data to view
				if(msg.what == 0) {
					
					// Removes the previous rows, so a retried or repeated query never duplicates
					// entries.
					llContainer.removeAllViews();
					
					// The bottom padding keeps the last row clear of the app's footer.
					llContainer.setPadding(0, 0, 0, MainActivity.BODY_BOTTOM_MARGIN_DP);
					
					// A fixed heading row that only the liked-items list gets.
					TextView tvHead = new TextView(activity.context);
					LinearLayout.LayoutParams lParamsTvHead = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					lParamsTvHead.setMargins(0, MainActivity.SPACING / 4, 0, 0);
					tvHead.setLayoutParams(lParamsTvHead);
					tvHead.setPadding(0, MainActivity.SPACING / 2, 0, MainActivity.SPACING / 2);
					tvHead.setGravity(Gravity.CENTER);
					tvHead.setTypeface(activity.tfNormal);
					tvHead.setText("निवडक");
					tvHead.setBackgroundColor(getResources().getColor(R.color.dark_gray));
					tvHead.setTextColor(getResources().getColor(R.color.white));
					tvHead.setTextSize(MainActivity.TEXT_SIZE_LARGE);				

					llContainer.addView(tvHead);
					
					// Expected shape: an object with "result" and "value", where "value" is itself
					// a JSON array encoded as a string.
					String response = (String) msg.obj;	
					
					try {
						// A JSONException anywhere below stops the loop; rows already added stay
						// on screen, and the rest are dropped.
						JSONObject jsonObj = new JSONObject(response);
						
						String result = jsonObj.getString("result");
						if(result.equals("success")) {
							String value = jsonObj.getString("value");
							MLog.log("Value = " + value);
							
							// "value" is parsed a second time because it arrives as a string and
							// not as a nested array.
							JSONArray jsonArr = new JSONArray(value);
							
							for(int i = 0; i < jsonArr.length(); i++) {
								// Ids follow the result index, so the third entry (i = 2) gets
								// image id 4002.
								int ivId = IV_ID_PREFIX + i;
								JSONObject jsonObj1 = jsonArr.getJSONObject(i);
								
								String idStream = jsonObj1.getString("idStream");
								String idItem = jsonObj1.getString("idItem");
								// From here on jsonObj1 refers to the nested "result" object, not
								// the outer entry.
								jsonObj1 = jsonObj1.getJSONObject("result");
								JSONObject jsonObjItems = jsonObj1.getJSONObject("items");
								JSONArray jsonArrPictures = jsonObj1.getJSONArray("pictures");
								// These values are discarded, but getJSONArray still throws when
								// the key is missing, which ends rendering for this and all later
								// entries.
								jsonObj1.getJSONArray("urls");	
								jsonObj1.getJSONArray("locations");
								jsonObj1.getJSONArray("contacts");	
								final JSONArray jsonArrAttachments = jsonObj1.getJSONArray("attachments");
								
								String title = jsonObjItems.getString("title");
								String extra1 = jsonObjItems.getString("extra1");
								String extra2 = jsonObjItems.getString("extra2");
								String extra3 = jsonObjItems.getString("extra3");
								String extra4 = jsonObjItems.getString("extra4");
								String extra5 = jsonObjItems.getString("extra5");
								jsonObjItems.getString("extra6");
								jsonObjItems.getString("extra7");
								String extra10 = jsonObjItems.getString("extra10");
								
								MLog.log("IdStream = " + idStream + ", IdItem = " + idItem);
								MLog.log("Title = " + title);
								MLog.log("Extra 1 = " + extra1);
								MLog.log("Extra 2 = " + extra2);
								MLog.log("Extra 3 = " + extra3);
								
								// Each row has three columns: thumbnail, text and buttons.
								LinearLayout llRowC = new LinearLayout(activity.context);
								llRowC.setOrientation(LinearLayout.HORIZONTAL);
								llRowC.setBackgroundColor(getResources().getColor(R.color.light_gray));
								LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
								paramsLL.setMargins(0, MainActivity.SPACING / 4, 0, 0);
								llRowC.setLayoutParams(paramsLL);	
								llContainer.addView(llRowC);
								
								
								// The detail screen opens only for items that have at least one
								// attachment.
								llRowC.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if(jsonArrAttachments.length() > 0) {
											// The detail fragment is added into ll_down only when
											// maximizeContainer reports true, and it is not put on
											// the back stack.
											Boolean ret = activity.maximizeContainer(true);
											MLog.log("Return : " + ret);
											if(ret) {
												MLog.log("Commiting Fragment Transaction");
												// Create fragment and save details 
												FragmentSectionsSelectedDetail fragment = new FragmentSectionsSelectedDetail();
												fragment.idItem = idItem;
												fragment.idStream = idStream;
												
												activity.fragMgr.beginTransaction().add(
														R.id.ll_down, fragment, MainActivity.SCREEN_SECTION_ITEM_DETAILS).commit();
											}
										}
										
		            				}
								});
								
								
								// ---------- IMAGE ------------- //
								
								ImageView iv = new ImageView(activity.context);
								// With weights 2, 5 and 1 across the row, the image takes 2/8 of
								// the width, the text 5/8 and the buttons 1/8.
								LinearLayout.LayoutParams lParamsIv = new LinearLayout.LayoutParams(
									0,
									LayoutParams.WRAP_CONTENT);
								lParamsIv.setMargins(MainActivity.SPACING / 2, MainActivity.SPACING / 2, 0, MainActivity.SPACING / 2);
								lParamsIv.weight = 2;
								iv.setLayoutParams(lParamsIv);
								// The cover stays until the thumbnail thread delivers a bitmap.
								iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
								// This id links the row to its download thread: the same number
								// goes into that thread's name and comes back as msg.what.
								iv.setId(ivId);
								iv.setBackgroundColor(getResources().getColor(R.color.white));
								iv.setPadding(MainActivity.SPACING / 6, MainActivity.SPACING / 6, MainActivity.SPACING / 6, MainActivity.SPACING / 6);
								iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
								iv.setCropToPadding(true);
								iv.setAdjustViewBounds(true);
								llRowC.addView(iv);
								
								LinearLayout llText = new LinearLayout(activity.context);
								LinearLayout.LayoutParams lParamsText = new LinearLayout.LayoutParams(
									0,
									LayoutParams.WRAP_CONTENT);
								lParamsText.weight = 5;
								llText.setLayoutParams(lParamsText);	
								llText.setOrientation(LinearLayout.VERTICAL);
								
								llText.setPadding(MainActivity.SPACING, MainActivity.SPACING / 2, MainActivity.SPACING, MainActivity.SPACING / 2);
								llRowC.addView(llText);
								
								TextView tvTitle = new TextView(activity.context);
								LinearLayout.LayoutParams lParamsTvTitle = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
								tvTitle.setLayoutParams(lParamsTvTitle);
								tvTitle.setPadding(0, 0, 0, MainActivity.SPACING / 4);
								tvTitle.setGravity(Gravity.LEFT);
								tvTitle.setTypeface(activity.tfNormal);
								tvTitle.setText(title);
								tvTitle.setTextColor(getResources().getColor(R.color.light_black));
								tvTitle.setTextSize(MainActivity.TEXT_SIZE_LARGE);
								llText.addView(tvTitle);
								
								// The second line of the description is extra2 and the third is
								// extra5, after fixed labels.
								String desc = "";
								desc += "लेखक - " + extra2 + "\n";
								desc += "एकूण वेळ - " + extra5;
								
								TextView tvDesc = new TextView(activity.context);
								LinearLayout.LayoutParams lParamsTvDesc = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
								tvDesc.setLayoutParams(lParamsTvDesc);
								tvDesc.setGravity(Gravity.LEFT);
								tvDesc.setTypeface(activity.tfNormal);
								tvDesc.setText(desc);
								tvDesc.setLineSpacing(0, (float) 1.2);
								tvDesc.setTextColor(getResources().getColor(R.color.light_black));
								tvDesc.setTextSize(MainActivity.TEXT_SIZE_TILE + 2);
								llText.addView(tvDesc);
								
								// Button column
								LinearLayout llButtons = new LinearLayout(activity.context);
								LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
										0,
										LayoutParams.WRAP_CONTENT);
								llButtonParams.weight = 1;
								llButtons.setLayoutParams(llButtonParams);
								llButtons.setOrientation(LinearLayout.VERTICAL);
								llRowC.addView(llButtons);
								
								// Play button
								ImageView ivPlay = new ImageView(activity.context);
								LinearLayout.LayoutParams lParamsIvPlay = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
								ivPlay.setLayoutParams(lParamsIvPlay);
								ivPlay.setImageDrawable(getResources().getDrawable(R.drawable.play_small));
								ivPlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
								ivPlay.setCropToPadding(true);
								ivPlay.setAdjustViewBounds(true);
								llButtons.addView(ivPlay);
								
								// Check number of attachments - if more than one then hide the button
								if(jsonArrAttachments.length() > 1)
									ivPlay.setVisibility(View.INVISIBLE);
								
								// Only the file name of the first picture's thumbnail path is
								// kept; "a/b/thumb_12.jpg" becomes "thumb_12.jpg".
								String picture = "";
								if (jsonArrPictures.length() > 0) {
									
									JSONObject jsonObjPicture = jsonArrPictures
											.getJSONObject(0);

									picture = jsonObjPicture.getString("pathThumbnail");

									String[] strArrOrig = picture.split("/");
									picture = strArrOrig[strArrOrig.length - 1];

								}
								MLog.log("Picture found = " + picture);
								
								
								// The full thumbnail address is stored with the now-playing record
								// and passed to the player.
								final String pictureFinal1 = MainActivity.UPLOADS + "/" + picture;

								// Start thread to fetch image
								if (picture.length() > 0) {
									// The thread is named "thumb_12.jpg;4002", for example; run()
									// builds the URL from the first part and targets the view
									// whose id is the second.
									thPictDownload = new Thread(FragmentSectionsSelected.this);
									thPictDownload.setName(picture + ";" + ivId);
									thPictDownload.start();
								}
							
								// Set onclick listener for play button
								for(int k = 0; k < jsonArrAttachments.length(); k++) {
									// Each pass replaces the play button's listener, so the last
									// attachment's path is the one bound; with more than one
									// attachment the button is hidden anyway.
									JSONObject obj = jsonArrAttachments.getJSONObject(k);
									
									// Get mp3 urls
									final String path = obj.getString("path").replace("media-host.example", "203.0.113.10/v6");									
									
									// Playback replaces the single now-playing record and then
									// starts the player with the same title, extra4, thumbnail and
									// audio path.
									ivPlay.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Add currently playing audio to database and activate player
											HashMap<String, String> map = new HashMap<String, String>();
											// Deleting by type alone clears every earlier
											// now-playing record before the new one goes in.
											map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_NOW_PLAYING);

											if(dbC.isOpen()) {
												dbC.isAvailale();
												
												// Delete existing record
												dbC.deleteRecord(map);
												
												// Insert new record
												map.put(MainActivity.DB_COL_TITLE, title);
												map.put(MainActivity.DB_COL_EXTRA_4, extra4);
												map.put(MainActivity.DB_COL_EXTRA_10, extra10);
												map.put(MainActivity.DB_COL_URL, path);
												map.put(MainActivity.DB_COL_PATH_PROC, pictureFinal1);
												map.put(MainActivity.DB_COL_SUB, MainActivity.PLAYER_STATE_PLAYING);
												dbC.insertRecord(map);
											}	
											
											// Activate media player
											activity.activatePlayer(title, extra4, pictureFinal1, path);					
										}
									});
								}
								
							}							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Convert this data to view
				else {
					
					// The category and album format has no heading row.
					llContainer.removeAllViews();
					
					llContainer.setPadding(0, 0, 0, MainActivity.BODY_BOTTOM_MARGIN_DP);
					
					String response = (String) msg.obj;	
					
					try {
						JSONObject jsonObj = new JSONObject(response);
						
						String result = jsonObj.getString("result");
						if(result.equals("success")) {
							String value = jsonObj.getString("value");
							MLog.log("Value = " + value);
							
							JSONArray jsonArr = new JSONArray(value);
							
							// Counts rows across all streams, so image ids stay unique in the
							// whole list: two items in the first stream take 4000 and 4001, and
							// the next stream starts at 4002.
							int prefixCnt = 0;
							MLog.log("count stream = " + jsonArr.length());
							
							for(int i = 0; i < jsonArr.length(); i++) {
								JSONObject jsonObj1 = jsonArr.getJSONObject(i);

								// Each entry pairs one stream object with its array of items.
								JSONObject jsonObjStream = jsonObj1.getJSONObject("productstream");							
								JSONArray jsonArrItems = jsonObj1.getJSONArray("productitems");
								MLog.log("count items = " + jsonArrItems.length());
								
								// Albums are walked in reverse order
								int j;
								// FILTER 7 walks the items from last to first; with three items, j
								// runs 2, 1, 0, so the row styled as the first item ends up at the
								// bottom.
								if(FILTER == 7)
									j = jsonArrItems.length() - 1;
								else
									j = 0;
								// Remembers the row matching ID, for scrolling after the stream's
								// rows are built.
								LinearLayout llFocus = null;
								// Checking both bounds lets the same loop count up or down; an
								// empty item array gives no passes in either direction.
								while (j < jsonArrItems.length() && j >= 0) {
									
									// Short pause before each row
									try { Thread.sleep(100); } catch (InterruptedException e) { 
										
									}
									
									// The pause below runs on the handler's thread before every
									// row, so 20 rows add about two seconds before this handler
									// returns.
									int ivId = IV_ID_PREFIX + prefixCnt;
									prefixCnt++;									
															
									// Every item in this stream shares the container's id, which
									// is used for both the like lookup and the detail screen.
									String idStream = jsonObjStream.getString("idProductstreamContainer");
									
									JSONObject jsonObjItem = jsonArrItems
											.getJSONObject(j);
									JSONObject jsonObjItems = jsonObjItem
											.getJSONObject("items");
									JSONArray jsonArrPictures = jsonObjItem
											.getJSONArray("pictures");
									jsonObjItem.getJSONArray("urls");
									jsonObjItem.getJSONArray("locations");
									jsonObjItem.getJSONArray("contacts");
									final JSONArray jsonArrAttachments = jsonObjItem
											.getJSONArray("attachments");
									
									String isLike = "";
									
									final String idItem = jsonObjItems.getString("idProductitems");
									
									MLog.log(ID + "," + idItem);
									
									// Check whether record is present in likes
									if(dbC.isOpen()) {
										// An item counts as liked when a like record matches both
										// its item id and its stream id.
										dbC.isAvailale();
										HashMap<String, String> mapLikes = new HashMap<String, String>();
										mapLikes.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LIKE);
										mapLikes.put(MainActivity.DB_COL_CART_ITEM_SRV_ID, idItem);
										mapLikes.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, "" + idStream);
										
										
										ArrayList<HashMap<String, String>> records = dbC.retrieveRecords(mapLikes);
										// isLike stays "" when the database is closed or no record
										// matches, which shows the unliked icon.
										if(records.size() > 0)
											isLike = "1";					
									}								
									
									final String title = jsonObjItems.getString("title");
									final String content = jsonObjItems.getString("content");
									jsonObjItems.getString("extra1");									
									final String extra2 = jsonObjItems.getString("extra2");
									jsonObjItems.getString("extra3");	
									final String extra4 = jsonObjItems.getString("extra4");
									final String extra5 = jsonObjItems.getString("extra5");
									jsonObjItems.getString("extra6");
									jsonObjItems.getString("extra7");
									final String extra10 = jsonObjItems.getString("extra10");
									
									MLog.log("count items = " + title);
									
									LinearLayout llRowC = new LinearLayout(activity.context);
									llRowC.setOrientation(LinearLayout.HORIZONTAL);
									// The row of a stream's first item (index 0) gets the dark
									// background and white text. Rows matching ID get the gray
									// highlight.
									if(j == 0) {
										// For the stream's first item both branches give the same
										// dark background; a match with ID only records llFocus.
										if(ID.equals(idItem)) {
											llFocus = llRowC;
											llRowC.setBackgroundColor(getResources().getColor(R.color.dark_gray));
										}
										else
											llRowC.setBackgroundColor(getResources().getColor(R.color.dark_gray));
									}
									else {
										if(ID.equals(idItem)) {
											llFocus = llRowC;
											llRowC.setBackgroundColor(getResources().getColor(R.color.gray));
										}
										else
											llRowC.setBackgroundColor(getResources().getColor(R.color.light_gray));
									}
									LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
									paramsLL.setMargins(0, MainActivity.SPACING / 4, 0, 0);
									llRowC.setLayoutParams(paramsLL);	
									llContainer.addView(llRowC);
									
									
									llRowC.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if(jsonArrAttachments.length() > 0) {
												// Create fragment and save details 
												FragmentSectionsSelectedDetail fragment = new FragmentSectionsSelectedDetail();
												fragment.idItem = idItem;
												fragment.idStream = idStream;
												
												// The detail fragment goes into the same container
												// that holds this fragment's view and is placed on
												// the back stack, so back returns to this list.
												activity.fragMgr.beginTransaction().add(
														((ViewGroup)(getView().getParent())).getId(), fragment, MainActivity.SCREEN_SECTION_ITEM_DETAILS)
														.addToBackStack(MainActivity.SCREEN_SECTION_ITEM_DETAILS).commit();
											}
											
		            					}
									});
									
									
									// ---------- IMAGE ------------- //
									
									ImageView iv = new ImageView(activity.context);
									LinearLayout.LayoutParams lParamsIv = new LinearLayout.LayoutParams(
										0,
										LayoutParams.WRAP_CONTENT);
									lParamsIv.weight = 2;
									lParamsIv.setMargins(MainActivity.SPACING / 2, MainActivity.SPACING / 2, 0, MainActivity.SPACING / 2);
									iv.setLayoutParams(lParamsIv);
									iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
									iv.setId(ivId);
									iv.setBackgroundColor(getResources().getColor(R.color.white));
									iv.setPadding(MainActivity.SPACING / 6, MainActivity.SPACING / 6, MainActivity.SPACING / 6, MainActivity.SPACING / 6);
									iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									iv.setCropToPadding(true);
									iv.setAdjustViewBounds(true);
									llRowC.addView(iv);
									
									LinearLayout llText = new LinearLayout(activity.context);
									LinearLayout.LayoutParams lParamsText = new LinearLayout.LayoutParams(
										0,
										LayoutParams.WRAP_CONTENT);
									lParamsText.weight = 5;
									llText.setLayoutParams(lParamsText);	
									llText.setOrientation(LinearLayout.VERTICAL);
									
									llText.setPadding(MainActivity.SPACING, MainActivity.SPACING / 2, MainActivity.SPACING, MainActivity.SPACING / 2);
									llRowC.addView(llText);
									
									TextView tvTitle = new TextView(activity.context);
									LinearLayout.LayoutParams lParamsTvTitle = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
									tvTitle.setLayoutParams(lParamsTvTitle);
									tvTitle.setPadding(0, 0, 0, MainActivity.SPACING / 4);
									tvTitle.setGravity(Gravity.LEFT);
									tvTitle.setTypeface(activity.tfNormal);
									tvTitle.setText(title);
									// White text goes with the dark backgrounds: the first-item
									// row and the row matching ID.
									if(ID.equals(idItem) || j == 0)
										tvTitle.setTextColor(getResources().getColor(R.color.white));
									else
										tvTitle.setTextColor(getResources().getColor(R.color.light_black));
									tvTitle.setTextSize(MainActivity.TEXT_SIZE_LARGE);
									llText.addView(tvTitle);
									
									String desc = "";
									desc += "लेखक - " + extra2 + "\n";
									desc += "एकूण वेळ - " + extra5;
									
									TextView tvDesc = new TextView(activity.context);
									LinearLayout.LayoutParams lParamsTvDesc = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
									tvDesc.setLayoutParams(lParamsTvDesc);
									tvDesc.setGravity(Gravity.LEFT);
									tvDesc.setTypeface(activity.tfNormal);
									tvDesc.setText(desc);
									tvDesc.setLineSpacing(0, (float) 1.2);
									if(ID.equals(idItem) || j == 0)
										tvDesc.setTextColor(getResources().getColor(R.color.white));
									else
										tvDesc.setTextColor(getResources().getColor(R.color.light_black));
									tvDesc.setTextSize(MainActivity.TEXT_SIZE_TILE + 2);
									llText.addView(tvDesc);
									
									// Show content only for Rahasya filter
									if(FILTER == 6 && j == 0) {
										// Only for FILTER 6 does the first-item row also show the
										// item's content text.
										TextView tvContent = new TextView(activity.context);
										LinearLayout.LayoutParams lParamsTvContent = new LinearLayout.LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT);
										tvContent.setLayoutParams(lParamsTvContent);
										tvContent.setGravity(Gravity.LEFT);
										tvContent.setTypeface(activity.tfNormal);
										tvContent.setText(content);
										tvContent.setLineSpacing(0, (float) 1.2);
										if(ID.equals(idItem) || j == 0)
											tvContent.setTextColor(getResources().getColor(R.color.white));
										else
											tvContent.setTextColor(getResources().getColor(R.color.light_black));
										tvContent.setTextSize(MainActivity.TEXT_SIZE_TILE + 2);
										llText.addView(tvContent);	
									}	
									
									String picture = "";
									if (jsonArrPictures.length() > 0) {
										
										JSONObject jsonObjPicture = jsonArrPictures
												.getJSONObject(0);

										picture = jsonObjPicture.getString("pathThumbnail");

										String[] strArrOrig = picture.split("/");
										picture = strArrOrig[strArrOrig.length - 1];

									}
									MLog.log("Picture found = " + picture);
									final String pictureFinal1 = MainActivity.UPLOADS + "/" + picture;

									// Start thread to fetch image
									if (picture.length() > 0) {
										// Same naming scheme as the liked list: "file name;view
										// id", handled by the download branch of run().
										thPictDownload = new Thread(FragmentSectionsSelected.this);
										thPictDownload.setName(picture + ";" + ivId);
										thPictDownload.start();
									}
									
									// Button column
									LinearLayout llButtons = new LinearLayout(activity.context);
									LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
											0,
											LayoutParams.WRAP_CONTENT);
									llButtonParams.weight = 1;
									llButtons.setLayoutParams(llButtonParams);
									llButtons.setOrientation(LinearLayout.VERTICAL);
									llRowC.addView(llButtons);
									
									// Play button
									ImageView ivPlay = new ImageView(activity.context);
									LinearLayout.LayoutParams lParamsIvPlay = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
									ivPlay.setLayoutParams(lParamsIvPlay);
									ivPlay.setImageDrawable(getResources().getDrawable(R.drawable.play_small));
									ivPlay.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									ivPlay.setCropToPadding(true);
									ivPlay.setAdjustViewBounds(true);
									llButtons.addView(ivPlay);
									
									// Check number of attachments - if more than one then hide the button
									if(jsonArrAttachments.length() > 1)
										ivPlay.setVisibility(View.INVISIBLE);
									
									// Like button
									ImageView ivLike = new ImageView(activity.context);
									LinearLayout.LayoutParams lParamsIvLike = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
									lParamsIvLike.weight = 1;
									ivLike.setLayoutParams(lParamsIvLike);
									
									// The unliked icon is used for null, "null", "0" or an empty
									// value; anything else shows as liked.
									if(isLike == null || isLike.equals("null") || isLike.equals("0") || isLike.equals(""))
										ivLike.setImageDrawable(getResources().getDrawable(R.drawable.like));
									else
										ivLike.setImageDrawable(getResources().getDrawable(R.drawable.liked));
									
									// Each tap queries the database again, so the icon follows the
									// stored state and not the state at render time.
									ivLike.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Insert in table if not present else remove
											ArrayList<HashMap<String, String>> arrLikes = null;
											HashMap<String, String> mapLikes = new HashMap<String, String>();
											mapLikes.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LIKE);
											mapLikes.put(MainActivity.DB_COL_CART_ITEM_SRV_ID, idItem);
											mapLikes.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, "" + idStream);
											if(dbC.isOpen()) {
												dbC.isAvailale();
												arrLikes = dbC.retrieveRecords(mapLikes);	
											}
											
											// Insert or delete record
											if(arrLikes.size() > 0) {
												// An existing record means the item is liked, so the
												// tap removes it; otherwise the tap inserts a new
												// like with the same type, item and stream.
												ivLike.setImageDrawable(getResources().getDrawable(R.drawable.like));
												dbC.deleteRecord(mapLikes);
											}												
											else {
												ivLike.setImageDrawable(getResources().getDrawable(R.drawable.liked));
												dbC.insertRecord(mapLikes);
											}									
										}
									});
									ivLike.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									ivLike.setCropToPadding(true);
									ivLike.setAdjustViewBounds(true);
									llButtons.addView(ivLike);
									
									if(jsonArrAttachments.length() == 0) {
										// With no attachments the play button is removed from the
										// layout, while the like button keeps its place.
										ivPlay.setVisibility(View.GONE);
									}
									// Set onclick listener for play button
									for(int k = 0; k < jsonArrAttachments.length(); k++) {
										// As in the liked list, a later attachment replaces the
										// listener set for an earlier one.
										JSONObject obj = jsonArrAttachments.getJSONObject(k);
										
										// Get mp3 urls
										final String path = obj.getString("path").replace("media-host.example", "203.0.113.10/v6");									
										
										ivPlay.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												// Add currently playing audio to database and activate player
												HashMap<String, String> map = new HashMap<String, String>();
												map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_NOW_PLAYING);

												if(dbC.isOpen()) {
													dbC.isAvailale();
													
													// Delete existing record
													dbC.deleteRecord(map);
													
													// Insert new record
													map.put(MainActivity.DB_COL_TITLE, title);
													map.put(MainActivity.DB_COL_EXTRA_4, extra4);
													map.put(MainActivity.DB_COL_EXTRA_10, extra10);
													map.put(MainActivity.DB_COL_URL, path);
													map.put(MainActivity.DB_COL_PATH_PROC, pictureFinal1);
													map.put(MainActivity.DB_COL_SUB, MainActivity.PLAYER_STATE_PLAYING);
													dbC.insertRecord(map);
												}												
												
												// Activate media player
												activity.activatePlayer(title, extra4, pictureFinal1, path);					
											}
										});
									}
									
									// Move to the next item
									if(FILTER == 7)
										j--;
									else
										j++;
								}
								
								// Scroll to the selected row
								if(llFocus != null)
									llFocus.getParent().requestChildFocus(llFocus, llFocus);
								  
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch(IllegalStateException e) {
				
			}
		}
	};
		
	@Override
	public void run() {
		// Gives this worker thread its own Looper; the handlers it sends to were created with the
		// fragment and deliver on that thread instead.
		Looper.prepare();
			
		// Get thread name
		Thread t = Thread.currentThread();
		String tName = t.getName();
		// Only the first ';' split matters: part 0 is the kind or picture file name, and part 1 is
		// the payload or view id.
		String[] strArr = tName.split(";");
		if(strArr[0].equals(TH_SELECTED)) {
			String query = strArr[1];

			// Create http object
			HttpParams httpParameters = new BasicHttpParams();
			// Both timeouts are twice the values ThreadStreams uses for its own requests.
			int timeoutConnection = ThreadStreams.CONN_TIMEOUT * 2;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = ThreadStreams.SOCK_TIMEOUT * 2;
			HttpConnectionParams.setSoTimeout(httpParameters,
					timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost;
			
			// Change URL
			httppost = new HttpPost(MainActivity.API_STREAMS_VECTOR);
			
			// The pair list is wrapped as the "vector" of a one-element array, for example
			// [{"idProject": "<PID>", "vector": [[5, 9]]}].
			String jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"vector\": " + query + "}]";

			// Add parameters to post
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The server receives the JSON as a single form field named "params".
			nameValuePairs.add(new BasicNameValuePair("params", jsonStr));

			MLog.log("VECTOR API=" + jsonStr);
			String responseString = null;
			try {
				// This entity uses the default form encoding, which is enough here because the
				// payload holds only ids and punctuation.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
				MLog.log(responseString);
			} catch (UnsupportedEncodingException e) {
				// On any request failure the whole query is rebuilt and started again after a
				// pause, on the main thread, while this screen is attached; this thread then sends
				// nothing, because responseString is still null.
				e.printStackTrace();
				// On any request failure the whole query is rebuilt and started again after a
				// pause, on the main thread, while this screen is attached. This thread then sends
				// nothing, because responseString is still null.
				queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
			} catch (IOException e) {
				e.printStackTrace();
				queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
			}
			// The connection manager is shut down on both success and failure, after the response
			// body has been copied into memory.
			httpclient.getConnectionManager().shutdown();
			
			if (responseString != null) {
				Message msg = new Message();
				// what 0 sends the response to the liked-items renderer.
				msg.what = 0;
				msg.obj = responseString;
				queryHandler.sendMessage(msg);
			}
			
		} else if(strArr[0].equals(TH_CATEGORY) || strArr[0].equals(TH_ALBUM)) {
			String query = strArr[1];

			// Create http object
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = ThreadStreams.CONN_TIMEOUT * 2;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = ThreadStreams.SOCK_TIMEOUT * 2;
			HttpConnectionParams.setSoTimeout(httpParameters,
					timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost;			
			
			// Change URL
			if(strArr[0].equals(TH_CATEGORY))
				httppost = new HttpPost(MainActivity.API_STREAMS_SEARCH_EXTRA1);
			else 
				httppost = new HttpPost(MainActivity.API_STREAMS_SEARCH_EXTRA6);
			
			// The payload from prepareQuery is already the complete request body, so nothing is
			// wrapped around it.
			String jsonStr = query;

			// Add parameters to post
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("params", jsonStr));

			MLog.log("SEARCH URL=" + MainActivity.API_STREAMS_SEARCH_EXTRA1);
			MLog.log("SEARCH API=" + jsonStr);
			String responseString = null;
			try {
				// UTF-8 is set explicitly because the search strings can hold Devanagari text,
				// which the default form encoding cannot carry.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
				MLog.log(responseString);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
			} catch (IOException e) {
				e.printStackTrace();
				queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
			}
			httpclient.getConnectionManager().shutdown();
			
			if (responseString != null) {
				Message msg = new Message();
				msg.obj = responseString;
				// Any non-zero value selects the category and album renderer.
				msg.what = 1;
				queryHandler.sendMessage(msg);
			}
			
		}

		else {

			// If decoding runs out of memory the error is swallowed and no message is sent, so the
			// row keeps its cover image.
			try {
				String url = MainActivity.UPLOADS + "/" + strArr[0];
				// The id must be the number that was written into the thread name; any other text
				// throws NumberFormatException.
				int id = Integer.parseInt(strArr[1]);
				ImageProcessingFunctions imgFunctions = new ImageProcessingFunctions();
				
				// The bitmap is downsampled so that it fits within IMG_TH_MAX_SIZE in both
				// dimensions.
				Bitmap bmp = imgFunctions.decodeSampledBitmapFromStream(
						url, 
						MainActivity.IMG_TH_MAX_SIZE, 
						MainActivity.IMG_TH_MAX_SIZE);
				
				Message msg = new Message();
				msg.obj = bmp;
				msg.what = id;
				// A failed download gives a null bitmap, which threadHandler shows as the cover.
				MLog.log("Sending message to " + id + " width = " + (bmp != null ? bmp.getWidth() : 0));
				// Delivery goes through threadHandler, because views may only be changed on the
				// thread that owns them.
				threadHandler.sendMessage(msg);
			} catch(OutOfMemoryError e) {
	
			}
		}
	}

	/**
	 * Runs the query again after a failed request, as long as this screen is still attached.
	 */
	Runnable retryQuery = new Runnable() {
		@Override
		public void run() {
			// A retry that comes due after the fragment has left its activity is dropped, so no
			// request starts for a screen that is gone.
			if (isAdded())
				prepareQuery();
		}
	};

	@Override
	public void setRunFlag(Boolean value) {
		// Stores the flag passed in through the ZCRunnable interface.
		RUN_FLAG = value;
	}
	
	ArrayList<HashMap<String, String>> recordsBannerItems;
	
	protected Thread threadLoadMoreChecker;
	/**
	 * Reassigned for every row with a thumbnail, so it holds only the most recently started
	 * download thread.
	 */
	Thread thPictDownload;
	
	int bannerCounter = 0;
	int bannerMax = 0;
}
