/*
 * Runs a text search against a remote API and lists the hits as tappable rows. onCreateView sets
 * up the header and the container, then calls prepareQuery, which packs the JSON request into the
 * name of a new worker thread running this fragment's run(). run() splits that name, posts the
 * request as a form field and hands the raw reply text to queryHandler, or schedules retryQuery
 * after a failure. queryHandler runs on the thread that built the fragment; it parses the reply,
 * rebuilds llContainer and opens a detail fragment when a row is tapped.
 */
package com.jalteza.tamc.sections;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalteza.tamc.FragmentMeta;
import com.jalteza.tamc.MainActivity;
import com.jalteza.tamc.R;
import com.jalteza.tamc.interfaces.ZCFragmentLifecycle;
import com.jalteza.tamc.interfaces.ZCRunnable;
import com.jalteza.tamc.loading.ThreadStreams;
import com.jalteza.tamc.utilities.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

public class FragmentSectionsSearched extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable{
	
	/**
	 * Base for the per-item ids computed in queryHandler; prefixCnt is added to it, so the third
	 * item overall gets 4002.
	 */
	int IV_ID_PREFIX = 4000;
	public int FILTER = 0;  
	/**
	 * Read when the view is created, both for the header text and for the request, so the value
	 * must be in place by then; left as is, an empty search is sent.
	 */
	public String searchString = "";
	public String ID = "";
	
	// Threads
	Thread thPictDownload;
	Thread thQuery;
	/**
	 * run() compares this with the part of the thread name before the first ';' to know that the
	 * rest is a search request.
	 */
	String TH_SEARCHED = "search";
	Boolean RUN_FLAG = false;
	
	// Xml-JSON 
	ArrayList<HashMap<String, String>> recordsBannerItems;
	
	// UI Handles	
	LinearLayout llContainer;
	ScrollView sc;
	
	int offset = 0;
		
	/**
	 * Puts the Bitmap in msg.obj into the ImageView whose id is msg.what; a null bitmap puts the
	 * cover drawable into a view of this fragment instead.
	 */
	protected Handler threadHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg){
			
			MLog.log("Displaying = " + msg.what);
			
			try{
				Bitmap bmp = (Bitmap) msg.obj;
				if(bmp != null){
					
					// IDs above 8000 are looked up in the activity
					if(msg.what > 8000){
						ImageView iv = (ImageView) activity.findViewById(msg.what);
						MLog.log("Displaying into = " + iv);
						iv.setImageBitmap(bmp);		
					}else{	
						ImageView iv = (ImageView) v.findViewById(msg.what);
						MLog.log("Displaying into = " + iv);
						iv.setImageBitmap(bmp);					
					}
				}else{
					ImageView iv = (ImageView) v.findViewById(msg.what);
					// getResources throws IllegalStateException once the fragment is detached, and
					// the empty catch below then drops the message.
					iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
				}
			}catch(IllegalStateException e){
				
			}catch(NullPointerException e){
				// Reached when no view has the id, so findViewById returned null; the image is
				// then dropped.
				MLog.log("Null pointer " + msg.what);
			}				
		}
	};	
	
/**
 * Receives the raw reply text from run() and shows results only when its "result" field is
 * "success"; any other result leaves the container as it was.
 */
Handler queryHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			try{
				// Creating Head
				TextView tvHead = new TextView(activity.context);
				LayoutParams lParamsTvHead = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				tvHead.setLayoutParams(lParamsTvHead);
				tvHead.setPadding(0, MainActivity.SPACING/2, 0, MainActivity.SPACING/2);
				tvHead.setGravity(Gravity.CENTER);
				tvHead.setTypeface(activity.tfNormal);
				tvHead.setText("Search Results - '" + searchString + "'");
				tvHead.setBackgroundColor(getResources().getColor(R.color.black));
				tvHead.setTextColor(getResources().getColor(R.color.black));
				tvHead.setTextSize(MainActivity.TEXT_SIZE_LARGE);
									
				String response = (String) msg.obj;			
				JSONObject jsonObj;
				JSONArray jsonArr;
							
				try {
					jsonObj = new JSONObject(response);	
					if(jsonObj.getString("result").equals("success")){
						String value = jsonObj.getString("value");
						MLog.log("Value = " + value);
						// getString also returns the JSON text of a nested array, so this parses
						// whether the server sends the array itself or a string holding it. Old
						// rows are cleared only after this succeeds.
						jsonArr = new JSONArray(value);
						
						// Removing all views
						llContainer.removeAllViews();
						
						// Parsing JSON Data
						
						int foundFlag = 0;
						// Counts items across all groups, so ids do not repeat between groups: a
						// group with two items gives 4000 and 4001, and the next group's first
						// item gives 4002.
						int prefixCnt = 0;
						
						for(int i=0; i<jsonArr.length(); i++){
							
							JSONObject jsonGroup = jsonArr.getJSONObject(i);
							// Each group needs a "productstream" object and a "productitems"
							// array; a missing key throws JSONException, which stops parsing and
							// keeps the rows already added.
							JSONObject jsonObjStream = jsonGroup.getJSONObject("productstream");
							JSONArray jsonArrItems = jsonGroup.getJSONArray("productitems");
							
							for(int j=0; j<jsonArrItems.length(); j++){
								
								final int viewId = IV_ID_PREFIX+(prefixCnt++);
																
								// Read once per item, although it is the same for the whole group,
								// so every row of a group opens the same stream.
								final String idStream = jsonObjStream.getString("idProductstreamContainer");
								
								JSONObject jsonObjItem = jsonArrItems.getJSONObject(j);
								final String idItem = jsonObjItem.getString("idItem");
								String title = jsonObjItem.getString("title");
								String content = jsonObjItem.getString("foundString");
																
								MLog.log("Title = " + title);
								MLog.log("Foundstring = " + content);
								
								// Set only when a group has at least one item, so groups with
								// empty item arrays still count as no results.
								foundFlag = 1;
								
								// Creating the UI
								LinearLayout llRowC = new LinearLayout(activity.context);
								llRowC.setOrientation(LinearLayout.HORIZONTAL);
								llRowC.setBackgroundColor(getResources().getColor(R.color.white));
								LayoutParams paramsLL = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								paramsLL.setMargins(MainActivity.SPACING/2, MainActivity.SPACING/2, MainActivity.SPACING/2, 0);
								llRowC.setLayoutParams(paramsLL);
								llContainer.addView(llRowC);
								
								llRowC.setOnClickListener(new OnClickListener(){
									
									@Override
									public void onClick(View v) {
										// The detail screen is added into R.id.ll_down only when
										// maximizeContainer returns true; otherwise the tap only
										// logs.
										Boolean ret = activity.maximizeContainer(true);
										MLog.log("Return : " + ret);
										if(ret){
											MLog.log("Commiting Fragment Transaction");
											FragmentSectionsSelectedDetail fragment = new FragmentSectionsSelectedDetail();										
											fragment.idItem = idItem;
											// idItem and idStream are final copies made for each
											// row, so each listener opens its own item.
											fragment.idStream = idStream;
											
											activity.fragMgr.beginTransaction().add(R.id.ll_down, fragment, MainActivity.SCREEN_SECTION_ITEM_DETAILS).commit();
										}																			
									}						
								});
								
								LinearLayout llText = new LinearLayout(activity.context);
								// Zero width with a weight lets the text column take the row's
								// free width; as the row's only child it fills the row.
								LayoutParams lParamsText = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
								lParamsText.weight = 5;
								llText.setLayoutParams(lParamsText);
								llText.setOrientation(LinearLayout.VERTICAL);
								llText.setPadding(MainActivity.SPACING, MainActivity.SPACING/2, MainActivity.SPACING, MainActivity.SPACING/2);
								llRowC.addView(llText);
								
								TextView tvTitle = new TextView(activity.context);
								LayoutParams lParamsTvTitle = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);						
								tvTitle.setLayoutParams(lParamsTvTitle);
								tvTitle.setPadding(0, 0, 0, MainActivity.SPACING/4);
								tvTitle.setGravity(Gravity.LEFT);
								tvTitle.setTypeface(activity.tfNormal);
								tvTitle.setText(title);
								tvTitle.setTextColor(getResources().getColor(R.color.light_black));
								// Titles are two sp larger than the description text below them.
								tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE+2);	
								llText.addView(tvTitle);
								
								TextView tvDesc = new TextView(activity.context);
								LayoutParams lParamsTvDesc = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);						
								tvDesc.setLayoutParams(lParamsTvDesc);
								tvDesc.setGravity(Gravity.LEFT);
								tvDesc.setTypeface(activity.tfNormal);	
								tvDesc.setText(content);			
								tvDesc.setLineSpacing(0.0f, 1.2f);
								// Fixes the snippet at exactly three lines, so each row has the
								// same height whatever the length of the found text.
								tvDesc.setLines(3);
								tvDesc.setTextColor(getResources().getColor(R.color.gray));
								tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);	
								llText.addView(tvDesc);						
								
							}
							
						}			
						
						// The spacer is added after all rows even when there are none, so it sits
						// above the "No Items Found" text.
						View spacing = new View(activity.context);
						LayoutParams spacingParams = new LayoutParams(LayoutParams.MATCH_PARENT, MainActivity.SPACING/2);
						spacing.setLayoutParams(spacingParams);
						llContainer.addView(spacing);
						
						if(foundFlag == 0){
							// searchFlag was set to 1 when the view was created and becomes 2 only
							// for an empty result.
							activity.searchFlag = 2;
							// Creating the UI
							TextView tvTitle = new TextView(activity.context);
							LayoutParams lParamsTvTitle = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);						
							tvTitle.setLayoutParams(lParamsTvTitle);
							tvTitle.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
							tvTitle.setGravity(Gravity.LEFT);
							tvTitle.setTypeface(activity.tfNormal);
							tvTitle.setText("No Items Found");
							tvTitle.setTextColor(getResources().getColor(R.color.light_black));
							tvTitle.setTextSize(MainActivity.TEXT_SIZE_LARGE);	
							llContainer.addView(tvTitle);
						}
						
					}
				} catch (JSONException e) {
					// A malformed reply is only printed, leaving whatever rows were added before
					// the failing entry.
					e.printStackTrace();
				}	
				
			}catch(IllegalStateException e){
				
			}			
		}
	};

	
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
	v = inflater.inflate(R.layout.fragment_section_searched, container, false);		
	
	activity.lastCreatedActivity = MainActivity.SCREEN_SECTION_CATEGORIES;	
	activity.showHeaderFooter();
	
	// Title Bar
	activity.llSearch.setVisibility(View.GONE);
	activity.tvHeadTitle.setText("Search Results - '" + searchString + "'");	
	activity.setHeadBack();
	
	storeClassVariables();
	// Must run before a reply arrives, since queryHandler writes into llContainer.
	initUIHandles();
	initUIListeners();
	formatUI();	
	
	activity.searchFlag = 1;
	offset = 0;
	
	try{	
		prepareQuery();
	}catch(IllegalStateException e){
		
	}
	return v;
}

void prepareQuery(){	
	// The search text is JSON-escaped so quotes in it keep the request valid
	String query = "[{\"idProject\": \"" + MainActivity.PID + "\", \"searchString\": " + JSONObject.quote(searchString.replace("\n", " ")) + "}]";
	thQuery = new Thread(this);
	// The request travels in the thread name after the ';', so each call starts a new thread
	// carrying its own query.
	thQuery.setName(TH_SEARCHED + ";" + query);
	thQuery.start();	

}

@Override
public void storeClassVariables() {}

@Override
public void initUIHandles() {
	
	llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
	sc = (ScrollView) v.findViewById(R.id.scrollView);	
	
}

@Override
public void initUIListeners() {}

@Override
public void formatUI() {	
	activity.app.ENABLE_SYNC = true;
}

@Override
public void onDetach() {
	super.onDetach();
	// Restores the menu header that setHeadBack replaced when the view was created.
	activity.setHeadMenu();
}

@Override
public void run() {
	
	Looper.prepare();	
	
	// Getting the thread name and parameters
	Thread t = Thread.currentThread();
	String tName = t.getName();
	// The limit of two keeps any ';' typed in the search text inside the query part.
	String[] strArr = tName.split(";", 2);	
	
	// Search query
	if(strArr[0].equals(TH_SEARCHED)){
		String query = strArr[1];
		HttpParams httpParameters = new BasicHttpParams();
		
		// Both timeouts are twice those used by ThreadStreams, giving the search longer to answer.
		int timeoutConnection = ThreadStreams.CONN_TIMEOUT*2;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = ThreadStreams.SOCK_TIMEOUT*2;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpPost httppost = new HttpPost(MainActivity.API_STREAMS_SEARCH);
	    
	    String jsonStr = query;
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);	           
	    nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
	    
	    MLog.log("SEARCH URL=" + MainActivity.API_STREAMS_SEARCH);
	    MLog.log("SEARCH API=" + jsonStr);
	    
	    String responseString = null;
	    
	    try {	    	
	    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	    	
	        HttpResponse response = httpclient.execute(httppost);
	        
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        // Copies the whole body into memory; toString then decodes it with the platform
	        // default charset.
	        response.getEntity().writeTo(out);
	        out.close();
	        responseString = out.toString();	        	            
	        MLog.log(responseString);	            
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    	// Every failed request asks again with the same text after a pause, on the main
	    	// thread, while this screen is attached; this thread then ends without posting,
	    	// because responseString stays null.
	    	queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    	queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
	    }	    
	    // Runs after both success and failure, releasing the client's connections before the reply
	    // is handed on.
	    httpclient.getConnectionManager().shutdown();
	    
	    if(responseString != null){
	    	
	    	Message msg = new Message();	    	    	
	    	msg.obj = responseString;
	    	msg.what = 1;
	    			    		    	
	    	// Delivers the reply on queryHandler's thread, so views are only touched there and
	    	// never on this worker.
	    	queryHandler.sendMessage(msg);
	    }   
		
	}
	
}

/**
 * Runs the search again after a failed request, as long as this screen is still attached.
 */
Runnable retryQuery = new Runnable() {
	@Override
	public void run() {
		if (isAdded())
			prepareQuery();
	}
};

@Override
public void setRunFlag(Boolean value) {
	RUN_FLAG = value;
}


}
