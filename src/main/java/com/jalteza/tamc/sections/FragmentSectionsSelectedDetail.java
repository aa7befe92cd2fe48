/*
 * Shows the full detail of one stream item and plays its media. onCreateView wires the views and
 * calls prepareQuery, which starts a thread named "selected;<vector>". run() sees that prefix,
 * posts the request and hands the response text to queryHandler. queryHandler parses the JSON on
 * the main thread and rebuilds llContainer with a picture area, title, subtitle, media rows, the
 * content text and buttons for URLs, other attachments, locations and contacts. Pictures are
 * decoded from local storage or fetched by threads named "<picture>;<viewId>", and both paths post
 * the Bitmap to threadHandler with the view id in msg.what. A media tap either streams the link
 * through playOnline or, for a finished download, decrypts the local file in AsyncDecode and plays
 * the result; the player is re-inflated for each new source, so initUIListeners runs again each
 * time.
 */
package com.jalteza.tamc.sections;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.jalteza.tamc.FragmentMeta;
import com.jalteza.tamc.MainActivity;
import com.jalteza.tamc.R;
import com.jalteza.tamc.ZoomImageActivity;
import com.jalteza.tamc.interfaces.ZCFragmentLifecycle;
import com.jalteza.tamc.interfaces.ZCRunnable;
import com.jalteza.tamc.loading.ThreadStreams;
import com.jalteza.tamc.utilities.CryptoException;
import com.jalteza.tamc.utilities.CryptoUtils;
import com.jalteza.tamc.utilities.ImageProcessingFunctions;
import com.jalteza.tamc.utilities.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class FragmentSectionsSelectedDetail extends FragmentMeta implements
		ZCFragmentLifecycle, ZCRunnable, EasyVideoCallback {

	/**
	 * View id base for the picture ImageView of response entry i, set as IV_ID_PREFIX + i. Picture
	 * messages carry the same number in msg.what so threadHandler can find the view; entry 0 uses
	 * 4000.
	 */
	int IV_ID_PREFIX = 4000;
	/**
	 * Index of the picture shown in the picture area, shared by the initial build and the
	 * prev/next listeners. It is a field, so a rebuild starts from whatever index the last taps
	 * left.
	 */
	int picIndex = 0;
	LinearLayout llContainer;
	/**
	 * Id that expandPlayer looks up under the fragment's root view.
	 */
	int RL_ID_CONT = 6000;
	/**
	 * Static, so shared by every instance of this fragment; playLocal copies the tapped row's
	 * encrypted path here before AsyncDecode reads it.
	 */
	static String savedEnryptedfilePath = "";
	/**
	 * Static as well; AsyncDecode.onPreExecute fills it with the path the decrypted copy is
	 * written to.
	 */
	static String savedDeryptedfilePath = "";
	public EasyVideoPlayer player;
	/**
	 * Stream and item ids that prepareQuery puts into the query vector and deleteVideoLocalRecord
	 * puts into the record key; queryHandler shadows both with each response entry's own values.
	 */
	public String idStream = "";
	/**
	 * Attachment index of the last tapped downloaded media row, as text; deleteVideoLocalRecord
	 * uses it as the DB_COL_EXTRA_4 key.
	 */
	public String Productitems_idProductitems;
	public String idItem = "";
	/**
	 * Thread-name prefix that makes run() take the HTTP branch instead of the picture-download
	 * branch.
	 */
	String TH_SELECTED = "selected";
	/**
	 * Set in AsyncDecode.onPreExecute and read by doInBackground and onPostExecute, so both files
	 * stay fixed for one decode.
	 */
	File encryptedFile;
	File decryptedFile;
	/**
	 * Key string passed to CryptoUtils.decrypt by AsyncDecode.
	 */
	String keysss = "YOUR_16_BYTE_KEY";
	/**
	 * Holds only the most recently started picture thread; each entry or prev/next tap that needs
	 * a download overwrites it.
	 */
	Thread thPictDownload;
	ScrollView sv;
	ProgressBar progress;
	/**
	 * Playback position captured when AsyncDecode replaces a playing player; onPrepared seeks
	 * there when it is not 0.
	 */
	int progressofvideo = 0;
	/**
	 * Black overlay with a spinner over the picture area. The prev/next listeners show it and
	 * threadHandler hides it after each picture message; it is reassigned for each response entry,
	 * so the listeners act on the newest one.
	 */
	RelativeLayout rlLoading;
	Thread thQuery;
	ImageView butDown, butClose;
	RelativeLayout rlPlayerContainer;
	/**
	 * Set through setRunFlag.
	 */
	Boolean RUN_FLAG = false;
	/**
	 * Passed to ZoomImageActivity as the zoomable extra on every picture tap.
	 */
	String zoomableStr = "";
	/**
	 * Link of the media the player works with. AsyncDecode derives the decrypted file name from it
	 * and streams it when decryption fails, and onPrepared checks its extension to pick the audio
	 * layout.
	 */
	public String videoUrl;
	/**
	 * Encrypted file of the tapped downloaded row; playLocal copies it into savedEnryptedfilePath.
	 */
	public String encryptedPath;
	protected Thread threadLoadMoreChecker;
	Timer timer;
	TextView tvMore;
	public String caption = "";
	int offset = 0;
	ArrayList<HashMap<String, String>> recordsBannerItems;
	int bannerCounter = 0, bannerMax = 0;
	
	/**
	 * Main-thread sink for pictures: msg.obj is a Bitmap or null and msg.what is the id of the
	 * ImageView to fill. The no-argument Handler binds to the Looper of the thread that constructs
	 * the fragment, so worker threads can post here while the view work stays on that thread.
	 * IllegalStateException and NullPointerException, as when the target view is gone, end the
	 * message quietly.
	 */
	protected Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			MLog.log("Displaying = " + msg.what);
			try {

				Bitmap bmp = (Bitmap) msg.obj;
				// Every picture goes to this one path, replacing the previous file, and the zoom
				// listeners set below pass this path to ZoomImageActivity.
				final String filePath = MainActivity.STORAGE_PATH + "/tempimg";
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
				// PNG is lossless, so the quality value 100 has no effect on the output.
				try (FileOutputStream out = new FileOutputStream(
						file.getAbsolutePath())) {
					// A null bitmap throws here; the stream is still closed and the catch below
					// absorbs it, so the null branch further down still runs.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (bmp != null) {
					// Ids above 8000 are searched in the whole activity layout; lower ones, such
					// as the 4000-based picture ids, are searched only in this fragment's view v.
					if(msg.what > 8000) {
						ImageView iv = (ImageView) activity.findViewById(msg.what);
						MLog.log("Displaying into = " + iv);

						iv.setImageBitmap(bmp);
						iv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Show Zoomed bitmap
								activity.app.ISGOINGOUTOFAPP = true;
								Intent intent = new Intent(activity,
										ZoomImageActivity.class);
								intent.putExtra(
										ZoomImageActivity.IMAGE_INTENT_KEY,
										filePath);
								intent.putExtra(
										ZoomImageActivity.IMAGE_INTENT_TRYOUT,
										false);
								intent.putExtra(
										ZoomImageActivity.IMAGE_INTENT_ZOOMABLE,
										zoomableStr);
								startActivity(intent);
							}
						});
					} else {
						ImageView iv = (ImageView) v.findViewById(msg.what);
						MLog.log("Displaying into = " + iv);

						iv.setImageBitmap(bmp);
						// Setting this listener replaces any listener the view had, including the
						// one queryHandler sets on the picture right after posting the message.
						iv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Show Zoomed bitmap
								activity.app.ISGOINGOUTOFAPP = true;
								Intent intent = new Intent(activity,
										ZoomImageActivity.class);
								intent.putExtra(
										ZoomImageActivity.IMAGE_INTENT_KEY,
										filePath);
								intent.putExtra(
										ZoomImageActivity.IMAGE_INTENT_TRYOUT,
										false);
								intent.putExtra(
										ZoomImageActivity.IMAGE_INTENT_ZOOMABLE,
										zoomableStr);
								startActivity(intent);
							}
						});
					}

				} else {
					// With no bitmap the launcher icon is shown; this lookup searches only the
					// fragment's view, whatever the id.
					ImageView iv = (ImageView) v.findViewById(msg.what);
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_launcher));
				}

				// Runs once a message is handled, with or without a bitmap, so the overlay a
				// prev/next tap raised comes down; an exception above skips it.
				if (rlLoading != null) {
					rlLoading.setVisibility(View.GONE);
				}
			} catch (IllegalStateException e) {
			}catch (NullPointerException e) {
				MLog.log("Null pointer " + msg.what);
				
			}
		}
	};

	/**
	 * Receives the server's response text from run() and rebuilds the detail views on the main
	 * thread. It expects an object with "result" and "value"; a missing key throws JSONException,
	 * which stops the build wherever it has got to.
	 */
	Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				// The container is emptied and set white before parsing, so a failed parse or a
				// result other than "success" leaves an empty white screen.
				llContainer.removeAllViews();
				llContainer.setBackgroundColor(getResources().getColor(
						R.color.white));
				String response = (String) msg.obj;
				try {
					JSONObject jsonObj = new JSONObject(response);
					String result = jsonObj.getString("result");
					if (result.equals("success")) {
						// The value may be an array or text holding one; getString returns text in
						// both cases, and it is parsed again on the next lines.
						String value = jsonObj.getString("value");
						MLog.log("Value = " + value);
						JSONArray jsonArr = new JSONArray(value);
						for (int i = 0; i < jsonArr.length(); i++) {

							JSONObject jsonObj1 = jsonArr.getJSONObject(i);

							// These locals shadow the fields of the same names, so every listener
							// below captures the ids from the response, not the fields.
							String idItem = jsonObj1.getString("idItem");
							String idStream = jsonObj1.getString("idStream");
							// From here jsonObj1 is the nested "result" object; items, pictures,
							// urls, locations, contacts and attachments must all be present or
							// JSONException ends the build.
							jsonObj1 = jsonObj1.getJSONObject("result");
							JSONObject jsonObjItems = jsonObj1
									.getJSONObject("items");
							JSONArray jsonArrPictures = jsonObj1
									.getJSONArray("pictures");
							JSONArray jsonArrURLs = jsonObj1.getJSONArray("urls");
							JSONArray jsonArrLocations = jsonObj1
									.getJSONArray("locations");
							JSONArray jsonArrContacts = jsonObj1
									.getJSONArray("contacts");
							JSONArray jsonArrAttachments = jsonObj1
									.getJSONArray("attachments");

							final String title = jsonObjItems.getString("title");
							final String desc1 = jsonObjItems.getString("subtitle");
							String content = jsonObjItems.getString("content");
							String extra1 = jsonObjItems.getString("extra1");
							String extra2 = jsonObjItems.getString("extra2");
							String extra3 = jsonObjItems.getString("extra3");
							String extra10 = jsonObjItems.getString("extra10");
							String extra4 = jsonObjItems.getString("extra4");
							String extra5 = jsonObjItems.getString("extra5");
							// timestampPublish is text holding milliseconds since the epoch;
							// non-numeric text throws NumberFormatException, which neither catch
							// in this handler covers.
							Long ts = Long.parseLong(jsonObjItems
									.getString("timestampPublish"));
							Date tsDate = new Date(ts);
							// A 12-hour clock with an AM/PM marker, in the device's default locale
							// and time zone.
							String timestamp = new SimpleDateFormat(
									"dd-MMM-yyyy hh:mm a").format(tsDate);

							MLog.log("IdStream = " + idStream + ", IdItem = "
									+ idItem);
							MLog.log("Title = " + title);
							MLog.log("Extra 1 = " + extra1);
							MLog.log("Extra 2 = " + extra2);
							MLog.log("Extra 3 = " + extra3);

							// using following variable for padding/margin
							int imgMargin = MainActivity.SCREEN_WIDTH / 32;

							LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);

							// Clearing the container layout
							llContainer.removeAllViews();

							// The container was cleared again just above, inside the loop, so each
							// entry replaces the views of the one before and only the last entry's
							// views stay on screen.
							RelativeLayout rlPicture = new RelativeLayout(
									activity.context);
							// The picture area is a third of the screen height, 640 pixels on a
							// 1920-pixel screen.
							LinearLayout.LayoutParams llPicParams = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									MainActivity.SCREEN_HEIGHT / 3);
							rlPicture.setLayoutParams(llPicParams);
							llContainer.addView(rlPicture);

							ImageView iv_item = new ImageView(activity.context);
							RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							iv_item.setLayoutParams(ivParams);
							// Ties this ImageView to picture messages: the first entry's view gets
							// 4000 and threadHandler finds it again by that number.
							iv_item.setId(IV_ID_PREFIX + i);
							iv_item.setScaleType(ScaleType.CENTER_CROP);
							iv_item.setImageDrawable(getResources().getDrawable(
									R.drawable.cover));
							rlPicture.addView(iv_item);

							final ImageView iv_prev = new ImageView(
									activity.context);
							// Prev and next are 120-pixel strips on the left and right edges, over
							// the picture and centred vertically.
							RelativeLayout.LayoutParams ivPrevParams = new RelativeLayout.LayoutParams(
									120, LayoutParams.MATCH_PARENT);
							ivPrevParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
									RelativeLayout.TRUE);
							ivPrevParams.addRule(RelativeLayout.CENTER_VERTICAL,
									RelativeLayout.TRUE);
							iv_prev.setLayoutParams(ivPrevParams);
							iv_prev.setScaleType(ScaleType.FIT_CENTER);
							iv_prev.setImageDrawable(getResources().getDrawable(
									R.drawable.previous));
							rlPicture.addView(iv_prev);

							final ImageView iv_next = new ImageView(
									activity.context);
							RelativeLayout.LayoutParams ivNextParams = new RelativeLayout.LayoutParams(
									120, LayoutParams.MATCH_PARENT);
							ivNextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
									RelativeLayout.TRUE);
							ivNextParams.addRule(RelativeLayout.CENTER_VERTICAL,
									RelativeLayout.TRUE);
							iv_next.setLayoutParams(ivNextParams);
							iv_next.setScaleType(ScaleType.FIT_CENTER);
							iv_next.setImageDrawable(getResources().getDrawable(
									R.drawable.next));
							rlPicture.addView(iv_next);

							// Added after the picture and arrows, so while visible it draws over
							// them and covers the whole picture area.
							rlLoading = new RelativeLayout(activity.context);
							RelativeLayout.LayoutParams rlLoadingParams = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							rlLoading.setLayoutParams(rlLoadingParams);
							rlLoading.setBackgroundColor(getResources().getColor(
									R.color.black));
							rlPicture.addView(rlLoading);

							progress = new ProgressBar(activity.context);
							RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
									MainActivity.SCREEN_WIDTH / 2,
									LayoutParams.WRAP_CONTENT);
							progressParams.addRule(RelativeLayout.CENTER_IN_PARENT,
									RelativeLayout.TRUE);
							progress.setLayoutParams(progressParams);
							progress.setDrawingCacheBackgroundColor(getResources()
									.getColor(R.color.orange));
							progress.setIndeterminate(true);
							progress.setClickable(false);
							rlLoading.addView(progress);

							// Starts hidden and is shown only by a prev/next tap.
							rlLoading.setVisibility(View.GONE);
							// Picture names as given by pathProcessed, and the same names under
							// STORAGE_PATH, kept at matching indexes.
							ArrayList<String> arrPictures = new ArrayList<String>();
							ArrayList<String> arrPicFilepath = new ArrayList<String>();
							String picture = "";
							// An item with no pictures keeps the cover drawable, and its arrows
							// stay visible with no listeners attached.
							if (jsonArrPictures.length() > 0) {
								for (int j = 0; j < jsonArrPictures.length(); j++) {
									JSONObject map = jsonArrPictures
											.getJSONObject(j);
									MLog.log("map Pictures : " + map.toString());
									arrPictures.add(map
											.getString("pathProcessed"));
									arrPicFilepath.add(MainActivity.STORAGE_PATH
											+ "/"
											+ map.getString("pathProcessed"));
								}

								MLog.log("Pictures Found : "
										+ arrPictures.size());

								// Prev starts hidden; next is hidden only when the item has a
								// single picture.
								iv_prev.setVisibility(View.GONE);
								if (arrPictures.size() == 1) {
									iv_next.setVisibility(View.GONE);

								}
								// Reads at the shared picIndex, which is 0 on the first build.
								picture = arrPictures.get(picIndex);
								if (picture.length() > 0) {
									MLog.log("Picture = " + picture);
									// A local copy is decoded right here on the main thread at
									// IMG_DETAIL_MAX_SIZE; otherwise a worker downloads the
									// picture and posts it later.
									if (activity
											.checkIfExistsInExternalStorage(picture)) {
										Bitmap bmp = new ImageProcessingFunctions()
												.decodeSampledBitmapFromFile(
														arrPicFilepath.get(picIndex),
														(MainActivity.IMG_DETAIL_MAX_SIZE),
														(MainActivity.IMG_DETAIL_MAX_SIZE));

										Message msg1 = new Message();
										msg1.obj = bmp;
										msg1.what = IV_ID_PREFIX + i;
										MLog.log("Sending message to "
												+ msg1.what);
										// The message is queued, so threadHandler handles it after
										// this method returns; when the bitmap is not null, its
										// zoom listener then replaces the one set on the next
										// line.
										threadHandler.sendMessage(msg1);
										iv_item.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												activity.app.ISGOINGOUTOFAPP = true;
												Intent intent = new Intent(
														activity,
														ZoomImageActivity.class);
												intent.putExtra(
														ZoomImageActivity.IMAGE_INTENT_KEY,
														arrPicFilepath
																.get(picIndex));
												intent.putExtra(
														ZoomImageActivity.IMAGE_INTENT_TRYOUT,
														false);
												intent.putExtra(
														ZoomImageActivity.IMAGE_INTENT_ZOOMABLE,
														zoomableStr);
												startActivity(intent);
											}
										});

									} else {
										// The thread name carries the picture name and the target
										// view id, which run() splits on ';', for example
										// "img.jpg;4000".
										thPictDownload = new Thread(
												FragmentSectionsSelectedDetail.this);
										thPictDownload.setName(picture
												+ ";"
												+ (IV_ID_PREFIX + i));
										thPictDownload.start();
									}

								} else {
									// An empty picture name sends a null bitmap, which
									// threadHandler shows as the launcher icon.
									Message msg1 = new Message();
									msg1.obj = null;
									msg1.what = IV_ID_PREFIX + i;
									MLog.log("Sending message to " + msg1.what);
									threadHandler.sendMessage(msg1);
								}

								// Captured so the prev/next listeners of this entry post to its
								// own ImageView, 4000 + i.
								final int id = i;

								iv_prev.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										// The overlay goes up before loading, and threadHandler
										// takes it down when the picture message arrives.
										rlLoading.setVisibility(View.VISIBLE);
										progress.setProgress(0);

										// Checked before the decrement: from index 1 the step
										// reaches the first picture, so prev hides. Any step back
										// leaves a picture after this one, so next comes back.
										if (picIndex == 1 | picIndex == 0) {
											iv_prev.setVisibility(View.GONE);
										}
										iv_next.setVisibility(View.VISIBLE);
										// The index moves before the load, so the picture read
										// next is the newly selected one.
										picIndex--;
										// set load pic
										String picture = arrPictures
												.get(picIndex);
										// Loads the same way as the first build: a local decode, a
										// download thread, or a null bitmap for an empty name.
										if (picture.length() > 0) {
											MLog.log("Picture = " + picture);
											if (activity
													.checkIfExistsInExternalStorage(picture)) {
												String filePath = MainActivity.STORAGE_PATH
														+ "/" + picture;
												Bitmap bmp = new ImageProcessingFunctions()
														.decodeSampledBitmapFromFile(
																filePath,
																(MainActivity.IMG_DETAIL_MAX_SIZE),
																(MainActivity.IMG_DETAIL_MAX_SIZE));

												Message msg = new Message();
												msg.obj = bmp;
												msg.what = IV_ID_PREFIX + id;
												MLog.log("Sending message to "
														+ msg.what);
												threadHandler.sendMessage(msg);

											} else {
												thPictDownload = new Thread(
														FragmentSectionsSelectedDetail.this);
												thPictDownload.setName(picture
														+ ";"
														+ (IV_ID_PREFIX + id));
												thPictDownload.start();
											}

										} else {
											Message msg = new Message();
											msg.obj = null;
											msg.what = IV_ID_PREFIX + id;
											MLog.log("Sending message to "
													+ msg.what);
											threadHandler.sendMessage(msg);
										}
									}
								});

								iv_next.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										rlLoading.setVisibility(View.VISIBLE);
										progress.setProgress(0);

										// Checked before the increment: at the second-to-last
										// index the step reaches the last picture, so next hides;
										// with 3 pictures, index 1 becomes 2.
										if (picIndex == arrPictures.size() - 2) {
											iv_next.setVisibility(View.GONE);
											iv_prev.setVisibility(View.VISIBLE);
										}
										picIndex++;
										// After any forward step there is a picture before this
										// one, so prev is shown.
										iv_prev.setVisibility(View.VISIBLE);
										// set load pic
										String picture = arrPictures
												.get(picIndex);
										if (picture.length() > 0) {
											MLog.log("Picture = " + picture);
											if (activity
													.checkIfExistsInExternalStorage(picture)) {
												String filePath = MainActivity.STORAGE_PATH
														+ "/" + picture;
												Bitmap bmp = new ImageProcessingFunctions()
														.decodeSampledBitmapFromFile(
																filePath,
																(MainActivity.IMG_DETAIL_MAX_SIZE),
																(MainActivity.IMG_DETAIL_MAX_SIZE));
												Message msg = new Message();
												msg.obj = bmp;
												msg.what = IV_ID_PREFIX + id;
												MLog.log("Sending message to "
														+ msg.what);
												threadHandler.sendMessage(msg);

											} else {
												thPictDownload = new Thread(
														FragmentSectionsSelectedDetail.this);
												thPictDownload.setName(picture
														+ ";"
														+ (IV_ID_PREFIX + id));
												thPictDownload.start();
											}

										} else {
											Message msg = new Message();
											msg.obj = null;
											msg.what = IV_ID_PREFIX + id;
											MLog.log("Sending message to "
													+ msg.what);
											threadHandler.sendMessage(msg);
										}
									}
								});
							}

							// Share button at the bottom-right corner of the picture area; its
							// glyph comes from the activity's typeface.
							final TextView tvShare = new TextView(
									activity.context);
							RelativeLayout.LayoutParams rParamsTvShare = new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							rParamsTvShare.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
									RelativeLayout.TRUE);
							rParamsTvShare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
									RelativeLayout.TRUE);
							tvShare.setLayoutParams(rParamsTvShare);
							tvShare.setGravity(Gravity.LEFT);
							tvShare.setTypeface(activity.tf);
							tvShare.setText(Character
									.toString(MainActivity.FONT_CHAR_SHARE));
							tvShare.setLineSpacing(0f, 1f);
							tvShare.setPadding(MainActivity.SPACING,
									MainActivity.SPACING, MainActivity.SPACING,
									MainActivity.SPACING);
							tvShare.setBackgroundColor(getResources().getColor(
									R.color.orange));
							tvShare.setTextColor(getResources().getColor(
									R.color.light_gray));
							tvShare.setTextSize(MainActivity.TEXT_SIZE_TITLE + 2);
							rlPicture.addView(tvShare);
							tvShare.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.app.ISGOINGOUTOFAPP = true;
									// Sends plain text with the title as subject; the body joins
									// title, subtitle, SHARE_ITEM_POSTFIX and MARKET_URL_PREFIX_2
									// followed by the package name, each part but the last
									// followed by a blank line.
									Intent sharingIntent = new Intent(
											Intent.ACTION_SEND);
									sharingIntent.setType("text/plain");
									sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
											title);
									String msg = "";
									msg += title + "\n\n";
									msg += desc1 + "\n\n";
									msg += MainActivity.SHARE_ITEM_POSTFIX
											+ "\n\n";
									msg += "Download Link: "
											+ MainActivity.MARKET_URL_PREFIX_2
											+ activity.context.getPackageName();
									sharingIntent.putExtra(Intent.EXTRA_TEXT,
											msg);
									// createChooser lets the user pick the receiving app, with the
									// title as the chooser's heading.
									startActivity(Intent.createChooser(
											sharingIntent, title));
								}
							});
							// Uses the picture name read at picIndex during the build; when the
							// item has no pictures the name stays empty and only UPLOADS plus a
							// slash remains.
							final String pictureFinal = MainActivity.UPLOADS
									+ "/" + picture;

							TextView tvTitle = new TextView(activity.context);
							LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							tvTitle.setLayoutParams(titleParams);
							tvTitle.setPadding(imgMargin, MainActivity.SPACING,
									imgMargin, MainActivity.SPACING * 2);
							tvTitle.setTextColor(getResources().getColor(
									R.color.light_black));
							tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
									MainActivity.TEXT_SIZE_TITLE + 2);
							tvTitle.setText(title);
							// The title is limited to two lines and the subtitle to four, both cut
							// with an ellipsis at the end.
							tvTitle.setMaxLines(2);
							tvTitle.setEllipsize(TruncateAt.END);
							llContainer.addView(tvTitle);
							TextView tvSub = new TextView(activity.context);
							LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							tvSub.setLayoutParams(subParams);
							tvSub.setPadding(imgMargin, 0, imgMargin,
									MainActivity.SPACING * 2);
							tvSub.setTextColor(getResources().getColor(
									R.color.gray));
							tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP,
									MainActivity.TEXT_SIZE_TITLE);
							tvSub.setText(desc1);
							tvSub.setMaxLines(4);
							tvSub.setEllipsize(TruncateAt.END);
							llContainer.addView(tvSub);

							MLog.log("Url Size : " + jsonArrURLs.length());
							MLog.log("Attachment Size : "
									+ jsonArrAttachments);

							// First pass over attachments, reading each file from "path": every
							// mp4 or mp3 file gets a row with a caption button that plays it and a
							// download button.
							for (int j = 0; j < jsonArrAttachments.length(); j++) {
								JSONObject map = jsonArrAttachments
										.getJSONObject(j);
								MLog.log("URL JSON : " + map.toString());
								String url = map.getString("path");
								if (!(url.startsWith("http://") || url
										.startsWith("https://"))) {
									url = "http://" + url;
								}
								final String link = url;

								// The suffix test matches the whole suffix in one case only: "mp4"
								// and "MP4" match, "Mp4" does not.
								if (link.endsWith("mp4")
										|| link.endsWith("MP4")
										|| link.endsWith("mp3")
										|| link.endsWith("MP3")) {

									// Key for this attachment's local record: stream, item,
									// attachment index j, link and video type. A match's
									// DB_COL_EXTRA_1 is read as the download percentage and
									// DB_COL_EXTRA_5 as the encrypted file path.
									HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
									mapRecordVideoTitleType.put(
											MainActivity.DB_COL_EXTRA_2, ""+ idStream);
									mapRecordVideoTitleType.put(
											MainActivity.DB_COL_EXTRA_3, "" + idItem);
									mapRecordVideoTitleType.put(
											MainActivity.DB_COL_EXTRA_4, ""+j);

									mapRecordVideoTitleType.put(
											MainActivity.DB_COL_URL, link);
									mapRecordVideoTitleType
											.put(MainActivity.DB_COL_TYPE,
													MainActivity.DB_RECORD_TYPE_VIDEO);

									// Stays null unless dbC exists and is open.
									ArrayList<HashMap<String, String>> recordsVideo = null;
									if (dbC != null && dbC.isOpen()) {
										dbC.isAvailale();
										recordsVideo = dbC
												.retrieveRecords(mapRecordVideoTitleType);
									}
									MLog.log("Local Records = " + recordsVideo.size());

									// This row's attachment index and encrypted file; a tap on
									// the row hands both to the fields that playLocal and
									// deleteVideoLocalRecord read.
									final int Productitems_idProductitems =j;
									// Filled from a matching record in the branch below; it stays
									// empty when no record matches.
									String encryptedPath = "";
									LinearLayout llButton = new LinearLayout(
											activity.context);
									llButton.setOrientation(LinearLayout.HORIZONTAL);
									llButton.setGravity(Gravity.LEFT);
									LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT);
									llButtonParams.setMargins(imgMargin,
											MainActivity.SPACING, imgMargin,
											MainActivity.SPACING);
									llButton.setLayoutParams(llButtonParams);

									// The caption field starts as the play glyph for video or the
									// music glyph for audio; a tap on a row later sets it to that
									// row's caption.
									caption = "";
									if (link.endsWith("mp4")
											|| link.endsWith("MP4")) {
										caption = Character
												.toString(MainActivity.FONT_CHAR_PLAY)
												+ " ";
									} else if (link.endsWith("mp3")
											|| link.endsWith("MP3")) {
										caption = Character
												.toString(MainActivity.FONT_CHAR_MUSIC)
												+ " ";
									}

									// Weights 4 and 1 give the caption button four fifths of the
									// row and the download button one fifth.
									Button tvText = new Button(activity.context);
									LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
											0, LayoutParams.WRAP_CONTENT);
									tvTextParams.weight = 4;
									tvTextParams.gravity = Gravity.LEFT
											| Gravity.CENTER_VERTICAL;
									tvText.setLayoutParams(tvTextParams);
									tvText.setMinHeight(0);
									tvText.setMinWidth(0);
									tvText.setTextColor(getResources().getColor(
											R.color.black));
									tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
											MainActivity.TEXT_SIZE_LARGE);
									// Appends the attachment's DB_COL_CAPTION value;
									// JSONObject.get throws JSONException when it is missing.
									tvText.setText(caption
											+ map.get(MainActivity.DB_COL_CAPTION));
									tvText.setMaxLines(1);
									tvText.setEllipsize(TruncateAt.END);
									tvText.setTypeface(activity.tf);
									tvText.setGravity(Gravity.LEFT
											| Gravity.CENTER_VERTICAL);
									tvText.setLines(1);
									llButton.addView(tvText);

									// A matching record lets the tap choose between local and
									// online playback from its percentage; with no record the tap
									// streams.
									if (recordsVideo.size() > 0) {

										String isDlFinal = null;

										// With several matching records, the last one wins for
										// both the percentage and the path.
										for (int k = 0; k < recordsVideo.size(); k++) {
											HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo
													.get(k);
											String is_downloaded = mapRecordVideoTitleType1
													.get(MainActivity.DB_COL_EXTRA_1);
											encryptedPath = mapRecordVideoTitleType1
													.get(MainActivity.DB_COL_EXTRA_5);
											
											isDlFinal = is_downloaded;
										}

										MLog.log("Is Downloaded : " + isDlFinal);
										if (isDlFinal != null
												&& !isDlFinal.equals("null")) {
											int currentVideo = Integer.parseInt(isDlFinal);
										}
										String cap = map.getString(MainActivity.DB_COL_CAPTION);

										for (int k = 0; k < jsonArrAttachments.length(); k++) {
											JSONObject mapRecordVideoTitleType1 = jsonArrAttachments.getJSONObject(k);
											if (k != j) {
												if (mapRecordVideoTitleType1
														.getString(MainActivity.DB_COL_CAPTION)
														.equals(cap)) {
													mapRecordVideoTitleType1.getString(MainActivity.DB_COL_URL);
												}
											}
										}

										// Set for every media row during the build, so until a tap
										// the field holds the last row's link.
										videoUrl = link;
										String downloadedVideoPath = MainActivity.STORAGE_PATH;
										// Named the same way as the decrypted file in AsyncDecode
										// and appended straight to STORAGE_PATH: ':' and every '/'
										// become '_' and a lower-case ".mp4" is dropped. For
										// idStream 3 and idItem 7, a link whose text after the
										// scheme is h/v.mp4 gives 3_7_http___h_v_video.mp4; an
										// upper-case ".MP4" stays in the name.
										final String videoFilePath = downloadedVideoPath
												+ idStream
												+ "_"
												+ idItem
												+ "_"
												+ videoUrl.replace("/", "_")
												.replace(":", "_")
												.replace(".mp4", "")
												+ "_video.mp4";

										final String cap1 = map.getString(MainActivity.DB_COL_CAPTION);

										// Copied into finals so the listener keeps this row's
										// percentage and path, not those of later rows.
										final String isDlFinal2 = isDlFinal;
										final String encryptedPathRow = encryptedPath;
										tvText.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												// Writes the row's path, index and link into the
												// fields that playLocal, deleteVideoLocalRecord,
												// AsyncDecode and onPrepared read, so they all act
												// on this row.
												FragmentSectionsSelectedDetail.this.encryptedPath = encryptedPathRow;
												FragmentSectionsSelectedDetail.this.Productitems_idProductitems = "" + Productitems_idProductitems;
												FragmentSectionsSelectedDetail.this.videoUrl = link;
												MLog.log("Opening Video Player : "+ link);
												MLog.log("Opening Video Player : "+ link);
												activity.IS_LIST = false;
												caption = cap1;
												// The player is shown before playback starts, and
												// any playing source is stopped first.
												player.setVisibility(View.VISIBLE);
												rlPlayerContainer.setVisibility(View.VISIBLE);
												if (player.isPlaying()) {
													player.stop();
												}

												// IS_AUDIO tells the down button whether to shrink
												// the player to the audio bar or resize the
												// container.
												if (link.endsWith("mp3")|| link.endsWith("MP3")) {
													activity.IS_AUDIO = true;
													expandPlayer();
												} else if (link.endsWith("mp4")|| link.endsWith("MP4")) {
													activity.IS_AUDIO = false;
													expandPlayer();
												}

												MLog.log("Progress : "+ isDlFinal2);
												// The progress value decides playback. Null, the
												// text "null", "" or "0" streams the link, and "100"
												// plays the decrypted local copy. Values from 1 to 99
												// tidy up any partial file and then stream. Any other
												// number plays nothing, and any other text throws
												// NumberFormatException.
												if (isDlFinal2 == null|| isDlFinal2.equals("")|| isDlFinal2.equals("0")|| isDlFinal2.equals("null")) {
													playOnline(link);

												} else if (Integer.parseInt(isDlFinal2) == 100) {
													File file = new File(encryptedPathRow);
													MLog.log("File Path : "+ file.getAbsolutePath());
													if (file.exists()) {
														MLog.log("Local File Exists");
														// A file under 10 bytes counts as broken: the link
														// is streamed, the file removed and the record
														// dropped.
														if (file.length() < 10) {
															playOnline(link);
															file.delete();
															deleteVideoLocalRecord();
														} else {
															playLocal();
														}

													} else {
														playOnline(link);
														deleteVideoLocalRecord();
													}
												} else if (Integer.parseInt(isDlFinal2) < 100&& Integer.parseInt(isDlFinal2) > 0) {

													// Partial downloads are checked at the path built
													// from the link, not at the record's encrypted path;
													// a missing or tiny file drops the record, and the
													// link is streamed in every case here.
													File videoLocal = new File(videoFilePath);
													if (!videoLocal.exists()) {
														deleteVideoLocalRecord();
													} else if (videoLocal.length() < 10) {
														videoLocal.delete();
														deleteVideoLocalRecord();
													}
													playOnline(link);
												}
											}
										});

									} else {
										// No local record: this row's videoUrl becomes the URL of
										// another attachment with the same caption, the last such
										// match, and stays empty when there is none.
										String cap = map
												.getString(MainActivity.DB_COL_CAPTION);
										String videoUrl = "";

										for (int k = 0; k < jsonArrAttachments
												.length(); k++) {
											JSONObject mapRecordVideoTitleType1 = jsonArrAttachments
													.getJSONObject(k);
											if (k != j) {
												if (mapRecordVideoTitleType1
														.get(MainActivity.DB_COL_CAPTION)
														.equals(cap)) {
													videoUrl = mapRecordVideoTitleType1
															.getString(MainActivity.DB_COL_URL);
												}
											}
										}
										// Also writes that URL into the field while the rows are
										// built.
										FragmentSectionsSelectedDetail.this.videoUrl = videoUrl;
										String downloadedVideoPath = MainActivity.STORAGE_PATH;
										final String videoFilePath = downloadedVideoPath
												+ idStream
												+ "_"
												+ idItem
												+ "_"
												+ FragmentSectionsSelectedDetail.this.videoUrl.replace("/", "_")
												.replace(":", "_")
												.replace(".mp4", "")
												+ "_video.mp4";

										final String cap1 = map
												.getString(MainActivity.DB_COL_CAPTION);
										caption = cap1;
										// Unlike the record branch, this listener leaves the
										// fields encryptedPath, Productitems_idProductitems and
										// videoUrl as they were.
										tvText.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {

														MLog.log("Opening Video Player : "+ link);

														activity.IS_LIST = false;
														caption = cap1;
														player.setVisibility(View.VISIBLE);
														rlPlayerContainer
																.setVisibility(View.VISIBLE);
														if (player.isPlaying()) {
															player.stop();
														}

														if (link.endsWith("mp3")
																|| link.endsWith("MP3")) {
															activity.IS_AUDIO = true;
															expandPlayer();
														} else if (link
																.endsWith("mp4")
																|| link.endsWith("MP4")) {
															activity.IS_AUDIO = false;
															expandPlayer();
														}

														MLog.log("Progress : "+ "0");
														// With no record the percentage is taken as "0", so
														// the tap streams the link.
														String isDlFinal2 = "0";
														if (isDlFinal2 == null
																|| isDlFinal2
																.equals("")
																|| isDlFinal2
																.equals("0")) {
															playOnline(link);

														} else if (Integer
																.parseInt(isDlFinal2) == 100) {
															File file = new File(isDlFinal2);
															MLog.log("File Path : "+ file.getAbsolutePath());
															if (file.exists()) {
																MLog.log("Local File Exists");
																if (file.length() < 10) {
																	playOnline(link);
																	file.delete();
																	deleteVideoLocalRecord();
																} else {
																	playLocal();
																}

															} else {
																playOnline(link);
																deleteVideoLocalRecord();
															}
														} else if (Integer.parseInt(isDlFinal2) < 100 && Integer.parseInt(isDlFinal2) > 0) {
															File videoLocal = new File(videoFilePath);
															if (!videoLocal.exists()) {
																deleteVideoLocalRecord();
															} else if (videoLocal.length() < 10) {
																videoLocal.delete();
																deleteVideoLocalRecord();
															}
															playOnline(link);

														}
													}
												});
									}

									// Download button; the branch below chooses the values the
									// download screen receives.
									ImageButton ivDl = new ImageButton(activity.context);
									LinearLayout.LayoutParams ivDlParams = new LinearLayout.LayoutParams(
											0, LayoutParams.MATCH_PARENT);
									ivDlParams.weight = 1;
									ivDlParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
									ivDl.setLayoutParams(ivDlParams);
									ivDl.setPadding(MainActivity.SPACING,
											MainActivity.SPACING / 2,
											MainActivity.SPACING,
											MainActivity.SPACING / 2);
									ivDl.setImageDrawable(getResources()
											.getDrawable(R.drawable.download));
									llButton.addView(ivDl);

									// Same record scan as above, this time for the values handed
									// to the download screen.
									if (recordsVideo.size() > 0) {
										// The record's percentage, 0 when it has none; the
										// no-record branch hands on "".
										int progress = 0;

										String isDlFinal = null;
										String encryptedPathFinal = "";

										for (int k = 0; k < recordsVideo.size(); k++) {
											HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo.get(k);
											isDlFinal = mapRecordVideoTitleType1.get(MainActivity.DB_COL_EXTRA_1);
											encryptedPath = mapRecordVideoTitleType1.get(MainActivity.DB_COL_EXTRA_5);
											encryptedPathFinal = encryptedPath;

										}

										MLog.log("Is Downloaded : " + isDlFinal);
										// Only null or the text "null" leaves progress at 0; other
										// non-numeric text throws NumberFormatException.
										if (isDlFinal != null && !isDlFinal.equals("null"))
											progress = Integer.parseInt(isDlFinal);

										final String encryptedPathFinal1 = encryptedPathFinal;

										String cap = map
												.getString(MainActivity.DB_COL_CAPTION);

										String videoUrl = "";

										// Finds another attachment with the same caption, the last
										// match winning; its URL becomes both the attachment and
										// subtitle URL of the download screen, or stays empty when
										// nothing matches.
										for (int k = 0; k < jsonArrAttachments
												.length(); k++) {
											JSONObject mapRecordVideoTitleType1 = jsonArrAttachments
													.getJSONObject(k);
											if (k != j) {
												if (mapRecordVideoTitleType1
														.get(MainActivity.DB_COL_CAPTION)
														.equals(cap)) {
													videoUrl = mapRecordVideoTitleType1
															.getString(MainActivity.DB_COL_URL);
												}
											}
										}

										final String videoUrl1 = videoUrl;

										// Handed on as text, for example "100" for a finished
										// download or "0" for a record without a percentage.
										final String progress1 = progress + "";
										final String cap1 = map
												.getString(MainActivity.DB_COL_CAPTION);
										// Opens FragmentSectionDownloads and then asks the
										// activity to close the current fragment; idItem and
										// idStream must be decimal integers or parseInt throws.
										ivDl.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												MLog.log("Download Clicked");
												activity.STOP_BACK = false;
												FragmentTransaction fragmentTransaction = activity.fragMgr
														.beginTransaction();
												FragmentSectionDownloads fragment = new FragmentSectionDownloads();
												fragment.idItem = Integer
														.parseInt(idItem);
												fragment.idStream = Integer
														.parseInt(idStream);
												if (link.endsWith("MP4")
														|| link.endsWith("mp4")) {
													fragment.opt = "V";
												} else if (link.endsWith("MP3")
														|| link.endsWith("mp3")) {
													fragment.opt = "A";
												}
												fragment.title = title;
												fragment.desc1 = desc1;
												fragment.attachmentUrl = videoUrl1;
												fragment.subTItleURL = videoUrl1;
												fragment.videoCaption = cap1;
												fragment.videoUrl = link;
												fragment.percentDownload = progress1;
												fragment.encryptedPath = encryptedPathFinal1;
												fragment.pictureUrl = pictureFinal;
												fragment.Productitems_idProductitems = String.valueOf(Productitems_idProductitems);
												// Adds the downloads screen to ll_body under
												// SCREEN_SECTION_DOWNLOAD and records it on the back
												// stack, so Back pops it.
												fragmentTransaction
														.add(R.id.ll_body,
																fragment,
																MainActivity.SCREEN_SECTION_DOWNLOAD)
														.addToBackStack(
																MainActivity.SCREEN_SECTION_DOWNLOAD)
														.commit();
												activity.closeFragment();
											}
										});

									} else {

										// recordsVideo is empty in this branch, so the loop body
										// never runs: isDlFinal stays null and the path stays
										// empty.
										String isDlFinal = null;
										String encryptedPathFinal = "";

										for (int k = 0; k < recordsVideo.size(); k++) {
											HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo
													.get(k);
											final String is_downloaded = mapRecordVideoTitleType1
													.get(MainActivity.DB_COL_EXTRA_1);
											encryptedPath = mapRecordVideoTitleType1
													.get(MainActivity.DB_COL_EXTRA_5);
											encryptedPathFinal = encryptedPath;
											isDlFinal = is_downloaded;
										}

										final String encryptedPathFinal1 = encryptedPathFinal;

										String cap = map
												.getString(MainActivity.DB_COL_CAPTION);

										String videoUrl = "";

										for (int k = 0; k < jsonArrAttachments
												.length(); k++) {
											JSONObject mapRecordVideoTitleType1 = jsonArrAttachments
													.getJSONObject(k);
											if (k != j) {
												if (mapRecordVideoTitleType1
														.get(MainActivity.DB_COL_CAPTION)
														.equals(cap)) {
													videoUrl = mapRecordVideoTitleType1
															.getString(MainActivity.DB_COL_URL);
												}
											}
										}

										final String videoUrl1 = videoUrl;

										final String cap1 = map
												.getString(MainActivity.DB_COL_CAPTION);
										ivDl.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												MLog.log("Download Clicked");
												activity.STOP_BACK = false;
												FragmentTransaction fragmentTransaction = activity.fragMgr
														.beginTransaction();
												FragmentSectionDownloads fragment = new FragmentSectionDownloads();
												fragment.idItem = Integer
														.parseInt(idItem);
												fragment.idStream = Integer
														.parseInt(idStream);
												if (link.endsWith("MP4")
														|| link.endsWith("mp4")) {
													fragment.opt = "V";
												} else if (link.endsWith("MP3")
														|| link.endsWith("mp3")) {
													fragment.opt = "A";
												}
												fragment.title = title;
												fragment.attachmentUrl = videoUrl1;
												fragment.subTItleURL = videoUrl1;
												fragment.videoCaption = cap1;
												fragment.videoUrl = link;
												// With no record the percentage is handed on as
												// empty text.
												fragment.percentDownload = "";
												fragment.encryptedPath = encryptedPathFinal1;
												fragment.pictureUrl = pictureFinal;
												fragment.Productitems_idProductitems = String.valueOf(Productitems_idProductitems);

												fragmentTransaction
														.add(R.id.ll_body,
																fragment,
																MainActivity.SCREEN_SECTION_DOWNLOAD)
														.addToBackStack(
																MainActivity.SCREEN_SECTION_DOWNLOAD)
														.commit();
												activity.closeFragment();
											}
										});
									}

									llContainer.addView(llButton);
								}

							}
							// Prefixes the publish time and turns each exact "<br />" into a line
							// break; other forms such as "<br>" stay as text.
							content = timestamp + " - "
									+ content.replace("<br />", "\n");
							TextView tvContent = new TextView(activity.context);
							tvContent.setTextColor(getResources().getColor(
									R.color.gray));
							tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,
									MainActivity.TEXT_SIZE_TILE + 2);
							tvContent.setText(content);
							tvContent.setPadding(imgMargin,
									MainActivity.SPACING, imgMargin,
									MainActivity.SPACING * 2);
							// The body text gets one and a half times normal line spacing.
							tvContent.setLineSpacing(0f, 1.5f);
							llContainer.addView(tvContent);

							// One button per URL entry, opening DB_COL_URL as given, without the
							// scheme prefix that media paths get.
							for (int j = 0; j < jsonArrURLs.length(); j++) {
								JSONObject map = jsonArrURLs.getJSONObject(j);
								String url = map.getString(MainActivity.DB_COL_URL);
								final String urlStr = url;
								LinearLayout llButton = new LinearLayout(
										activity.context);
								llButton.setOrientation(LinearLayout.HORIZONTAL);
								llButton.setGravity(Gravity.CENTER);
								LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
								llButtonParams.setMargins(
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING);
								llButton.setBackgroundDrawable(activity
										.getResources()
										.getDrawable(
												R.drawable.dark_shadow_background));
								llButton.setLayoutParams(llButtonParams);
								llButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.app.ISGOINGOUTOFAPP = true;
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(urlStr));
										startActivity(browserIntent);
									}
								});
								// The icon and text share the row in the ratio 1 to 6.
								TextView tvIcon = new TextView(activity.context);
								LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
										0, LayoutParams.WRAP_CONTENT);
								tvIconParams.weight = 1;
								tvIcon.setLayoutParams(tvIconParams);
								tvIcon.setPadding(MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING);
								tvIcon.setTextColor(getResources().getColor(
										R.color.white));
								tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP,
										MainActivity.TEXT_SIZE_TILE);
								tvIcon.setText(Character
										.toString(MainActivity.FONT_CHAR_URL));
								tvIcon.setTypeface(activity.tf);
								tvIcon.setGravity(Gravity.CENTER);
								llButton.addView(tvIcon);
								TextView tvText = new TextView(activity.context);
								LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
										0, LayoutParams.WRAP_CONTENT);
								tvTextParams.weight = 6;
								tvText.setLayoutParams(tvTextParams);
								tvText.setPadding(MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING);
								tvText.setTextColor(getResources().getColor(
										R.color.white));
								tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
										MainActivity.TEXT_SIZE_TILE);
								tvText.setText(map.getString("caption"));
								tvText.setGravity(Gravity.CENTER);
								tvText.setLines(2);
								llButton.addView(tvText);
								llContainer.addView(llButton);
							}

							// Second pass over attachments, reading DB_COL_URL where the first
							// pass read "path": values ending in mp4 or mp3 get no button here,
							// all others get one that opens them.
							for (int j = 0; j < jsonArrAttachments.length(); j++) {
								JSONObject map = jsonArrAttachments
										.getJSONObject(j);
								final String url = map
										.getString(MainActivity.DB_COL_URL);
								if (url.endsWith("mp4") || url.endsWith("MP4")
										|| url.endsWith("mp3")
										|| url.endsWith("MP3")) {
								} else {

									LinearLayout llButton = new LinearLayout(
											activity.context);
									llButton.setOrientation(LinearLayout.HORIZONTAL);
									llButton.setGravity(Gravity.CENTER);
									LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT);
									llButtonParams.setMargins(
											MainActivity.SPACING,
											MainActivity.SPACING,
											MainActivity.SPACING,
											MainActivity.SPACING);
									llButton.setBackgroundDrawable(activity
											.getResources()
											.getDrawable(
													R.drawable.dark_shadow_background));
									llButton.setLayoutParams(llButtonParams);
									llButton.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											activity.app.ISGOINGOUTOFAPP = true;
											Intent browserIntent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(url));
											startActivity(browserIntent);
										}
									});
									TextView tvIcon = new TextView(
											activity.context);
									LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
											0, LayoutParams.WRAP_CONTENT);
									tvIconParams.weight = 1;
									tvIcon.setLayoutParams(tvIconParams);
									tvIcon.setPadding(MainActivity.SPACING,
											MainActivity.SPACING,
											MainActivity.SPACING,
											MainActivity.SPACING);
									tvIcon.setTextColor(getResources().getColor(
											R.color.white));
									tvIcon.setTextSize(
											TypedValue.COMPLEX_UNIT_SP,
											MainActivity.TEXT_SIZE_TILE);
									tvIcon.setText(Character
											.toString(MainActivity.FONT_CHAR_ATTACHMENT));
									tvIcon.setTypeface(activity.tf);
									tvIcon.setGravity(Gravity.CENTER);
									llButton.addView(tvIcon);
									TextView tvText = new TextView(
											activity.context);
									LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
											0, LayoutParams.WRAP_CONTENT);
									tvTextParams.weight = 6;
									tvText.setLayoutParams(tvTextParams);
									tvText.setPadding(MainActivity.SPACING,
											MainActivity.SPACING,
											MainActivity.SPACING,
											MainActivity.SPACING);
									tvText.setTextColor(getResources().getColor(
											R.color.white));
									tvText.setTextSize(
											TypedValue.COMPLEX_UNIT_SP,
											MainActivity.TEXT_SIZE_TILE);
									tvText.setText(map.getString("caption"));
									tvText.setGravity(Gravity.CENTER);
									tvText.setLines(2);
									llButton.addView(tvText);
									llContainer.addView(llButton);

								}
							}

							for (int j = 0; j < jsonArrLocations.length(); j++) {
								JSONObject map = jsonArrLocations.getJSONObject(j);
								// Spaces are removed before the location is appended to
								// MAPS_PREFIX, so "12.3, 45.6" becomes "12.3,45.6".
								String location = MainActivity.MAPS_PREFIX
										+ map.getString("location").replaceAll(
												" ", "");
								final String location1 = location;
								LinearLayout llButton = new LinearLayout(
										activity.context);
								llButton.setOrientation(LinearLayout.HORIZONTAL);
								llButton.setGravity(Gravity.CENTER);
								LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
								llButtonParams.setMargins(MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING);
								llButton.setBackgroundDrawable(activity
										.getResources()
										.getDrawable(
												R.drawable.dark_shadow_background));
								llButton.setLayoutParams(llButtonParams);
								llButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.app.ISGOINGOUTOFAPP = true;
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(location1));
										startActivity(browserIntent);
									}
								});
								TextView tvIcon = new TextView(activity.context);
								LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
										0, LayoutParams.WRAP_CONTENT);
								tvIconParams.weight = 1;
								tvIcon.setLayoutParams(tvIconParams);
								tvIcon.setPadding(MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING);
								tvIcon.setTextColor(getResources().getColor(
										R.color.white));
								tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP,
										MainActivity.TEXT_SIZE_TILE);
								tvIcon.setText(Character
										.toString(MainActivity.FONT_CHAR_LOCATION));
								tvIcon.setTypeface(activity.tf);
								tvIcon.setGravity(Gravity.CENTER);
								llButton.addView(tvIcon);
								TextView tvText = new TextView(activity.context);
								LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
										0, LayoutParams.WRAP_CONTENT);
								tvTextParams.weight = 6;
								tvText.setLayoutParams(tvTextParams);
								tvText.setPadding(MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING);
								tvText.setTextColor(getResources().getColor(
										R.color.white));
								tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
										MainActivity.TEXT_SIZE_TILE);
								tvText.setText(map.getString("caption"));
								tvText.setGravity(Gravity.CENTER);
								tvText.setLines(2);
								llButton.addView(tvText);
								llContainer.addView(llButton);
							}

							// One button per contact; the captured name, email and phone fill the
							// insert screen.
							for (int j = 0; j < jsonArrContacts.length(); j++) {
								JSONObject map = jsonArrContacts.getJSONObject(j);
								final String name = map.getString("name");
								final String email = map.getString("email");
								final String phone = map.getString("phone");

								LinearLayout llButton = new LinearLayout(
										activity.context);
								llButton.setOrientation(LinearLayout.HORIZONTAL);
								llButton.setGravity(Gravity.CENTER);
								LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
								llButtonParams.setMargins(MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING);
								llButton.setBackgroundDrawable(activity
										.getResources()
										.getDrawable(
												R.drawable.dark_shadow_background));
								llButton.setLayoutParams(llButtonParams);
								llButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.app.ISGOINGOUTOFAPP = true;
										Intent intent = new Intent(
												Intent.ACTION_INSERT);
										// Opens the system's new-contact screen with name, email
										// and phone filled in, the email and phone both typed as
										// work.
										intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
										intent.putExtra(
												ContactsContract.Intents.Insert.EMAIL,
												email)
												.putExtra(
														ContactsContract.Intents.Insert.NAME,
														name)
												.putExtra(
														ContactsContract.Intents.Insert.EMAIL_TYPE,
														ContactsContract.CommonDataKinds.Email.TYPE_WORK)
												.putExtra(
														ContactsContract.Intents.Insert.PHONE,
														phone)
												.putExtra(
														ContactsContract.Intents.Insert.PHONE_TYPE,
														ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
										startActivity(intent);
									}
								});
								TextView tvIcon = new TextView(activity.context);
								LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
										0, LayoutParams.WRAP_CONTENT);
								tvIconParams.weight = 1;
								tvIcon.setLayoutParams(tvIconParams);
								tvIcon.setPadding(MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING);
								tvIcon.setTextColor(getResources().getColor(
										R.color.white));
								tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP,
										MainActivity.TEXT_SIZE_TILE);
								tvIcon.setText(Character
										.toString(MainActivity.FONT_CHAR_CONTACT));
								tvIcon.setTypeface(activity.tf);
								tvIcon.setGravity(Gravity.CENTER);
								llButton.addView(tvIcon);
								TextView tvText = new TextView(activity.context);
								LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
										0, LayoutParams.WRAP_CONTENT);
								tvTextParams.weight = 6;
								tvText.setLayoutParams(tvTextParams);
								tvText.setPadding(MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING,
										MainActivity.SPACING);
								tvText.setTextColor(getResources().getColor(
										R.color.white));
								tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
										MainActivity.TEXT_SIZE_TILE);
								tvText.setText(map.getString("name"));
								tvText.setGravity(Gravity.CENTER);
								tvText.setLines(2);
								llButton.addView(tvText);
								llContainer.addView(llButton);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}catch (IllegalStateException e) {}
		}
	};

	/**
	 * Inflates the layout into v, then finds the views, sets the listeners and configures the
	 * player in that order, since each later step uses the views initUIHandles found; the query
	 * starts last. IllegalStateException from prepareQuery is ignored.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_section_itemdetails, container,
				false);
		// Records SCREEN_SECTION_CATEGORIES as the last screen and sets IS_LIST for the activity.
		activity.lastCreatedActivity = MainActivity.SCREEN_SECTION_CATEGORIES;
		activity.IS_LIST = true;
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		offset = 0;

		try {
			prepareQuery();
		} catch (IllegalStateException e) {
		}
		
		return v;
	}

	/**
	 * Builds the vector "[[idStream, idItem]]", for example "[[3, 7]]", and starts a thread named
	 * "selected;[[3, 7]]" that run() turns into the HTTP request.
	 */
	void prepareQuery() {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LIKE);
		if (dbC.isOpen()) {
			dbC.isAvailale();

			dbC.retrieveRecords(map);
		}

		String query = "[";
		query += "[" + idStream + ", " + idItem + "]";
		query += "]";

		MLog.log("Query = " + query);
		thQuery = new Thread(this);
		// The vector holds no ';', so splitting the name in run() gives exactly the prefix and the
		// vector.
		thQuery.setName(TH_SELECTED + ";" + query);
		thQuery.start();
	}

	/**
	 * Needs v inflated; player starts as the layout's own player, which playOnline and AsyncDecode
	 * later replace with freshly inflated ones.
	 */
	@Override
	public void initUIHandles() {
		llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
		sv = (ScrollView) v.findViewById(R.id.sv);
		rlPlayerContainer = (RelativeLayout) v.findViewById(R.id.player_container);
		player = (EasyVideoPlayer) v.findViewById(R.id.player);
		butDown = (ImageView) v.findViewById(R.id.but_down);
		butClose = (ImageView) v.findViewById(R.id.but_close);
	}

	/**
	 * The player starts hidden and its container gone until a media row is tapped. ENABLE_SYNC
	 * stays off while this screen is attached, and onDetach turns it back on.
	 */
	@Override
	public void formatUI() {
		player.setCallback(this);
		player.setVisibility(View.INVISIBLE);
		rlPlayerContainer.setVisibility(View.GONE);
		activity.app.ENABLE_SYNC = false;
		activity.setHeadBack();
	}
	

	@Override
	public void onDetach() {
		super.onDetach();
		activity.app.ENABLE_SYNC = true;
	}

	@Override
	public void storeClassVariables() {
		
	}

	/**
	 * Runs again each time the player is re-inflated; setting a listener replaces the old one, so
	 * repeats leave one listener per button.
	 */
	@Override
	public void initUIListeners() {
		butDown.setOnClickListener(null);

		butDown.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The down button does nothing while STOP_BACK is set, which playOnline and
				// playLocal do until the player starts or is prepared. For video the activity
				// resizes the container; for audio the player shrinks to the audio bar.
				if(!activity.STOP_BACK){
					if(!activity.IS_AUDIO){

						activity.resizeContainer();
					}else{
						reducePlayer();
					}
				}
			}
		});

		butClose.setOnClickListener(null);

		butClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closePlayerView();
			}
		});
		 
	}
	
	/**
	 * Stops any playback, hides the player and its container, and resets STOP_BACK, IS_AUDIO and
	 * IS_LIST to their list-screen values.
	 */
	public void closePlayerView() {
		if(player.isPlaying()) {
			player.stop();
		}
		player.setVisibility(View.GONE);
		rlPlayerContainer.setVisibility(View.GONE);
		activity.STOP_BACK = false;
		activity.IS_AUDIO=false;
		activity.IS_LIST = true;
	}

	/**
	 * Swaps in a freshly inflated player at index 0 of the container, so it draws beneath the
	 * container's other children, reattaches this fragment as its callback and re-binds the
	 * buttons, then sets the stream URI. STOP_BACK stays on until onStarted or onPrepared; an
	 * exception is printed and ends the call.
	 */
	void playOnline(String videoUrl) {
		try {
			MLog.log("Executing PlayOnline");
			player.setVisibility(View.VISIBLE);
			activity.IS_PLAYER_BIG = true;
			activity.STOP_BACK = true;
			if (player.isPlaying()) {
				player.stop();
			}
			
			rlPlayerContainer.removeView(player);
			player = (EasyVideoPlayer) activity.getLayoutInflater()
					.inflate(R.layout.player_layout, null);
			rlPlayerContainer.addView(player, 0);
			player.setCallback(this);
			initUIListeners();

			// Uri.parse takes the link as given; the media rows already added an http scheme where
			// it was missing.
			Uri attatchUri = Uri.parse(videoUrl);
			player.setSource(attatchUri);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Stops the current player and starts AsyncDecode, which decrypts the file and swaps in a new
	 * player when done.
	 */
	void playLocal() {
		MLog.log("Executing PlayLocal");
		player.setVisibility(View.VISIBLE);
		activity.IS_PLAYER_BIG = true;
		activity.STOP_BACK = true;
		if (player.isPlaying()) {
			player.stop();
		}
		// Reads the field encryptedPath, which a tap on a media row sets to that row's file.
		savedEnryptedfilePath = encryptedPath;
		new AsyncDecode().execute();
		
	}
	
	/**
	 * Deletes the local video records for stream, item and attachment index. Unlike the lookup in
	 * queryHandler the key has no URL, so any link stored under that index matches; when dbC is
	 * null or closed nothing is deleted.
	 */
	void deleteVideoLocalRecord() {
		HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();

		mapRecordVideoTitleType.put(
				MainActivity.DB_COL_EXTRA_2, ""
						+ idStream);
		mapRecordVideoTitleType.put(
				MainActivity.DB_COL_EXTRA_3, ""
						+ idItem);
		
		// Holds whatever the last tap on a downloaded row set.
		mapRecordVideoTitleType.put(
				MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
		mapRecordVideoTitleType
				.put(MainActivity.DB_COL_TYPE,
						MainActivity.DB_RECORD_TYPE_VIDEO);
		if (dbC != null && dbC.isOpen()) {
			dbC.isAvailale();
			dbC.deleteRecord(mapRecordVideoTitleType);
		}

	}
	
	void reducePlayer() {
		activity.resizePlayerAudio();
	}
	
	/**
	 * Hides the detail scroll view and the player buttons and sets the player to half the screen
	 * width by a third of it, 540 by 360 pixels on a 1080-pixel screen.
	 */
	public void resizePlayer() {
		sv.setVisibility(View.GONE);
		butDown.setVisibility(View.GONE);
		butClose.setVisibility(View.GONE);
		if (player.isControlsShown()) {
			player.hideControls();
		}
		// The cast needs the player's parent to be a RelativeLayout, as rlPlayerContainer is; the
		// params are changed in place.
		LayoutParams plParams = (LayoutParams) player.getLayoutParams();
		plParams.height = MainActivity.SCREEN_WIDTH / 3;
		plParams.width = MainActivity.SCREEN_WIDTH / 2;

		activity.IS_PLAYER_BIG = false;
	}
	
	/**
	 * Audio bar: full width and 50 dp tall, 100 pixels at density 2.0, with the detail view and
	 * buttons hidden.
	 */
	public void resizePlayerAudio() {
		MLog.log("Resize Player Function Called");
		sv.setVisibility(View.GONE);
		butDown.setVisibility(View.GONE);
		butClose.setVisibility(View.GONE);
		if (player.isControlsShown()) {
			player.hideControls();
		}
		float scale = activity.context.getResources()
				.getDisplayMetrics().density;
		MLog.log("Scale : " + scale);
		LayoutParams plParams = (LayoutParams) player.getLayoutParams();
		plParams.height = (int) (50 * scale);
		plParams.width = LayoutParams.MATCH_PARENT;

	}
	
	/**
	 * Shows the detail and buttons again, sizes the container to 340 dp and sets the player to 300
	 * dp along its bottom edge, 1020 and 900 pixels at density 3.0, leaving 40 dp above the
	 * player.
	 */
	public void maximizePlayer() {
		sv.setVisibility(View.VISIBLE);
		butDown.setVisibility(View.VISIBLE);
		butClose.setVisibility(View.VISIBLE);
		float scale = activity.context.getResources()
				.getDisplayMetrics().density;
		MLog.log("Scale : " + scale);
		LayoutParams plcParams = (LayoutParams) rlPlayerContainer
				.getLayoutParams();
		plcParams.height = (int) (340 * scale);
		rlPlayerContainer.setLayoutParams(plcParams);
		LayoutParams plParams = (LayoutParams) player.getLayoutParams();
		plParams.height = (int) (300 * scale);
		plParams.width = LayoutParams.MATCH_PARENT;
		plParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
	}

	void expandPlayer() {
		// RL_ID_CONT is 6000; the controls are removed only when the container itself is their
		// parent.
		RelativeLayout controls = (RelativeLayout) v.findViewById(RL_ID_CONT);
		if (controls != null) {
			if (controls.getParent().equals(rlPlayerContainer)) {
				rlPlayerContainer.removeView(controls);
			}
		}
		activity.IS_PLAYER_BIG = true;
	}




	/**
	 * Playback has begun, so the down button works again.
	 */
	@Override
	public void onStarted(EasyVideoPlayer player) {
		activity.STOP_BACK = false;
		MLog.log("Player Started");
	}

	@Override
	public void onPaused(EasyVideoPlayer player) {
	}

	@Override
	public void onPreparing(EasyVideoPlayer player) {
	}

	/**
	 * Resumes at progressofvideo when AsyncDecode saved a position, then turns on autoplay.
	 */
	@Override
	public void onPrepared(EasyVideoPlayer player) {
		activity.STOP_BACK = false;
		MLog.log("Player Prepared");
		if(progressofvideo !=0){
			player.seekTo(progressofvideo);
		}
		player.setAutoPlay(true);
		// videoUrl is the link of the downloaded media row tapped last, else as the rows were
		// built. Audio gets the small bar layout once prepared.
		if (videoUrl.endsWith("mp3") || videoUrl.endsWith("MP3")) {
			activity.resizePlayerAudio();
		}

	}

	/**
	 * Buffering progress is only logged.
	 */
	@Override
	public void onBuffering(int percent) {
		Log.d("EVP-Sample", "onBuffering(): " + percent + "%");
	}

	@Override
	public void onError(EasyVideoPlayer player, Exception e) {

	}

	@Override
	public void onCompletion(EasyVideoPlayer player) {
	}

	@Override
	public void onRetry(EasyVideoPlayer player, Uri source) {
		
	}

	@Override
	public void onSubmit(EasyVideoPlayer player, Uri source) {
	}

	/**
	 * Decrypts the downloaded file before local playback. The paths are set on the UI thread,
	 * decryption runs in the background, and the player is then pointed at the result. When
	 * decryption fails (a CryptoException), the row's link is streamed instead.
	 */
	private class AsyncDecode extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MLog.log("Executing AsyncDecode");
			// The decrypted name follows the videoFilePath scheme from queryHandler, such as
			// 3_7_http___h_v_video.mp4 straight after STORAGE_PATH, so it is the same path the
			// partial-download check looks at.
			String downloadeddecryptedPath = MainActivity.STORAGE_PATH;
			String decrypted_videoFile = idStream + "_" + idItem
					+ "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "")
					+ "_video.mp4";

			File decrfolder = new File(downloadeddecryptedPath);
			// mkdir creates only the last directory level and fails when a parent is missing.
			if (!decrfolder.exists()) {
				decrfolder.mkdir();
			}

			savedDeryptedfilePath = downloadeddecryptedPath
					+ decrypted_videoFile;

			encryptedFile = new File(savedEnryptedfilePath);
			decryptedFile = new File(savedDeryptedfilePath);

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Reads encryptedFile and writes decryptedFile with the key keysss; only
				// CryptoException is caught.
				CryptoUtils.decrypt(keysss, encryptedFile, decryptedFile);

			} catch (CryptoException ex) {
				ex.printStackTrace();
				// null reports failure to onPostExecute, and an empty string reports success.
				return null;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// On failure the current videoUrl is streamed instead.
			if (result == null) {
				playOnline(videoUrl);
				return;
			}

			if (player.isPlaying()) {
				// The position of the playing source is kept in progressofvideo so onPrepared can
				// seek the new player to it.
				progressofvideo = player.getCurrentPosition();
				player.stop();
				rlPlayerContainer.removeView(player);
				player = (EasyVideoPlayer) activity
						.getLayoutInflater().inflate(R.layout.player_layout,
								null);
				rlPlayerContainer.addView(player, 0);
				player.setCallback(FragmentSectionsSelectedDetail.this);
				initUIListeners();
				player.start();

				player.setSource(Uri.fromFile(decryptedFile));
				player.setAutoPlay(true);
			} else {
				// Replaces the player the same way as playOnline does, but points it at the
				// decrypted local file.
				rlPlayerContainer.removeView(player);
				player = (EasyVideoPlayer) activity
						.getLayoutInflater().inflate(R.layout.player_layout,
								null);
				rlPlayerContainer.addView(player, 0);
				player.setCallback(FragmentSectionsSelectedDetail.this);
				initUIListeners();
				player.setSource(Uri.fromFile(decryptedFile));
			}
		}
	}

	/**
	 * Body of every worker this fragment starts; the thread name picks the job.
	 * "selected;<vector>" posts the query and hands the response text to queryHandler, while
	 * "<picture>;<viewId>" downloads a picture and posts it to threadHandler.
	 */
	@Override
	public void run() {
		Looper.prepare();
		Thread t = Thread.currentThread();
		String tName = t.getName();
		// Part 0 is the prefix or the picture name, part 1 the vector or the view id.
		String[] strArr = tName.split(";");
		if (strArr[0].equals(TH_SELECTED)) {
			String query = strArr[1];
			HttpParams httpParameters = new BasicHttpParams();

			// Both timeouts are twice ThreadStreams' values, in the milliseconds
			// HttpConnectionParams takes.
			int timeoutConnection = ThreadStreams.CONN_TIMEOUT * 2;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);

			int timeoutSocket = ThreadStreams.SOCK_TIMEOUT * 2;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(MainActivity.API_STREAMS_VECTOR);

			// Add your data
			String jsonStr = "[{\"idProject\": \"" + MainActivity.PID
					+ "\", \"vector\": " + query + "}]";
			// The form has one field, "params", holding a JSON array with the project id and the
			// vector, such as [{"idProject": "<PID>", "vector": [[3, 7]]}].
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("params", jsonStr));

			MLog.log("VECTOR API=" + MainActivity.API_STREAMS_VECTOR);
			MLog.log("VECTOR PARAM=" + jsonStr);

			String responseString = null;
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request

				HttpResponse response = httpclient.execute(httppost);
				// The whole body is buffered and turned into text with the platform default
				// charset.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();

				MLog.log(responseString);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Each failure asks again after a pause, on the main thread, while this screen is
				// attached; an unreachable server is asked every CONN_TIMEOUT milliseconds.
				queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
			} catch (IOException e) {
				e.printStackTrace();
				queryHandler.postDelayed(retryQuery, ThreadStreams.CONN_TIMEOUT);
			}
			// A new client is made for each request, and its connections are released here on
			// success or failure.
			httpclient.getConnectionManager().shutdown();

			// A failed request leaves responseString null and posts nothing; the retry delivers
			// the result instead.
			if (responseString != null) {
				Message msg = new Message();
				msg.obj = responseString;
				queryHandler.sendMessage(msg);
			}
		} else {
			// Picture branch: the pathProcessed name is handed to decodeSampledBitmapFromStream as
			// is, bounded by IMG_TH_MAX_SIZE rather than the IMG_DETAIL_MAX_SIZE used for local
			// files.
			String url = strArr[0];
			// The view id, such as 4000; a non-numeric part throws NumberFormatException.
			int id = Integer.parseInt(strArr[1]);

			Bitmap bmp = new ImageProcessingFunctions()
					.decodeSampledBitmapFromStream(url,
							(MainActivity.IMG_TH_MAX_SIZE),
							(MainActivity.IMG_TH_MAX_SIZE));

			Message msg = new Message();
			msg.obj = bmp;
			msg.what = id;
			// A failed download gives a null bitmap, which threadHandler shows as the icon.
			MLog.log("Sending message to " + id + " width = " + (bmp != null ? bmp.getWidth() : 0));
			threadHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs the query again after a failed request, as long as this screen is still attached.
	 */
	Runnable retryQuery = new Runnable() {
		@Override
		public void run() {
			// Each retry runs prepareQuery, which starts a new request thread.
			if (isAdded())
				prepareQuery();
		}
	};


	/**
	 * Stores the value in RUN_FLAG, as the ZCRunnable interface requires.
	 */
	@Override
	public void setRunFlag(Boolean value) {
		RUN_FLAG = value;
	}

}
