/*
 * onCreate follows a fixed order: static URLs, metrics, fonts and the database first; then view
 * handles, listeners and styling; then a background sync thread; and last the first screen.
 * Screens replace each other in ll_body through openScreen, which records the header to show with
 * them. A hierarchy listener and a back stack listener keep those headers right when Back returns
 * to a screen. The player and online detail screens live in ll_down inside flDown, whose layout
 * params switch between full screen, a small window and an audio bar. onBackPressed closes those
 * overlays first, then the sidebar, then search, and only then pops screens.
 */
package com.jalteza.tamc;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalteza.tamc.about.FragmentAboutItemDetails;
import com.jalteza.tamc.classes.AttatchmentVideo;
import com.jalteza.tamc.interfaces.ZCActivityLifecycle;
import com.jalteza.tamc.loading.ThreadStreams;
import com.jalteza.tamc.sections.FragmenItemDetailsSecondOnline;
import com.jalteza.tamc.sections.FragmentSectionItemDetails;
import com.jalteza.tamc.sections.FragmentSectionPlayer;
import com.jalteza.tamc.sections.FragmentSectionsSearched;
import com.jalteza.tamc.sections.FragmentSectionsSelected;
import com.jalteza.tamc.utilities.DBController;
import com.jalteza.tamc.utilities.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;

/**
 * The app's start: the header with menu, back and search, the sidebar of lists, the body
 * (ll_body) that holds the list and detail screens, and the overlay (flDown, holding ll_down) for
 * the player and the online details. Launched with Intent extras it opens that screen at once:
 * FILTER (with searchString and ID) a list, idStream and idItem (with Productitems_idProductitems
 * and IS_OFFLINE) a synced item.
 */
public class MainActivity extends Activity implements ZCActivityLifecycle {

	// Server: the base is the string resource server_url, read in storeClassVariables
	public static String SERVER_URL = "";
	/**
	 * These URLs stay empty until storeClassVariables builds them from SERVER_URL during onCreate.
	 */
	public static String API_STREAMS = "";
	public static String API_STREAMS_SEARCH = "";
	public static String API_STREAMS_SEARCH_EXTRA1 = "";
	public static String API_STREAMS_SEARCH_EXTRA6 = "";
	public static String API_STREAMS_VECTOR = "";
	public static String UPLOADS = "";
	public static final String PID = "1";

	// The about page's stream and item on the server
	public static final int ABOUT_STREAM_ID = 100;
	public static final int ABOUT_ITEM_ID = 1000;

	// Device and layout metrics, set in storeClassVariables
	public static String STORAGE_PATH = "";
	/**
	 * Defaults used only until storeClassVariables replaces them with pixel values for this
	 * device.
	 */
	public static int SCREEN_WIDTH = 480;
	public static int SCREEN_HEIGHT = 800;
	public static int SPACING = 16;
	public static int BODY_BOTTOM_MARGIN_DP = 64;
	public static final int TEXT_SIZE_LARGE = 18;
	public static final int TEXT_SIZE_TITLE = 14;
	public static final int TEXT_SIZE_TILE = 12;
	public static final int IMG_DETAIL_MAX_SIZE = 800;
	public static final int IMG_TH_MAX_SIZE = 200;

	// Database columns; URL and CAPTION are also the keys of the server's url and attachment objects
	public static final String DB_COL_ID = "_id";
	public static final String DB_COL_TYPE = "type";
	public static final String DB_COL_SRV_ID = "srv_id";
	public static final String DB_COL_FOREIGN_KEY = "foreign_key";
	public static final String DB_COL_NAME = "name";
	public static final String DB_COL_TITLE = "title";
	public static final String DB_COL_SUB = "sub";
	public static final String DB_COL_CONTENT = "content";
	public static final String DB_COL_TIMESTAMP = "timestamp";
	public static final String DB_COL_EXTRA_1 = "extra_1";
	public static final String DB_COL_EXTRA_2 = "extra_2";
	public static final String DB_COL_EXTRA_3 = "extra_3";
	public static final String DB_COL_EXTRA_4 = "extra_4";
	public static final String DB_COL_EXTRA_5 = "extra_5";
	public static final String DB_COL_EXTRA_6 = "extra_6";
	public static final String DB_COL_EXTRA_7 = "extra_7";
	public static final String DB_COL_EXTRA_10 = "extra_10";
	public static final String DB_COL_PATH_ORIG = "path_orig";
	public static final String DB_COL_PATH_PROC = "path_proc";
	public static final String DB_COL_PATH_TH = "path_th";
	public static final String DB_COL_URL = "url";
	public static final String DB_COL_CAPTION = "caption";
	public static final String DB_COL_LOCATION = "location";
	public static final String DB_COL_EMAIL = "email";
	public static final String DB_COL_PHONE = "phone";
	public static final String DB_COL_CART_ITEM_SRV_ID = "cart_item_srv_id";
	public static final String DB_COL_CART_ITEM_STREAM_SRV_ID = "cart_item_stream_srv_id";

	// Record types (DB_COL_TYPE)
	public static final String DB_RECORD_TYPE_STREAM = "stream";
	public static final String DB_RECORD_TYPE_ITEM = "item";
	public static final String DB_RECORD_TYPE_PICTURE = "picture";
	public static final String DB_RECORD_TYPE_URL = "url";
	public static final String DB_RECORD_TYPE_ATTACHMENT = "attachment";
	public static final String DB_RECORD_TYPE_LOCATION = "location";
	public static final String DB_RECORD_TYPE_CONTACT = "contact";
	public static final String DB_RECORD_TYPE_LIKE = "like";
	public static final String DB_RECORD_TYPE_FAVOURITE = "favourite";
	public static final String DB_RECORD_TYPE_VIDEO = "video";
	public static final String DB_RECORD_TYPE_SUBTITLE = "subtitle";
	public static final String DB_RECORD_TYPE_NOW_PLAYING = "now_playing";

	// Glyphs of the icon font tf
	public static final char FONT_CHAR_SHARE = '\u21AA';
	public static final char FONT_CHAR_PLAY = '\u25B6';
	public static final char FONT_CHAR_MUSIC = '\u266B';
	public static final char FONT_CHAR_URL = '\u2197';
	public static final char FONT_CHAR_ATTACHMENT = '\u2709';
	public static final char FONT_CHAR_LOCATION = '\u2691';
	public static final char FONT_CHAR_CONTACT = '\u260E';

	// Fragment tags
	public static final String SCREEN_SECTION_CATEGORIES = "section_categories";
	public static final String SCREEN_SECTION_ITEM_DETAILS = "section_item_details";
	public static final String SCREEN_SECTION_ITEM_PLAYER = "section_item_player";
	public static final String SCREEN_SECTION_DOWNLOAD = "section_download";
	public static final String SCREEN_BROWSER = "browser";

	public static final String MSG_OK = "OK";
	public static final String MSG_YES = "Yes";
	public static final String MSG_NO = "No";
	public static final String MSG_CONFIRM = "Are you sure?";
	public static final String MSG_PRODUCT_NOT_AVAILABLE = "Not available without an internet connection";

	public static final String SHARE_SUBJECT = "Listen with this app";
	public static final String SHARE_CONTENT = "Stories and songs to listen to and watch. Download Link: ";
	public static final String SHARE_ITEM_POSTFIX = "Shared from the app";
	public static final String MARKET_URL_PREFIX_2 = "https://play.google.com/store/apps/details?id=";
	public static final String MAPS_PREFIX = "geo:0,0?q=";
	public static final String PLAYER_STATE_PLAYING = "playing";

	// The sidebar's list entries and the FILTER each opens
	static final int[] SIDE_IDS = { R.id.tv_side_liked, R.id.tv_side_abhijat, R.id.tv_side_anubhav, R.id.tv_side_bal, R.id.tv_side_rahasya };
	/**
	 * Must stay the same length as SIDE_IDS; entry i of SIDE_IDS opens FILTER SIDE_FILTERS[i], so
	 * tv_side_abhijat opens 3, the list openFirstScreen uses by default.
	 */
	static final int[] SIDE_FILTERS = { 1, 3, 4, 5, 6 };

	public Context context;
	public TamcApp app;
	public FragmentManager fragMgr;
	public DBController dbC;
	public Typeface tf, tfNormal, tfBold;

	public ImageView ivHeadMenu, ivHeadSearch, ivHeadBack;
	public TextView tvHeadTitle;
	public LinearLayout llSearch;
	public RelativeLayout rlSidebarC;
	public FrameLayout flDown;

	/**
	 * closePlayer resets IS_AUDIO, IS_PLAYER_BIG and STOP_BACK; while STOP_BACK is true, Back
	 * leaves an open overlay in ll_down as it is.
	 */
	public Boolean IS_AUDIO = false;
	/**
	 * Refreshed in storeClassVariables and on every resume.
	 */
	public Boolean IS_CONNECTED = false;
	public Boolean IS_LIST = true;
	public Boolean IS_PLAYER_BIG = false;
	public Boolean STOP_BACK = false;
	public String lastCreatedActivity = "";
	public int searchFlag = 0;

	EditText etSearch;
	ThreadStreams threadStreams;
	// The header each screen of ll_body shows, put back when Back returns to it; the back stack's
	// size after its last change
	WeakHashMap<Fragment, Runnable> headers = new WeakHashMap<Fragment, Runnable>();
	/**
	 * Lets onChildViewAdded tell a screen that was just opened (count grew or stayed the same)
	 * from one that Back re-created (count fell).
	 */
	int backStackCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The order matters: DBController needs context, the listeners need the handles, formatUI
		// needs tfBold, and openFirstScreen needs all of them.
		storeContext();
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();

		threadStreams = new ThreadStreams(this);
		// Runs ThreadStreams on its own thread named "sync"; onDestroy calls setRunFlag(false) on
		// it.
		new Thread(threadStreams, "sync").start();

		// Null when the activity is launched without extras, which opens the default list.
		openFirstScreen(getIntent().getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Connectivity can change while the activity is paused, so it is checked again on every
		// resume.
		checkConnection();
	}

	@Override
	protected void onDestroy() {
		threadStreams.setRunFlag(false);
		super.onDestroy();
	}

	@Override
	public void storeContext() {
		context = this;
		// The cast throws ClassCastException unless the application object is a TamcApp.
		app = (TamcApp) getApplication();
		fragMgr = getFragmentManager();
	}

	@Override
	public void storeClassVariables() {
		SERVER_URL = getString(R.string.server_url);
		API_STREAMS = SERVER_URL + "/api/streams";
		API_STREAMS_SEARCH = API_STREAMS + "/search";
		API_STREAMS_SEARCH_EXTRA1 = API_STREAMS_SEARCH + "/extra1";
		API_STREAMS_SEARCH_EXTRA6 = API_STREAMS_SEARCH + "/extra6";
		API_STREAMS_VECTOR = API_STREAMS + "/vector";
		UPLOADS = SERVER_URL + "/uploads";

		// Ends with a slash, so checkIfExistsInExternalStorage can append a bare file name.
		STORAGE_PATH = getExternalFilesDir(null).getAbsolutePath() + "/";
		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
		// 8 dp and 16 dp in pixels, rounded: on a screen of density 2 they are 16 and 32.
		SPACING = dpToPixels(8);
		BODY_BOTTOM_MARGIN_DP = dpToPixels(16);

		// createFromAsset throws if a font file is missing from the assets.
		tf = Typeface.createFromAsset(getAssets(), "fonts/icons.ttf");
		tfNormal = Typeface.createFromAsset(getAssets(), "fonts/regular.ttf");
		tfBold = Typeface.createFromAsset(getAssets(), "fonts/bold.ttf");

		// FragmentMeta copies this reference in onAttach, so it must exist before the first screen
		// attaches.
		dbC = new DBController(context);
		checkConnection();
	}

	@Override
	public void initUIHandles() {
		ivHeadMenu = (ImageView) findViewById(R.id.iv_head_menu);
		ivHeadSearch = (ImageView) findViewById(R.id.iv_head_search);
		ivHeadBack = (ImageView) findViewById(R.id.iv_head_back);
		tvHeadTitle = (TextView) findViewById(R.id.tv_head_title);
		llSearch = (LinearLayout) findViewById(R.id.ll_search);
		etSearch = (EditText) findViewById(R.id.et_search);
		rlSidebarC = (RelativeLayout) findViewById(R.id.rl_sidebar_c);
		flDown = (FrameLayout) findViewById(R.id.fl_down);
	}

	@Override
	public void initUIListeners() {
		ivHeadMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu icon toggles the sidebar; a tap on the sidebar's background, or opening
				// any screen, hides it.
				rlSidebarC.setVisibility(rlSidebarC.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		ivHeadBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ivHeadSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				llSearch.setVisibility(llSearch.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.btn_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action runs a search; returning false leaves other
				// actions to their default handling.
				if (actionId != EditorInfo.IME_ACTION_SEARCH)
					return false;
				search();
				return true;
			}
		});
		rlSidebarC.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rlSidebarC.setVisibility(View.GONE);
			}
		});
		for (int i = 0; i < SIDE_IDS.length; i++) {
			// Copied into final locals, so each entry's listener keeps its own filter and view.
			final int filter = SIDE_FILTERS[i];
			final TextView tvEntry = (TextView) findViewById(SIDE_IDS[i]);
			tvEntry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before openScreen, so this title is the one recorded as the new screen's
					// header.
					tvHeadTitle.setText(tvEntry.getText());
					// Added to the back stack, so Back returns to the screen shown before.
					openList(filter, "", "", true);
				}
			});
		}
		findViewById(R.id.tv_side_about).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentAboutItemDetails fragment = new FragmentAboutItemDetails();
				fragment.idStream = ABOUT_STREAM_ID;
				fragment.idItem = ABOUT_ITEM_ID;
				tvHeadTitle.setText(R.string.menu_about);
				openScreen(fragment, true);
			}
		});
		((ViewGroup) findViewById(R.id.ll_body)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				// A screen's header once its view is made, unless Back is making it again
				Fragment screen = fragMgr.findFragmentById(R.id.ll_body);
				// Example: with backStackCount at 2, opening a screen leaves the count at 2 or 3,
				// so its header is recorded; a pop by Back to 1 gives 1 < 2, and the re-created
				// screen keeps the header saved for it earlier.
				if (screen != null && screen.getView() == child && fragMgr.getBackStackEntryCount() >= backStackCount)
					headers.put(screen, header());
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		fragMgr.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Updated after each change, so the next added view is compared with the new size.
				backStackCount = fragMgr.getBackStackEntryCount();
				// Restores the header recorded for the screen now in ll_body; with none recorded,
				// the header stays as it is.
				Runnable header = headers.get(fragMgr.findFragmentById(R.id.ll_body));
				if (header != null)
					header.run();
			}
		});
	}

	/**
	 * The header as it is now: title, menu, back and search icons; run, it shows them again.
	 */
	Runnable header() {
		// The values are captured now, so later header changes do not alter what the runnable
		// restores.
		final CharSequence title = tvHeadTitle.getText();
		final int menu = ivHeadMenu.getVisibility(), back = ivHeadBack.getVisibility(), search = ivHeadSearch.getVisibility();
		return new Runnable() {
			@Override
			public void run() {
				tvHeadTitle.setText(title);
				ivHeadMenu.setVisibility(menu);
				ivHeadBack.setVisibility(back);
				ivHeadSearch.setVisibility(search);
			}
		};
	}

	@Override
	public void formatUI() {
		tvHeadTitle.setTypeface(tfBold);
	}

	void checkConnection() {
		// getActiveNetworkInfo is null when no network is active, which counts as not connected.
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		IS_CONNECTED = info != null && info.isConnected();
	}

	/**
	 * The screen the launching Intent's extras name, else the first category list (FILTER 3).
	 */
	void openFirstScreen(Bundle extras) {
		if (extras != null && extras.containsKey("FILTER")) {
			// FILTER may arrive as a string or a number, so it goes through String.valueOf before
			// parsing: "5" and 5 both give 5.
			int filter = Integer.parseInt(String.valueOf(extras.get("FILTER")));
			// The header takes the text of the matching sidebar entry; a FILTER not in
			// SIDE_FILTERS leaves the title unchanged.
			for (int i = 0; i < SIDE_FILTERS.length; i++)
				if (SIDE_FILTERS[i] == filter)
					tvHeadTitle.setText(((TextView) findViewById(SIDE_IDS[i])).getText());
			// Not on the back stack, so Back from this first list leaves the app.
			openList(filter, extras.getString("searchString", ""), extras.getString("ID", ""), false);
		} else if (extras != null && extras.containsKey("idStream") && extras.containsKey("idItem")) {
			FragmentSectionItemDetails fragment = new FragmentSectionItemDetails();
			fragment.idStream = Integer.parseInt(String.valueOf(extras.get("idStream")));
			fragment.idItem = Integer.parseInt(String.valueOf(extras.get("idItem")));
			fragment.Productitems_idProductitems = extras.getString("Productitems_idProductitems");
			// Anything but a case-insensitive "true" gives false, including a missing extra, which
			// String.valueOf turns into "null".
			fragment.IS_OFFLINE = Boolean.parseBoolean(String.valueOf(extras.get("IS_OFFLINE")));
			// The item opens over the first list, so a back step from it (its link rows take one
			// before showing the page) returns to the list instead of leaving the app
			tvHeadTitle.setText(R.string.menu_abhijat);
			openList(3, "", "", false);
			openScreen(fragment, true);
		} else {
			tvHeadTitle.setText(R.string.menu_abhijat);
			openList(3, "", "", false);
		}
	}

	void openList(int filter, String searchString, String id, boolean addToBackStack) {
		FragmentSectionsSelected fragment = new FragmentSectionsSelected();
		fragment.FILTER = filter;
		fragment.searchString = searchString;
		fragment.ID = id;
		openScreen(fragment, addToBackStack);
	}

	void search() {
		FragmentSectionsSearched fragment = new FragmentSectionsSearched();
		// Leading and trailing spaces are dropped; an empty query still opens the search screen.
		fragment.searchString = etSearch.getText().toString().trim();
		openScreen(fragment, true);
	}

	/**
	 * Shows the fragment in ll_body in place of the current screen, under the title just set (its
	 * header until its view is made).
	 */
	void openScreen(Fragment fragment, boolean addToBackStack) {
		// The sidebar is hidden on every navigation.
		rlSidebarC.setVisibility(View.GONE);
		// Keyed by this fragment object, so onBackStackChanged can restore this header when the
		// view listener has recorded no newer one.
		headers.put(fragment, header());
		// Without a back stack entry, the old screen is simply replaced and Back cannot return to
		// it.
		if (addToBackStack)
			fragMgr.beginTransaction().replace(R.id.ll_body, fragment, SCREEN_SECTION_CATEGORIES)
					.addToBackStack(SCREEN_SECTION_CATEGORIES).commit();
		else
			fragMgr.beginTransaction().replace(R.id.ll_body, fragment, SCREEN_SECTION_CATEGORIES).commit();
	}

	public void showHeaderFooter() {
		findViewById(R.id.rl_head).setVisibility(View.VISIBLE);
	}

	public void hideHeaderFooter() {
		findViewById(R.id.rl_head).setVisibility(View.GONE);
	}

	public void setHeadBack() {
		ivHeadMenu.setVisibility(View.GONE);
		ivHeadBack.setVisibility(View.VISIBLE);
	}

	public void setHeadMenu() {
		ivHeadBack.setVisibility(View.GONE);
		ivHeadMenu.setVisibility(View.VISIBLE);
	}

	public int dpToPixels(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 9 dp at density 1.5 is 13.5,
		// plus 0.5 gives 14.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	public boolean checkIfExistsInExternalStorage(String name) {
		// Takes a bare name relative to STORAGE_PATH, so it only works after storeClassVariables
		// has run.
		return new java.io.File(STORAGE_PATH + name).exists();
	}

	/**
	 * flDown fills the screen, ll_down emptied for the fragment the caller adds when replace is
	 * set.
	 */
	public Boolean maximizeContainer(boolean replace) {
		Fragment current = fragMgr.findFragmentById(R.id.ll_down);
		// executePendingTransactions finishes the removal now, so the caller's add to ll_down
		// never meets the old fragment.
		if (replace && current != null) {
			fragMgr.beginTransaction().remove(current).commit();
			fragMgr.executePendingTransactions();
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		flDown.setLayoutParams(params);
		flDown.setVisibility(View.VISIBLE);
		rlSidebarC.setVisibility(View.GONE);
		// Always true; activatePlayer uses it as the condition for adding its fragment.
		return true;
	}

	/**
	 * The player in ll_down becomes a small window at the bottom right.
	 */
	public void resizeContainer() {
		// Half the screen width wide and a third of it tall, a 3:2 window: on a screen 1080 pixels
		// wide it is 540 by 360.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SCREEN_WIDTH / 2, SCREEN_WIDTH / 3);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// resizePlayer adds the bottom rule, which places the window at the bottom right.
		resizePlayer(params, "resizePlayer");
	}

	/**
	 * The player in ll_down becomes an audio bar at the bottom; a screen in ll_body keeps its size.
	 */
	public void resizePlayerAudio() {
		// With no player in ll_down there is nothing to shrink, and IS_AUDIO stays unchanged.
		if (fragMgr.findFragmentById(R.id.ll_down) == null)
			return;
		// A bar 50 dp tall across the full width.
		resizePlayer(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPixels(50)), "resizePlayerAudio");
		IS_AUDIO = true;
	}

	/**
	 * A player in ll_down takes params at the bottom of the screen; the player screen in ll_down,
	 * else the one in ll_body, gets its own resize method of that name.
	 */
	void resizePlayer(RelativeLayout.LayoutParams params, String method) {
		Fragment fragment = fragMgr.findFragmentById(R.id.ll_down);
		// Only a player in ll_down is moved; a player screen in ll_body keeps its layout and only
		// receives the call.
		if (fragment != null) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			flDown.setLayoutParams(params);
		} else
			fragment = fragMgr.findFragmentById(R.id.ll_body);
		callPlayer(fragment, method);
		// Cleared even when no player was found.
		IS_PLAYER_BIG = false;
	}

	/**
	 * Calls the player screen's own resize method of that name, where it has one.
	 */
	void callPlayer(Fragment fragment, String method) {
		try {
			// Found by name through reflection, so the screen needs a public no-argument method
			// with exactly that name; any failure is only logged.
			if (fragment != null)
				fragment.getClass().getMethod(method).invoke(fragment);
		} catch (NoSuchMethodException e) {
			MLog.log(fragment.getClass().getSimpleName() + " has no " + method);
		} catch (Exception e) {
			MLog.log("Calling " + method + ": " + e);
		}
	}

	/**
	 * Closes the player in ll_down, else the download screen in ll_body, as Back does.
	 */
	public void closePlayer() {
		Fragment fragment = fragMgr.findFragmentById(R.id.ll_down);
		// The overlay fragment is removed without a back stack entry, so nothing needs popping.
		if (fragment != null)
			fragMgr.beginTransaction().remove(fragment).commit();
		else if (fragMgr.findFragmentById(R.id.ll_body) instanceof FragmentSectionPlayer)
			fragMgr.popBackStack();
		// flDown is hidden and every player flag is reset in both cases, even when nothing was
		// open.
		flDown.setVisibility(View.GONE);
		IS_PLAYER_BIG = false;
		IS_AUDIO = false;
		STOP_BACK = false;
	}

	/**
	 * Removes the detail screen from ll_down or ll_body, so the screen just added to ll_body shows.
	 */
	public void closeFragment() {
		Fragment fragment = fragMgr.findFragmentByTag(SCREEN_SECTION_ITEM_DETAILS);
		// A detail screen in ll_down closes like a player, resetting the overlay and the flags;
		// one in ll_body is only removed, and its back stack entry stays for onBackPressed to
		// skip.
		if (fragment != null && fragment == fragMgr.findFragmentById(R.id.ll_down))
			closePlayer();
		else if (fragment != null)
			fragMgr.beginTransaction().remove(fragment).commit();
	}

	/**
	 * Opens the audio of a list row in FragmenItemDetailsSecondOnline; the row has put the now
	 * playing record, with extra4 and picture, in the database. The row's item is the synced ITEM
	 * record of that title and extra4: its srv_id, and that of the STREAM its foreign_key names.
	 */
	public void activatePlayer(String title, String extra4, String picture, String path) {
		// Any fragment already in ll_down is removed first, so only one player shows at a time.
		if (maximizeContainer(true)) {
			FragmenItemDetailsSecondOnline fragment = new FragmenItemDetailsSecondOnline();
			fragment.title = title;
			HashMap<String, String> match = new HashMap<String, String>();
			match.put(DB_COL_TYPE, DB_RECORD_TYPE_ITEM);
			match.put(DB_COL_TITLE, title);
			match.put(DB_COL_EXTRA_4, extra4);
			// Without an open database or a matching record, idItem and idStream keep their
			// default of 0.
			if (dbC.isOpen()) {
				dbC.isAvailale();
				ArrayList<HashMap<String, String>> items = dbC.retrieveRecords(match);
				if (!items.isEmpty()) {
					match.clear();
					match.put(DB_COL_ID, items.get(0).get(DB_COL_FOREIGN_KEY));
					// srv_id values come back as strings, so they are parsed here.
					fragment.idItem = Integer.parseInt(items.get(0).get(DB_COL_SRV_ID));
					fragment.idStream = Integer.parseInt(dbC.retrieveRecords(match).get(0).get(DB_COL_SRV_ID));
				}
			}
			fragment.attatchmentVideo = new AttatchmentVideo("", path, title, "", "", "", new JSONArray(), "");
			// Added, not replaced, into the ll_down that maximizeContainer just emptied, and kept
			// off the back stack.
			fragMgr.beginTransaction().add(R.id.ll_down, fragment, SCREEN_SECTION_ITEM_PLAYER).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// Any other fragment in ll_down, such as a shrunken player, does not stop Back, which goes
		// on to the sidebar, search and the back stack. While STOP_BACK is set, a press on a
		// matching overlay does nothing at all.
		Fragment down = fragMgr.findFragmentById(R.id.ll_down);
		if (down != null && (IS_PLAYER_BIG || down instanceof FragmenItemDetailsSecondOnline
				|| SCREEN_SECTION_ITEM_DETAILS.equals(down.getTag()))) {
			// A full-size player, the list-row player or a detail over the screen closes first,
			// once its source has loaded
			if (!STOP_BACK)
				closePlayer();
		} else if (rlSidebarC.getVisibility() == View.VISIBLE)
			rlSidebarC.setVisibility(View.GONE);
		else if (llSearch.getVisibility() == View.VISIBLE)
			llSearch.setVisibility(View.GONE);
		else {
			// The previous screen, as the framework would (the host's Activity only finishes); an
			// entry whose screen closeFragment already removed shows nothing new, so Back goes past it
			Fragment shown = fragMgr.findFragmentById(R.id.ll_body);
			// popBackStackImmediate applies each pop at once, so the check sees its result; pops
			// continue while entries remain and ll_body still shows the same screen.
			while (fragMgr.getBackStackEntryCount() > 0 && fragMgr.findFragmentById(R.id.ll_body) == shown)
				fragMgr.popBackStackImmediate();
			// Nothing changed even after the stack was emptied, so the default handling finishes
			// the activity.
			if (fragMgr.findFragmentById(R.id.ll_body) == shown)
				super.onBackPressed();
		}
	}
}
