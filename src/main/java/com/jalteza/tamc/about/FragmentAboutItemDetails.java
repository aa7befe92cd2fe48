/*
 * Builds a detail screen for one item of a stream entirely from local database records. It looks
 * up the stream by its server id, then the item records that point at that stream's row. For each
 * item it appends rows to one container: a header picture with a share button, then title,
 * subtitle, media attachment rows, body text, map buttons and contact buttons. The header picture
 * is decoded from device storage when it is there; otherwise it is fetched on a background thread
 * that runs this class's run(). Both paths hand the bitmap to threadHandler in a Message whose
 * what field is the target ImageView's id. While the view is attached the app's sync flag is off.
 */
package com.jalteza.tamc.about;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalteza.tamc.FragmentMeta;
import com.jalteza.tamc.MainActivity;
import com.jalteza.tamc.R;
import com.jalteza.tamc.ZoomImageActivity;
import com.jalteza.tamc.interfaces.ZCFragmentLifecycle;
import com.jalteza.tamc.interfaces.ZCRunnable;
import com.jalteza.tamc.sections.FragmenItemDetailsThirdOnline;
import com.jalteza.tamc.sections.FragmentSectionDownloads;
import com.jalteza.tamc.utilities.ImageProcessingFunctions;
import com.jalteza.tamc.utilities.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as its own Runnable: loadFromLocalDB passes this instance to new Thread, so run() below
 * is the body of every picture download thread it starts.
 */
public class FragmentAboutItemDetails extends FragmentMeta
		implements ZCFragmentLifecycle, ZCRunnable {

	/**
	 * llContainer receives every row built by loadFromLocalDB and is emptied at the start of each
	 * build.
	 */
	LinearLayout llContainer, llShare;

	/**
	 * Both ids are read by loadFromLocalDB during onCreateView, so they must be set before the
	 * fragment's view is created.
	 */
	public int idItem;
	public int idStream;

	/**
	 * View id given to each header ImageView; it is also sent as Message.what so that
	 * threadHandler can find the view with findViewById.
	 */
	int IV_ID_PREFIX = 4000;

	/**
	 * Position, among an item's picture records, of the picture shown in the header and opened in
	 * the zoom screen; it must be below the number of pictures or get() throws
	 * IndexOutOfBoundsException.
	 */
	int picIndex = 0;

	/**
	 * Most recently started download thread; its name carries the picture path and the target view
	 * id as "path;id".
	 */
	Thread thPictDownload;

	/**
	 * Passed to ZoomImageActivity as the IMAGE_INTENT_ZOOMABLE extra.
	 */
	String zoomableStr = "";
	TextView tvShare;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		v = inflater.inflate(R.layout.fragment_policy_itemdetails, container,
				false);

		// The setup steps run in this order because loadFromLocalDB fills llContainer, which
		// initUIHandles looks up first.
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();

		// getResources() throws IllegalStateException when the fragment is not attached to an
		// activity. That failure is swallowed here, and the view is returned holding whatever rows
		// were added before it; other exceptions are not caught.
		try {
			loadFromLocalDB();
		} catch (IllegalStateException e) {

		}

		return v;
	};

	@Override
	public void storeClassVariables() {

	}

	@Override
	public void initUIHandles() {
		llContainer = (LinearLayout) v.findViewById(R.id.ll_container);

	}

	@Override
	public void initUIListeners() {
	}

	@Override
	public void formatUI() {
		// Sync stays switched off while this screen exists; onDetach switches it back on, so the
		// two calls must stay paired.
		activity.app.ENABLE_SYNC = false;
	}

	@Override
	public void setRunFlag(Boolean value) {

	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity.app.ENABLE_SYNC = true;
	}

	/**
	 * Runs three levels of queries, each guarded by dbC.isOpen(). First the stream record is found
	 * by type and server id, and its local row id from retrieveId becomes the foreign key for the
	 * item query. Each item's DB_COL_ID then keys five child queries: pictures, urls, attachments,
	 * locations and contacts. The whole container is rebuilt on every call, including the rebuild
	 * requested through displayHandler.
	 */
	void loadFromLocalDB() {
		ArrayList<HashMap<String, String>> recordsItems = null;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
		map.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idStream));

		String _idStream = null;

		if (dbC.isOpen()) {
			dbC.isAvailale();
			_idStream = dbC.retrieveId(map);
			recordsItems = dbC.retrieveRecords(map);
		}

		HashMap<String, String> mapStream = null;
		mapStream = recordsItems.get(0);
		String s = mapStream.get(MainActivity.DB_COL_NAME);

		map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
		// Items are matched on three columns together: record type, the stream's local row id as
		// foreign key, and the item's server id. Usually that gives one item, but the loop below
		// builds rows for any number.
		map.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
		map.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idItem));

		recordsItems = null;

		if (dbC.isOpen()) {
			dbC.isAvailale();
			recordsItems = dbC.retrieveRecords(map);
		}

		// Clearing first makes repeated calls replace the rows instead of appending a second copy.
		llContainer.removeAllViews();

		llContainer.setBackgroundColor(getResources().getColor(R.color.white));
		llContainer.setPadding(0, 0, 0, MainActivity.BODY_BOTTOM_MARGIN_DP);

		for (int i = 0; i < recordsItems.size(); i++) {
			HashMap<String, String> map2 = recordsItems.get(i);

			String recordId = map2.get(MainActivity.DB_COL_ID);
			final String title = map2.get(MainActivity.DB_COL_TITLE);
			final String sub = map2.get(MainActivity.DB_COL_SUB);
			String content = map2.get(MainActivity.DB_COL_CONTENT);
			// parseLong throws NumberFormatException when the timestamp column is missing or not
			// numeric, and onCreateView does not catch that.
			Long tsLong = Long.parseLong(map2.get(MainActivity.DB_COL_TIMESTAMP));

			// Each child type below is fetched with the same item row id as foreign key and
			// differs only in DB_COL_TYPE.
			map = new HashMap<String, String>();
			map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_PICTURE);
			map.put(MainActivity.DB_COL_FOREIGN_KEY, recordId);

			ArrayList<HashMap<String, String>> recordsPictures = null;

			if (dbC.isOpen()) {
				dbC.isAvailale();
				recordsPictures = dbC.retrieveRecords(map);
			}

			map = new HashMap<String, String>();
			map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
			map.put(MainActivity.DB_COL_FOREIGN_KEY, recordId);

			ArrayList<HashMap<String, String>> recordsUrls = null;

			if (dbC.isOpen()) {
				dbC.isAvailale();
				recordsUrls = dbC.retrieveRecords(map);
			}

			map = new HashMap<String, String>();
			map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ATTACHMENT);
			map.put(MainActivity.DB_COL_FOREIGN_KEY, recordId);

			ArrayList<HashMap<String, String>> recordsAttachments = null;

			if (dbC.isOpen()) {
				dbC.isAvailale();
				recordsAttachments = dbC.retrieveRecords(map);
			}

			map = new HashMap<String, String>();
			map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LOCATION);
			map.put(MainActivity.DB_COL_FOREIGN_KEY, recordId);

			ArrayList<HashMap<String, String>> recordsLocations = null;

			if (dbC.isOpen()) {
				dbC.isAvailale();
				recordsLocations = dbC.retrieveRecords(map);
			}

			map = new HashMap<String, String>();
			map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CONTACT);
			map.put(MainActivity.DB_COL_FOREIGN_KEY, recordId);

			ArrayList<HashMap<String, String>> recordsContacts = null;

			if (dbC.isOpen()) {
				dbC.isAvailale();
				recordsContacts = dbC.retrieveRecords(map);
			}

			int IV_WIDTH = (MainActivity.SCREEN_WIDTH * 3 / 4);
			// Integer division truncates: on a 1080 px wide screen WIDTH_MARGIN is 1080 / 32 = 33,
			// not 33.75. It is used as the side padding of the text rows.
			int WIDTH_MARGIN = (MainActivity.SCREEN_WIDTH / 32);

			int maxWidth = MainActivity.SCREEN_WIDTH - (WIDTH_MARGIN * 2);
			int maxHeight = MainActivity.SCREEN_HEIGHT / 10;

			// Gray full-width row holding the header; the RelativeLayout inside it lets the share
			// button sit on top of the image's corner.
			LinearLayout llRowPicture = new LinearLayout(activity.context);
			llRowPicture.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llRowPicture.setLayoutParams(paramsLL);
			llRowPicture.setBackgroundColor(getResources().getColor(
					R.color.gray));
			llContainer.addView(llRowPicture);

			RelativeLayout rlPicture = new RelativeLayout(activity.context);
			LinearLayout.LayoutParams llPicParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rlPicture.setLayoutParams(llPicParams);
			llRowPicture.addView(rlPicture);

			ImageView iv_item = new ImageView(activity.context);
			RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			iv_item.setLayoutParams(ivParams);
			// The image is capped at a third of the screen height. setMaxHeight only takes effect
			// together with setAdjustViewBounds(true), set a few lines below.
			iv_item.setMaxHeight(MainActivity.SCREEN_HEIGHT / 3);
			iv_item.setBackgroundColor(getResources().getColor(R.color.orange));

			iv_item.setId(IV_ID_PREFIX);
			iv_item.setScaleType(ScaleType.CENTER_CROP);

			// The cover drawable stays in place until a bitmap message reaches threadHandler, and
			// it is put back if that bitmap is null.
			iv_item.setImageDrawable(getResources().getDrawable(R.drawable.cover));
			iv_item.setAdjustViewBounds(true);

			rlPicture.addView(iv_item);

			ArrayList<String> arrPictures = new ArrayList<String>();
			ArrayList<String> arrPicFilepath = new ArrayList<String>();
			String picture = "";
			final String picUrl;

			// The header picture is looked up only when the item has picture records; otherwise
			// the cover image stays. arrPictures keeps the stored relative path and arrPicFilepath
			// the same path under STORAGE_PATH, for example "a.png" becomes STORAGE_PATH +
			// "/a.png".
			if (recordsPictures.size() > 0) {

				for (int j = 0; j < recordsPictures.size(); j++) {
					HashMap<String, String> map3 = recordsPictures.get(j);

					arrPictures.add(map3.get(MainActivity.DB_COL_PATH_ORIG));
					arrPicFilepath.add(MainActivity.STORAGE_PATH + "/"
							+ map3.get(MainActivity.DB_COL_PATH_ORIG));
				}

				MLog.log("Pictures Found : " + arrPictures.size());
				picture = arrPictures.get(picIndex);

				if (picture.length() > 0) {
					MLog.log("Picture = " + picture + ", index = " + picIndex);

					// When the file is already on the device it is decoded on this thread, sampled
					// to fit IMG_DETAIL_MAX_SIZE in both dimensions. The tap-to-zoom listener is
					// attached only in this branch, so a downloaded picture cannot be zoomed until
					// the screen is built again.
					if (activity.checkIfExistsInExternalStorage(picture)) {
						Bitmap bmp = new ImageProcessingFunctions()
								.decodeSampledBitmapFromFile(arrPicFilepath
								.get(picIndex), MainActivity.IMG_DETAIL_MAX_SIZE,
								MainActivity.IMG_DETAIL_MAX_SIZE);

						Message msg = new Message();
						msg.obj = bmp;
						msg.what = IV_ID_PREFIX;

						// The bitmap goes through threadHandler rather than straight into iv_item,
						// so local and downloaded pictures share one display path. The handler is
						// bound to the looper of the thread that constructed the fragment.
						threadHandler.sendMessage(msg);

						iv_item.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// ISGOINGOUTOFAPP is set before each activity this screen
								// launches: zoom, share chooser, maps link and contact insert.
								activity.app.ISGOINGOUTOFAPP = true;
								Intent intent = new Intent(activity,
										ZoomImageActivity.class);
								intent.putExtra(
										ZoomImageActivity.IMAGE_INTENT_KEY,
										arrPicFilepath.get(picIndex));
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
						// The thread name packs the relative picture path and the view id, for
						// example "a.png;4000". run() splits it on ';' to recover both, so a path
						// containing ';' would be cut short.
						thPictDownload = new Thread(this);
						thPictDownload.setName(picture + ";" + IV_ID_PREFIX);
						thPictDownload.start();
					}
				} else {
					// A picture record with an empty path sends a null bitmap, which threadHandler
					// turns into the cover drawable.
					Message msg = new Message();
					msg.obj = null;
					msg.what = IV_ID_PREFIX;
					MLog.log("Sending message to " + msg.what);
					threadHandler.sendMessage(msg);
				}
			}

			// The share button is aligned to the bottom-right corner of the header picture.
			TextView tvShare = new TextView(activity.context);
			RelativeLayout.LayoutParams rParamsTvShare = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rParamsTvShare.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			rParamsTvShare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);

			tvShare.setLayoutParams(rParamsTvShare);
			tvShare.setGravity(Gravity.LEFT);
			tvShare.setTypeface(activity.tf);

			// The button shows a single glyph from the custom typeface activity.tf rather than an
			// image.
			tvShare.setText(Character.toString(MainActivity.FONT_CHAR_SHARE));

			tvShare.setLineSpacing(0f, 1);
			tvShare.setPadding(MainActivity.SPACING, MainActivity.SPACING,
					MainActivity.SPACING, MainActivity.SPACING);
			tvShare.setBackgroundColor(getResources().getColor(R.color.orange));
			tvShare.setTextColor(getResources().getColor(R.color.light_gray));

			// The one-argument setTextSize uses sp units, so this matches the title's
			// TEXT_SIZE_TITLE + 2 sp.
			tvShare.setTextSize(MainActivity.TEXT_SIZE_TITLE + 2);

			rlPicture.addView(tvShare);
			// picUrl is the relative picture path, or "" when the item has no pictures; the player
			// and download screens receive it.
			picUrl = picture;
			tvShare.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					activity.app.ISGOINGOUTOFAPP = true;

					// The shared text is the title, subtitle, SHARE_ITEM_POSTFIX and a store link
					// built from MARKET_URL_PREFIX_2 plus this app's package name, separated by
					// blank lines; the title is also the subject and the chooser heading.
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					String shareBody = "";

					shareBody += title + "\n\n";
					shareBody += sub + "\n\n";
					shareBody += MainActivity.SHARE_ITEM_POSTFIX + "\n\n";
					shareBody += "Download Link: " + MainActivity.MARKET_URL_PREFIX_2
							+ activity.context.getPackageName();
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							shareBody);
					startActivity(Intent.createChooser(sharingIntent, title));
				}
			});

			// row 1
			TextView tvTitle = new TextView(activity.context);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tvTitle.setLayoutParams(titleParams);
			tvTitle.setPadding(WIDTH_MARGIN, MainActivity.SPACING, WIDTH_MARGIN, MainActivity.SPACING * 2);
			tvTitle.setTextColor(getResources()
					.getColor(R.color.light_black));
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE + 2);
			tvTitle.setText(title);
			// The title is cut to two lines and the subtitle to four, with an ellipsis at the end.
			tvTitle.setMaxLines(2);
			tvTitle.setEllipsize(TruncateAt.END);
			llContainer.addView(tvTitle);

			TextView tvSub = new TextView(activity.context);
			LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tvSub.setLayoutParams(subParams);
			tvSub.setPadding(WIDTH_MARGIN, 0, WIDTH_MARGIN, MainActivity.SPACING * 2);
			tvSub.setTextColor(getResources()
					.getColor(R.color.gray));
			tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);
			tvSub.setText(sub);
			tvSub.setMaxLines(4);
			tvSub.setEllipsize(TruncateAt.END);
			llContainer.addView(tvSub);

			// row 2

			MLog.log("Url Size : " + recordsUrls.size());
			MLog.log("Attachment Size : " + recordsAttachments.size());

			for (int x = 0; x < recordsAttachments.size(); x++) {

				HashMap<String, String> mapNewAtt = recordsAttachments.get(x);
				String metaStr = mapNewAtt.get(MainActivity.DB_COL_URL);

				if (!metaStr.startsWith("http://")
						&& !metaStr.startsWith("https://"))
					metaStr = "http://" + metaStr;

				final String link = metaStr;

				// Only links ending in "mp4", "MP4", "mp3" or "MP3" get a row; any other ending,
				// including mixed case such as "Mp4", adds nothing for that attachment.
				if (link.endsWith("mp4") || link.endsWith("MP4")
						|| link.endsWith("mp3") || link.endsWith("MP3")) {

					// The local video record is matched on the stream id, item id and attachment
					// index x in EXTRA_2 to EXTRA_4, together with the link and the VIDEO type.
					HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
					mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2,
							String.valueOf(idStream));
					mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3,
							String.valueOf(idItem));
					mapRecordVideoTitleType
							.put(MainActivity.DB_COL_EXTRA_4, String.valueOf(x));

					mapRecordVideoTitleType.put(MainActivity.DB_COL_URL, link);

					mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE,
							MainActivity.DB_RECORD_TYPE_VIDEO);

					ArrayList<HashMap<String, String>> recordsVideo = null;

					if (dbC != null && dbC.isOpen()) {
						dbC.isAvailale();
						recordsVideo = dbC.retrieveRecords(mapRecordVideoTitleType);
					}

					MLog.log("Local Records = " + recordsVideo.size());
					int percent;
					String encryptedPath = "";
					// The attachment index x is what both the player and the download screen
					// receive as Productitems_idProductitems, converted to a string.
					final int Productitems_idProductitems=x;
					LinearLayout llButton = new LinearLayout(activity.context);
					llButton.setOrientation(LinearLayout.HORIZONTAL);
					llButton.setGravity(Gravity.LEFT);
					LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					llButtonParams.setMargins(WIDTH_MARGIN, MainActivity.SPACING, WIDTH_MARGIN,
							MainActivity.SPACING);
					llButton.setBackgroundColor(activity.getResources()
							.getColor(R.color.color_yellow));
					llButton.setLayoutParams(llButtonParams);

					// With matching video records, the last record wins for EXTRA_1 (download
					// percent) and EXTRA_5 (encrypted path). A null value or the text "null"
					// counts as 0, so "45" is passed on as "45" and a missing value as "0".
					if (recordsVideo.size() > 0) {
						String is_downloaded = null;
						for (int l = 0; l < recordsVideo.size(); l++) {
							HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo
									.get(l);
							is_downloaded = mapRecordVideoTitleType1
									.get(MainActivity.DB_COL_EXTRA_1);
							encryptedPath = mapRecordVideoTitleType1
									.get(MainActivity.DB_COL_EXTRA_5);
						}
						MLog.log("Is Downloaded : " + is_downloaded);
					
						if (!(is_downloaded == null || "null".equals(is_downloaded)))
							percent = Integer.parseInt(is_downloaded);
						else
							percent = 0;
						final int percentt = percent;

						String encryptedPathFinal = encryptedPath;
						final String title1 = mapNewAtt.get(MainActivity.DB_COL_CAPTION);
						String attachLink1 = "";
						// Looks for another attachment with the same caption at a different index;
						// the last such one wins, and its URL is passed as both attachmentUrl and
						// subTItleURL. For example, with captions "Intro" at index 0 (an mp4) and
						// "Intro" at index 1 (another file type), the row for index 0 carries
						// index 1's URL, and index 1 gets no row of its own.
						for (int w = 0; w < recordsAttachments.size(); w++) {
							HashMap<String, String> mapNew = new HashMap<String, String>();

							mapNew = recordsAttachments.get(w);
							if (w != x) {
								if ((mapNew.get(MainActivity.DB_COL_CAPTION)).equals(title1)) {
									attachLink1 = (mapNew.get(MainActivity.DB_COL_URL));
									;
								}
							}
						}
						final String encryptedPathFinal1=encryptedPathFinal;
						final  String attachLink=attachLink1;
						// Tapping the row opens the player fragment in R.id.ll_down, but only when
						// maximizeContainer(true) returns true. Unlike the download screen, it is
						// not put on the back stack.
						llButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								MLog.log("Opening Video Player : " + link);

								FragmenItemDetailsThirdOnline fragmenItemDetailsThirdOnline = new FragmenItemDetailsThirdOnline();
								fragmenItemDetailsThirdOnline.idItem = idItem;
								fragmenItemDetailsThirdOnline.idStream = idStream;
								fragmenItemDetailsThirdOnline.title = title;
								fragmenItemDetailsThirdOnline.attachmentUrl = attachLink;
								fragmenItemDetailsThirdOnline.subTItleURL = attachLink;
								fragmenItemDetailsThirdOnline.videoCaption = title1;
								fragmenItemDetailsThirdOnline.videoUrl = link;
								fragmenItemDetailsThirdOnline.percentDownload=""+percentt;
								fragmenItemDetailsThirdOnline.encryptedPath=encryptedPathFinal1;
								fragmenItemDetailsThirdOnline.pictureUrl=picUrl;
								fragmenItemDetailsThirdOnline.Productitems_idProductitems=String.valueOf(Productitems_idProductitems);

								Boolean ret = activity
										.maximizeContainer(true);
								if (ret) {
									MLog.log("Return : " + ret);
									activity.fragMgr.beginTransaction()
											.add(R.id.ll_down,
													fragmenItemDetailsThirdOnline,
													MainActivity.SCREEN_SECTION_ITEM_PLAYER)
											.commit();
								}
							}
						});

					} else {
						// no local records
						
						
						String encryptedPathFinal = encryptedPath;
						// Without a local video record, encryptedPath keeps its initial "" and the
						// player gets an empty percentDownload instead of a number.
						final String title1 = mapNewAtt.get(MainActivity.DB_COL_CAPTION);
						String attachLink1 = "";
						for (int w = 0; w < recordsAttachments.size(); w++) {
							HashMap<String, String> mapNew = new HashMap<String, String>();

							mapNew = recordsAttachments.get(w);
							if (w != x) {
								if ((mapNew.get(MainActivity.DB_COL_CAPTION)).equals(title1)) {
									attachLink1 = (mapNew.get(MainActivity.DB_COL_URL));
									;
								}
							}
						}
						final String encryptedPathFinal1=encryptedPathFinal;
						final  String attachLink=attachLink1;
						llButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								MLog.log("Opening Video Player : " + link);

								FragmenItemDetailsThirdOnline fragmenItemDetailsThirdOnline = new FragmenItemDetailsThirdOnline();
								fragmenItemDetailsThirdOnline.idItem = idItem;
								fragmenItemDetailsThirdOnline.idStream = idStream;
								fragmenItemDetailsThirdOnline.title = title;
								fragmenItemDetailsThirdOnline.attachmentUrl = attachLink;
								fragmenItemDetailsThirdOnline.subTItleURL = attachLink;
								fragmenItemDetailsThirdOnline.videoCaption = title1;
								fragmenItemDetailsThirdOnline.videoUrl = link;
								fragmenItemDetailsThirdOnline.percentDownload="";
								fragmenItemDetailsThirdOnline.encryptedPath=encryptedPathFinal1;
								fragmenItemDetailsThirdOnline.pictureUrl=picUrl;
								fragmenItemDetailsThirdOnline.Productitems_idProductitems=String.valueOf(Productitems_idProductitems);

								Boolean ret = activity
										.maximizeContainer(true);
								if (ret) {
									MLog.log("Return : " + ret);
									activity.fragMgr.beginTransaction()
											.add(R.id.ll_down,
													fragmenItemDetailsThirdOnline,
													MainActivity.SCREEN_SECTION_ITEM_PLAYER)
											.commit();
								}
							}
						});

					}

					// Each media row holds a play icon, the caption in a fixed width of three
					// fifths of the screen (648 px on a 1080 px screen) on a single line, and a
					// download icon.
					ImageView ivIcon = new ImageView(activity.context);
					LinearLayout.LayoutParams ivIconParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					ivIconParams.gravity = Gravity.LEFT;
					ivIcon.setLayoutParams(ivIconParams);
					ivIcon.setPadding(0, MainActivity.SPACING / 2, 0, MainActivity.SPACING / 2);
					ivIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.play));
					ivIcon.setCropToPadding(true);
					llButton.addView(ivIcon);

					TextView tvText = new TextView(activity.context);
					LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
							(MainActivity.SCREEN_WIDTH * 3) / 5,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					tvTextParams.gravity = Gravity.LEFT;
					tvText.setLayoutParams(tvTextParams);
					tvText.setPadding(MainActivity.SPACING / 2, MainActivity.SPACING / 2, MainActivity.SPACING / 2,
							MainActivity.SPACING / 2);
					tvText.setTextColor(getResources().getColor(R.color.black));
					tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							MainActivity.TEXT_SIZE_LARGE);
					tvText.setText(mapNewAtt.get(MainActivity.DB_COL_CAPTION));
					tvText.setGravity(Gravity.LEFT);
					tvText.setLines(1);
					llButton.addView(tvText);

					ImageView ivDl = new ImageView(activity.context);
					LinearLayout.LayoutParams ivDlParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.MATCH_PARENT);
					ivDlParams.gravity = Gravity.RIGHT;
					ivDl.setLayoutParams(ivDlParams);
					ivDl.setPadding(0, MainActivity.SPACING / 2, 0, MainActivity.SPACING / 2);
					ivDl.setImageDrawable(getResources().getDrawable(
							R.drawable.download));
					ivDl.setCropToPadding(true);
					llButton.addView(ivDl);
						
					
					// The video records are read a second time for the download icon's listener,
					// giving the same percent and encrypted path as the row's player listener
					// above.
					if (recordsVideo.size() > 0) {
					
							String is_downloaded = null;
							
							
							for (int k = 0; k < recordsVideo.size(); k++) {
								HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo
										.get(k);
								is_downloaded = mapRecordVideoTitleType1
										.get(MainActivity.DB_COL_EXTRA_1);
								encryptedPath = mapRecordVideoTitleType1
										.get(MainActivity.DB_COL_EXTRA_5);
							}
							MLog.log("Is Downloaded : " + is_downloaded);
						
							if (is_downloaded != null && !is_downloaded.equals("null"))
								percent = Integer.parseInt(is_downloaded);
							else
								percent = 0;
						final int percentt = percent;

						String encryptedPathFinal = encryptedPath;
						final String title1 = mapNewAtt.get(MainActivity.DB_COL_CAPTION);
						String attachLink1 = "";
						for (int w = 0; w < recordsAttachments.size(); w++) {
							HashMap<String, String> mapNew = new HashMap<String, String>();

							mapNew = recordsAttachments.get(w);
							if (w != x) {
								if ((mapNew.get(MainActivity.DB_COL_CAPTION)).equals(title1)) {
									attachLink1 = (mapNew.get(MainActivity.DB_COL_URL));
									;
								}
							}
						}
						final String encryptedPathFinal1=encryptedPathFinal;
						final  String attachLink=attachLink1;
						// The download screen is added into R.id.ll_body and put on the back
						// stack, so Back returns here. Because of the ending check above, opt is
						// always "V" for mp4 links and "A" for mp3 links.
						ivDl.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								MLog.log("Download Clicked");

		
								FragmentTransaction fragmentTransaction3 = activity.fragMgr
										.beginTransaction();
								FragmentSectionDownloads fragment3 = new FragmentSectionDownloads();
								fragment3.idItem = idItem;
								fragment3.idStream = idStream;

								if (link.endsWith("MP4") || link.endsWith("mp4"))
									fragment3.opt = "V";
								else if (link.endsWith("MP3") || link.endsWith("mp3"))
									fragment3.opt = "A";

								fragment3.title = title;
								// desc1 is set only when a local video record exists; the branch
								// without one leaves it unset and passes an empty percentDownload.
								fragment3.desc1 = sub;
								fragment3.attachmentUrl = attachLink;
								fragment3.subTItleURL = attachLink;
								fragment3.videoCaption = title1;
								fragment3.videoUrl = link;
								fragment3.percentDownload =""+ percentt;
								fragment3.encryptedPath=encryptedPathFinal1;
								fragment3.pictureUrl=picUrl;
								fragment3.Productitems_idProductitems=String.valueOf(Productitems_idProductitems);

								fragmentTransaction3
										.add(R.id.ll_body,
												fragment3,
												MainActivity.SCREEN_SECTION_DOWNLOAD)

										.addToBackStack(MainActivity.SCREEN_SECTION_DOWNLOAD)
										.commit();
							}
						});
					} else {
						
						for (int k = 0; k < recordsVideo.size(); k++) {
							HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo
									.get(k);
				String			is_downloaded = mapRecordVideoTitleType1
									.get(MainActivity.DB_COL_EXTRA_1);
							encryptedPath = mapRecordVideoTitleType1
									.get(MainActivity.DB_COL_EXTRA_5);
						}
						
						

						String encryptedPathFinal = encryptedPath;
						final String title1 = mapNewAtt.get(MainActivity.DB_COL_CAPTION);
						String attachLink1 = "";
						for (int w = 0; w < recordsAttachments.size(); w++) {
							HashMap<String, String> mapNew = new HashMap<String, String>();

							mapNew = recordsAttachments.get(w);
							if (w != x) {
								if ((mapNew.get(MainActivity.DB_COL_CAPTION)).equals(title1)) {
									attachLink1 = (mapNew.get(MainActivity.DB_COL_URL));
									;
								}
							}
						}
						final String encryptedPathFinal1=encryptedPathFinal;
						final  String attachLink=attachLink1;
					
						ivDl.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								MLog.log("Download Clicked");

								
								FragmentTransaction fragmentTransaction3 = activity.fragMgr
										.beginTransaction();
								FragmentSectionDownloads fragment3 = new FragmentSectionDownloads();
								fragment3.idItem = idItem;
								fragment3.idStream = idStream;

								if (link.endsWith("MP4") || link.endsWith("mp4"))
									fragment3.opt = "V";
								else if (link.endsWith("MP3") || link.endsWith("mp3"))
									fragment3.opt = "A";

								fragment3.title = title;
								fragment3.attachmentUrl = attachLink;
								fragment3.subTItleURL = attachLink;
								fragment3.videoCaption = title1;
								fragment3.videoUrl = link;
								fragment3.percentDownload = "";
								fragment3.encryptedPath=encryptedPathFinal1;
								fragment3.pictureUrl=picUrl;
								fragment3.Productitems_idProductitems=String.valueOf(Productitems_idProductitems);

								fragmentTransaction3
										.add(R.id.ll_body,
												fragment3,
												MainActivity.SCREEN_SECTION_DOWNLOAD)

										.addToBackStack(MainActivity.SCREEN_SECTION_DOWNLOAD)
										.commit();
							}
						});

					}
					llContainer.addView(llButton);
				}
			}

			// end of row 2

			// row 3

			content = content.replace("<br />", "\n");
			// Just above, each exact "<br />" in the content was turned into a newline; other
			// spellings of that tag and other markup stay as literal text. The 1.5 line-spacing
			// multiplier spreads the body text out.
			TextView tvContent = new TextView(activity.context);
			tvContent.setTextColor(getResources().getColor(
					R.color.gray));
			tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					MainActivity.TEXT_SIZE_TILE + 2);
			tvContent.setText(content);
			tvContent.setPadding(WIDTH_MARGIN, MainActivity.SPACING, WIDTH_MARGIN,
					MainActivity.SPACING * 2);
			tvContent.setLineSpacing(0f, 1.5f);
			llContainer.addView(tvContent);

			// row 4

			for (int k = 0; k < recordsLocations.size(); k++) {
				HashMap<String, String> map1 = recordsLocations.get(k);

				// Spaces are stripped before the value is appended to MAPS_PREFIX, so "12.3, 45.6"
				// becomes "12.3,45.6". The resulting URI is opened with ACTION_VIEW by whatever
				// app handles it.
				String metaStr = map1.get(MainActivity.DB_COL_LOCATION);
				metaStr = metaStr.replaceAll(" ", "");
				final String location = MainActivity.MAPS_PREFIX + metaStr;

				LinearLayout llButton = new LinearLayout(activity.context);
				llButton.setOrientation(LinearLayout.HORIZONTAL);
				llButton.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				llButtonParams.setMargins(MainActivity.SPACING,
						MainActivity.SPACING, MainActivity.SPACING,
						MainActivity.SPACING);
				llButton.setBackgroundDrawable(activity.getResources()
						.getDrawable(
								R.drawable.dark_shadow_background));
				llButton.setLayoutParams(llButtonParams);

				llButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.app.ISGOINGOUTOFAPP = true;
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(location));
						startActivity(browserIntent);
					}
				});

				TextView tvIcon = new TextView(activity.context);
				LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Both cells have zero width and weights 1 and 6, so the icon takes one seventh of
				// the row's free width and the caption six sevenths. The contact rows below use
				// the same split.
				tvIconParams.weight = 1;
				tvIcon.setLayoutParams(tvIconParams);
				tvIcon.setPadding(MainActivity.SPACING,
						MainActivity.SPACING, MainActivity.SPACING,
						MainActivity.SPACING);
				tvIcon.setTextColor(getResources()
						.getColor(R.color.white));
				tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						MainActivity.TEXT_SIZE_TILE);
				tvIcon.setText(Character
						.toString(MainActivity.FONT_CHAR_LOCATION));

				tvIcon.setTypeface(activity.tf);
				tvIcon.setGravity(Gravity.CENTER);
				llButton.addView(tvIcon);

				TextView tvText = new TextView(activity.context);
				LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT);
				tvTextParams.weight = 6;
				tvText.setLayoutParams(tvTextParams);
				tvText.setPadding(MainActivity.SPACING,
						MainActivity.SPACING, MainActivity.SPACING,
						MainActivity.SPACING);
				tvText.setTextColor(getResources()
						.getColor(R.color.white));
				tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						MainActivity.TEXT_SIZE_TILE);
				tvText.setText(map1.get(MainActivity.DB_COL_CAPTION));
				tvText.setGravity(Gravity.CENTER);
				tvText.setLines(2);
				llButton.addView(tvText);

				llContainer.addView(llButton);

			}

			// retrieving contact info

			for (int m = 0; m < recordsContacts.size(); m++) {
				// Each contact row opens the system insert-contact screen prefilled with the name,
				// the email as a work address and the phone as a work number; nothing is saved
				// unless the user confirms there.
				HashMap<String, String> map5 = recordsContacts.get(m);

				final String name = map5.get(MainActivity.DB_COL_NAME);
				final String email = map5.get(MainActivity.DB_COL_EMAIL);
				final String phone = map5.get(MainActivity.DB_COL_PHONE);

				LinearLayout llButton = new LinearLayout(activity.context);
				llButton.setOrientation(LinearLayout.HORIZONTAL);
				llButton.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				llButtonParams.setMargins(MainActivity.SPACING,
						MainActivity.SPACING, MainActivity.SPACING,
						MainActivity.SPACING);
				llButton.setBackgroundDrawable(activity.getResources()
						.getDrawable(
								R.drawable.dark_shadow_background));
				llButton.setLayoutParams(llButtonParams);

				llButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						activity.app.ISGOINGOUTOFAPP = true;
						Intent intent = new Intent(Intent.ACTION_INSERT);
						intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

						intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
								email)
								.putExtra(ContactsContract.Intents.Insert.NAME,
										name)
								.putExtra(
										ContactsContract.Intents.Insert.EMAIL_TYPE,
										ContactsContract.CommonDataKinds.Email.TYPE_WORK)
								.putExtra(ContactsContract.Intents.Insert.PHONE,
										phone)
								.putExtra(
										ContactsContract.Intents.Insert.PHONE_TYPE,
										ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

						startActivity(intent);
					}
				});

				TextView tvIcon = new TextView(activity.context);
				LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT);
				tvIconParams.weight = 1;
				tvIcon.setLayoutParams(tvIconParams);
				tvIcon.setPadding(MainActivity.SPACING,
						MainActivity.SPACING, MainActivity.SPACING,
						MainActivity.SPACING);
				tvIcon.setTextColor(getResources()
						.getColor(R.color.white));
				tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						MainActivity.TEXT_SIZE_TILE);

				tvIcon.setText(Character
						.toString(MainActivity.FONT_CHAR_CONTACT));

				tvIcon.setTypeface(activity.tf);
				tvIcon.setGravity(Gravity.CENTER);
				llButton.addView(tvIcon);

				TextView tvText = new TextView(activity.context);
				LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT);
				tvTextParams.weight = 6;
				tvText.setLayoutParams(tvTextParams);
				tvText.setPadding(MainActivity.SPACING,
						MainActivity.SPACING, MainActivity.SPACING,
						MainActivity.SPACING);
				tvText.setTextColor(getResources()
						.getColor(R.color.white));
				tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						MainActivity.TEXT_SIZE_TILE);
				tvText.setText(map5.get(MainActivity.DB_COL_NAME));
				tvText.setGravity(Gravity.CENTER);
				tvText.setLines(2);
				llButton.addView(tvText);

				llContainer.addView(llButton);
			}

		}
	}

	/**
	 * Message code 2 rebuilds the whole screen from the local database; other codes are ignored.
	 */
	protected Handler displayHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// reload the screen from the local database
			case 2:
				loadFromLocalDB();
				break;
			}
		}
	};

	/**
	 * msg.what names the ImageView to update, looked up in this fragment's view v. A non-null
	 * bitmap is shown as is, and a null one restores the cover drawable.
	 */
	protected Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap bmp = (Bitmap) msg.obj;
			if (bmp != null) {
				MLog.log("Displaying = " + msg.what);
				ImageView iv = (ImageView) v.findViewById(msg.what);
				iv.setImageBitmap(bmp);
			} else {
				ImageView iv = (ImageView) v.findViewById(msg.what);
				iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.cover));
			}
		}
	};

	@Override
	public void run() {
		Looper.prepare();

		Bitmap bmp = null;
		int id = -1;
		Thread t = Thread.currentThread();
		// The thread name is split on ';': "a.png;4000" gives posterName "a.png" and view id 4000.
		String posterName = t.getName();
		String[] nameParts = posterName.split(";");
		posterName = nameParts[0];

		// The picture is fetched from UPLOADS plus the relative path and sampled to
		// IMG_DETAIL_MAX_SIZE in both dimensions.
		String url = MainActivity.UPLOADS + "/" + posterName;

		bmp = new ImageProcessingFunctions().decodeSampledBitmapFromStream(
				url, MainActivity.IMG_DETAIL_MAX_SIZE, MainActivity.IMG_DETAIL_MAX_SIZE);

		// A name without ';' has no view id, so the message is sent with what set to -1.
		if (nameParts.length > 1) {
			id = Integer.parseInt(nameParts[1]);
			Message msg = new Message();
			msg.obj = bmp;
			msg.what = id;
			MLog.log("Sending message to " + id);
			threadHandler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = -1;
			MLog.log("Sending message to -1");
			threadHandler.sendMessage(msg);
		}

		// After the bitmap is posted it is saved under STORAGE_PATH with the same relative name. A
		// later build of this screen then finds it through checkIfExistsInExternalStorage and
		// decodes it locally instead of downloading it again.
		String filePath = MainActivity.STORAGE_PATH + "/" + posterName;
		File file = new File(filePath);

		if (file.exists()) {
			file.delete();
		}

		// try-with-resources closes the stream whether compress succeeds or throws.
		try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
			// PNG is lossless, so the quality argument of 90 has no effect. A failed download (a
			// null bitmap) or write is printed and leaves no file, so the picture is fetched again
			// next time.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		}
	}
}
