/*
 * Shows one item from the local database as a scrolling page and plays its audio or video
 * attachments in an embedded EasyVideoPlayer. loadFromLocalDB drives everything. With IS_OFFLINE
 * set, it looks up the stored video record for the given stream, item and attachment index and
 * starts playback at once. Otherwise it rebuilds llContainer from the item, picture, URL,
 * attachment, location and contact records and wires the rows to listeners. Playback goes through
 * playOnline, which streams a link into a freshly inflated player, or through playLocal, whose
 * AsyncDecode decrypts the downloaded file and then plays the output. Pictures reach the screen as
 * Messages to threadHandler keyed by ImageView id, while taps write the fields encryptedPath,
 * videoUrl and Productitems_idProductitems that playLocal, AsyncDecode and deleteVideoLocalRecord
 * read later.
 */
package com.jalteza.tamc.sections;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Typeface;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.jalteza.tamc.FragmentBrowser;
import com.jalteza.tamc.FragmentMeta;
import com.jalteza.tamc.MainActivity;
import com.jalteza.tamc.R;
import com.jalteza.tamc.ZoomImageActivity;
import com.jalteza.tamc.interfaces.ZCFragmentLifecycle;
import com.jalteza.tamc.interfaces.ZCRunnable;
import com.jalteza.tamc.utilities.CryptoException;
import com.jalteza.tamc.utilities.CryptoUtils;
import com.jalteza.tamc.utilities.ImageProcessingFunctions;
import com.jalteza.tamc.utilities.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FragmentSectionItemDetails extends FragmentMeta implements
        ZCFragmentLifecycle, ZCRunnable,
        EasyVideoCallback {

    /**
     * Static, so it is shared by every instance of this fragment. playLocal copies encryptedPath
     * here right before it starts AsyncDecode, and AsyncDecode.onPreExecute opens this path as the
     * input file, so the value only matters between those two steps.
     */
    static String savedEnryptedfilePath = "";
    /**
     * Set by AsyncDecode.onPreExecute to STORAGE_PATH plus the name built from idStream, idItem
     * and videoUrl. It is the output file of the decryption and becomes the source of the new
     * player in onPostExecute.
     */
    static String savedDeryptedfilePath = "";
    /**
     * videoUrl is read when AsyncDecode runs, both to name the decrypted file and as the link
     * streamed when decryption fails, so whatever wrote it last decides both. encryptedPath holds
     * the EXTRA_5 value of the video record read or tapped most recently.
     */
    public String videoCaption, videoUrl, encryptedPath;
    /**
     * Attachment index as text, used as the EXTRA_4 key of video records. In offline mode it must
     * parse as an int. In the item view, the media row whose loop index equals it is tapped
     * automatically once it is built.
     */
    public String Productitems_idProductitems;
    public String attachmentUrl;
    public String percentDownload;
    /**
     * Chooses the branch of loadFromLocalDB: true plays the stored video record at once, false
     * builds the full item page with all its rows.
     */
    public Boolean IS_OFFLINE = false;
    ScrollView sv;
    LinearLayout llContainer;
    LinearLayout llShare;
    RelativeLayout rlLoading, rlPlayerContainer;
    public EasyVideoPlayer player;
    TextView tvShare;
    ProgressBar progress;
    ImageView butDown, butClose;
    /**
     * The encrypted input and decrypted output of AsyncDecode. They are assigned in onPreExecute
     * on the main thread and read later by doInBackground and onPostExecute.
     */
    File decryptedFile, encryptedFile, inputFile;
    public String caption;
    /**
     * Each item's picture ImageView gets id IV_ID_PREFIX + i, so item 0 uses 4000 and item 2 uses
     * 4002, and threadHandler finds the view from Message.what by that id. picIndex is the pager
     * position in the picture list. Because it is a field, it persists across rebuilds of the page
     * and is shared by every item built in one pass.
     */
    int IV_ID_PREFIX = 4000, picIndex = 0;
    /**
     * RL_ID_CONT (6000) is the one id expandPlayer looks up. progressofvideo holds the player
     * position taken in AsyncDecode.onPostExecute just before the player is swapped; onPrepared
     * seeks to it when it is not 0.
     */
    int RL_ID_CONT = 6000, progressofvideo = 0;
    /**
     * The most recent picture download thread. Every build or pager step that needs a download
     * overwrites it with a new thread.
     */
    Thread thPictDownload;
    /**
     * Passed as the key argument of CryptoUtils.decrypt in AsyncDecode.doInBackground.
     */
    String keysss = "YOUR_16_BYTE_KEY";
    /**
     * Sent as the IMAGE_INTENT_ZOOMABLE extra with every zoom request. Nothing in this class
     * assigns it after construction.
     */
    String zoomableStr = "";
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Message code 2 rebuilds the page through loadFromLocalDB, and any other code is ignored.
     */
    protected Handler displayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    loadFromLocalDB();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receives a decoded picture in msg.obj, with msg.what set to the id of the target ImageView,
     * either from the main thread or from a download thread. A what of -1 means run() had no view
     * id, and the message is dropped. Each message rewrites one shared temp file, sets the bitmap
     * or the cover drawable, points the zoom tap at the temp file and hides the loading overlay.
     */
    protected Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != -1) {
                Bitmap bmp = (Bitmap) msg.obj;
                // All pictures share this one path, so the zoom tap opens whichever bitmap was
                // handled last. With a single item on the page, that is the picture currently
                // shown.
                final String filePath = MainActivity.STORAGE_PATH + "/"
                        + "tempimg";
                File file = new File(filePath);
                // Removes the previous temp picture so that FileOutputStream writes into a fresh
                // file.
                if (file.exists()) {
                    file.delete();
                }
                try (FileOutputStream out = new FileOutputStream(
                        file.getAbsolutePath())) {
                    // With a null bitmap this call throws NullPointerException. The stream is
                    // still closed and the catch below swallows it, so control still reaches the
                    // cover-drawable branch. PNG is lossless, so the quality value of 100 is
                    // ignored.
                    bmp.compress(CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bmp != null) {
                    // The id matches the one given when the view was created, IV_ID_PREFIX + i, so
                    // the bitmap lands in the right item's picture view.
                    ImageView iv = (ImageView) v.findViewById(msg.what);
                    iv.setImageBitmap(bmp);
                    iv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            activity.app.ISGOINGOUTOFAPP = true;
                            Intent intent = new Intent(activity,
                                    ZoomImageActivity.class);
                            intent.putExtra(ZoomImageActivity.IMAGE_INTENT_KEY,
                                    filePath);
                            intent.putExtra(ZoomImageActivity.IMAGE_INTENT_TRYOUT,
                                    false);
                            intent.putExtra(ZoomImageActivity.IMAGE_INTENT_ZOOMABLE,
                                    zoomableStr);
                            startActivity(intent);
                        }
                    });
                } else {
                    ImageView iv = (ImageView) v.findViewById(msg.what);
                    // getResources throws IllegalStateException once the fragment is detached. The
                    // catch then leaves the view as it was, without a drawable change or a zoom
                    // listener.
                    try {
                        iv.setImageDrawable(getResources().getDrawable(
                                R.drawable.cover));
                        iv.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.app.ISGOINGOUTOFAPP = true;
                                Intent intent = new Intent(activity,
                                        ZoomImageActivity.class);
                                intent.putExtra(ZoomImageActivity.IMAGE_INTENT_KEY,
                                        filePath);
                                intent.putExtra(ZoomImageActivity.IMAGE_INTENT_TRYOUT,
                                        false);
                                intent.putExtra(ZoomImageActivity.IMAGE_INTENT_ZOOMABLE,
                                        zoomableStr);
                                startActivity(intent);
                            }
                        });
                    } catch (IllegalStateException e) {

                    }
                }
                // rlLoading refers to the overlay of the last item built, because loadFromLocalDB
                // reassigns the field for each item.
                if (rlLoading != null) {
                    rlLoading.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Download progress arrives as msg.what from the ImageProcessingFunctions instance that run()
     * creates with this handler. progress is the bar of the last item built.
     */
    Handler handlerProgress = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                progress.setProgress(msg.what);
                MLog.log("Progress = " + msg.what);
            } catch (IllegalStateException e) {

            }


        }
    };

    /**
     * Inflation must come first because every init step looks up views in v. The first load is
     * wrapped because getResources throws IllegalStateException when the fragment is not attached;
     * in that case the page stays empty until onResume loads it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_section_itemdetails, container,
                false);
        activity.IS_LIST = true;
        storeClassVariables();
        initUIHandles();
        initUIListeners();
        formatUI();
        MLog.log("Listing " + idStream + "," + idItem);

        try {
            loadFromLocalDB();
        } catch (IllegalStateException e) {

        }
        return v;
    }
    /**
     * Rebuilds on every resume, so coming back from the zoom, browser, share or download screens
     * refreshes the download state of each row. On first display it runs right after the call in
     * onCreateView. The item branch clears llContainer first, so rows are not doubled.
     */
    @Override
    public void onResume() {
        loadFromLocalDB();
        super.onResume();
    }

    @Override
    public void storeClassVariables() {

    }

    /**
     * Must run before initUIListeners and formatUI, which use these handles. player is replaced
     * whenever a new player is inflated, so this is only its first value.
     */
    @Override
    public void initUIHandles() {
        sv = (ScrollView) v.findViewById(R.id.sv);
        llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
        rlPlayerContainer = (RelativeLayout) v
                .findViewById(R.id.player_container);
        player = (EasyVideoPlayer) v.findViewById(R.id.player);
        butDown = (ImageView) v.findViewById(R.id.but_down);
        butClose = (ImageView) v.findViewById(R.id.but_close);
    }

    /**
     * Runs again after each player swap in playOnline and AsyncDecode. The down button does
     * nothing while activity.STOP_BACK is set, which playOnline and playLocal do until a player
     * callback clears it. Otherwise a video shrinks through activity.resizeContainer and audio
     * through reducePlayer. The close button stops and hides the player.
     */
    @Override
    public void initUIListeners() {
        butDown.setOnClickListener(null);
        butDown.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MLog.log("Stop Back : " + activity.STOP_BACK);
                if (!activity.STOP_BACK) {
                    if (!activity.IS_AUDIO) {
                        activity.resizeContainer();
                    } else {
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
     * Registers this fragment for the player callbacks and keeps the player and its container
     * hidden until a media row is tapped. Sync is switched off while the page is shown and
     * switched back on in onDetach.
     */
    @Override
    public void formatUI() {
        player.setCallback(this);
        player.setVisibility(View.INVISIBLE);
        rlPlayerContainer.setVisibility(View.GONE);
        activity.app.ENABLE_SYNC = false;
        activity.setHeadBack();
    }

    /**
     * Undoes the flags this page sets, so the activity returns to its default list, audio and sync
     * state after the fragment leaves.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity.IS_LIST = false;
        activity.IS_AUDIO = false;
        activity.app.ENABLE_SYNC = true;


    }

    /**
     * Builds or refreshes the page from the local database. Any IllegalStateException inside, such
     * as getResources on a detached fragment, ends the rebuild silently and keeps whatever views
     * were added so far.
     */
    void loadFromLocalDB() {
        try {
            if (IS_OFFLINE) {
                // The offline lookup keys the video record by stream id, item id, attachment index
                // and record type. The item view's lookup for the same record also includes the
                // URL.
                HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2,
                        String.valueOf(idStream));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3,
                        String.valueOf(idItem));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
                mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE,
                        MainActivity.DB_RECORD_TYPE_VIDEO);
                ArrayList<HashMap<String, String>> recordsVideo = null;

                if (dbC != null && dbC.isOpen()) {
                    dbC.isAvailale();
                    recordsVideo = dbC.retrieveRecords(mapRecordVideoTitleType);
                }//if
                MLog.log("Local Records = " + recordsVideo.size());

                encryptedPath = "";
                // Productitems_idProductitems must hold decimal digits here; otherwise
                // Integer.parseInt throws NumberFormatException, which the IllegalStateException
                // catch does not handle.
                int attachmentIndex = Integer.parseInt(Productitems_idProductitems);
                String is_downloaded = null;
                Integer percent;

                // Without a matching record nothing plays, and only the page background is changed
                // below.
                if (recordsVideo.size() > 0) {
                    // When several records match, the last one wins for both the download state
                    // and the encrypted path.
                    for (int k = 0; k < recordsVideo.size(); k++) {
                        mapRecordVideoTitleType = recordsVideo.get(k);
                        is_downloaded = mapRecordVideoTitleType
                                .get(MainActivity.DB_COL_EXTRA_1);
                        encryptedPath = mapRecordVideoTitleType
                                .get(MainActivity.DB_COL_EXTRA_5);
                    }//for
                    MLog.log("Is Downloaded : " + is_downloaded);
                    if (is_downloaded != null && !is_downloaded.equals("null")) {
                        percent = Integer.parseInt(is_downloaded);
                    } else {
                        percent = 0;
                    }
                    final String encryptedPathFinal = encryptedPath;
                    final String title1 = mapRecordVideoTitleType
                            .get(MainActivity.DB_COL_CAPTION);
                    // Stored in the field rather than a local because AsyncDecode builds its
                    // output name from videoUrl and streams it when decryption fails.
                    videoUrl = mapRecordVideoTitleType
                            .get(MainActivity.DB_COL_URL);

                    final String link = videoUrl;

                    final String isDlFinal = is_downloaded;
                    final String downloadedVideoPath = MainActivity.STORAGE_PATH;
                    final String videoFilePath = downloadedVideoPath
                            + Integer.toString(idStream) + "_"
                            + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "")
                            + "_video.mp4";
                    final String subtitleFilePath = downloadedVideoPath
                            + Integer.toString(idStream) + "_"
                            + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "")
                            + "_subtitles.srt";

                    String recordCaption = mapRecordVideoTitleType
                            .get(MainActivity.DB_COL_CAPTION);
                    MLog.log("Opening Video Player : " + link);
                    activity.IS_LIST = false;
                    caption = recordCaption;
                    // The player and its container are made visible before the source is set, so
                    // the user sees the player while the source prepares.
                    player.setVisibility(View.VISIBLE);

                    rlPlayerContainer.setVisibility(View.VISIBLE);
                    // Stops any earlier playback before the source is replaced or the player is
                    // swapped.
                    if (player.isPlaying()) {
                        player.stop();
                    }

                    // Only all-lower or all-upper extensions match. A link ending in 'Mp4' sets
                    // neither flag and skips expandPlayer, but the download-state dispatch below
                    // still runs for it.
                    if (link.endsWith("mp3") || link.endsWith("MP3")) {
                        activity.IS_AUDIO = true;
                        expandPlayer();
                    } else if (link.endsWith("mp4") || link.endsWith("MP4")) {
                        activity.IS_AUDIO = false;
                        expandPlayer();
                    }
                    MLog.log("Progress : " + isDlFinal);
                    // Download state in EXTRA_1. null, the text "null", "" or "0" streams the
                    // link. "100" plays the local copy. "1" to "99" tidies a partial download and
                    // then streams. Any other number plays nothing, and other text throws
                    // NumberFormatException.
                    if (isDlFinal == null || isDlFinal.equals("")
                            || isDlFinal.equals("0") || isDlFinal.equals("null")) {
                        playOnline(link);
                    } else {

                        if (Integer.parseInt(isDlFinal) == 100) {
                            // play the local video
                            File file = new File(encryptedPath);
                            MLog.log("File Path : " + file.getAbsolutePath());
                            if (file.exists()) {
                                MLog.log("Local File Exists");
                                // A file under 10 bytes counts as a broken download. Playback
                                // falls back to the link, and both the file and its record are
                                // removed so that the next visit starts without them.
                                if (file.length() < 10) {
                                    playOnline(link);
                                    file.delete();
                                    deleteVideoLocalRecord();
                                } else {
                                    playLocal();
                                }
                            } else {
                                // The record claims a finished download but the file is gone, so
                                // the record is dropped and the link is streamed.
                                playOnline(link);
                                deleteVideoLocalRecord();
                            }
                        } else if (Integer.parseInt(isDlFinal) < 100
                                && Integer.parseInt(isDlFinal) > 0) {
                            // For a partial download, the stored file is only removed when it is
                            // shorter than 10 bytes. A larger partial file is kept together with
                            // its record, and the link is streamed in every case.
                            File file = new File(encryptedPath);
                            if (!file.exists()) {
                                deleteVideoLocalRecord();
                            } else if (file.length() < 10) {
                                file.delete();
                                deleteVideoLocalRecord();
                            }
                            playOnline(link);
                        }

                    }//else

                }//if
                // Black page background behind the player in offline mode.
                sv.setBackgroundColor(getResources().getColor(R.color.black));
            } else {

                // load stream id
                ArrayList<HashMap<String, String>> recordsItems = null;
                // Resolves the stream by its server id to its local row id, which item records
                // reference through DB_COL_FOREIGN_KEY.
                HashMap<String, String> streamQuery = new HashMap<String, String>();
                streamQuery.put(MainActivity.DB_COL_TYPE,
                        MainActivity.DB_RECORD_TYPE_STREAM);
                streamQuery.put(MainActivity.DB_COL_SRV_ID,
                        String.valueOf(idStream));
                String _idStream = null;
                if (dbC.isOpen()) {
                    dbC.isAvailale();
                    _idStream = dbC.retrieveId(streamQuery);
                    recordsItems = dbC.retrieveRecords(streamQuery);
                }
                // Takes the first stream record, so at least one must exist; on an empty result
                // get(0) throws IndexOutOfBoundsException.
                HashMap<String, String> mapStream = recordsItems.get(0);
                String streamName = mapStream.get(MainActivity.DB_COL_NAME);
                MLog.log("Streamname = " + streamName);

                HashMap<String, String> itemQuery = new HashMap<String, String>();
                itemQuery.put(MainActivity.DB_COL_TYPE,
                        MainActivity.DB_RECORD_TYPE_ITEM);
                itemQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                itemQuery.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idItem));
                recordsItems = null;
                if (dbC.isOpen()) {
                    dbC.isAvailale();
                    recordsItems = dbC.retrieveRecords(itemQuery);
                }

                // Clears the views of any earlier build. This matters because the method runs from
                // both onCreateView and onResume, and again after a download is deleted.
                llContainer.removeAllViews();
                llContainer.setBackgroundColor(getResources().getColor(
                        R.color.white));
                // Each matching item record gets its own block of views. The loop index i keys its
                // picture view id, and the arrow listeners capture it as id.
                for (int i = 0; i < recordsItems.size(); i++) {
                    HashMap<String, String> itemRecord = recordsItems.get(i);
                    final String _idItem = itemRecord.get(MainActivity.DB_COL_ID);
                    String title = itemRecord.get(MainActivity.DB_COL_TITLE);
                    String subtitle = itemRecord.get(MainActivity.DB_COL_SUB);
                    String content = itemRecord.get(MainActivity.DB_COL_CONTENT);
                    String extra1 = itemRecord.get(MainActivity.DB_COL_EXTRA_1);//lakhnprakar
                    String extra2 = itemRecord.get(MainActivity.DB_COL_EXTRA_2);//lekhak
                    String extra3 = itemRecord.get(MainActivity.DB_COL_EXTRA_3);//digdarshak
                    String extra5 = itemRecord.get(MainActivity.DB_COL_EXTRA_5);//vele
                    String extra6 = itemRecord.get(MainActivity.DB_COL_EXTRA_6);
                    String extra10 = itemRecord.get(MainActivity.DB_COL_EXTRA_10);//adunit
                    String extra4 = itemRecord.get(MainActivity.DB_COL_EXTRA_4);//kalakar
                    // DB_COL_TIMESTAMP must hold epoch milliseconds as decimal text, or
                    // Long.parseLong throws NumberFormatException. The pattern renders the day,
                    // short month name, year and a 12-hour clock with an AM/PM marker in the
                    // default locale and time zone.
                    Long ts = Long.parseLong(itemRecord
                            .get(MainActivity.DB_COL_TIMESTAMP));
                    Date tsDate = new Date(ts);
                    String timestamp = new SimpleDateFormat("dd-MMM-yyyy hh:mm a")
                            .format(tsDate);

                    MLog.log("Title = " + title);
                    MLog.log("Ad Unit = " + extra10);
                    LinearLayout.LayoutParams paramsLLSubParent = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    /**************** Picture ************************/

                    HashMap<String, String> pictureQuery = new HashMap<String, String>();
                    // Child records of every kind are matched by the item's local row id (_idItem)
                    // in DB_COL_FOREIGN_KEY, not by its server id, and each lookup only runs while
                    // dbC is open.
                    pictureQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_PICTURE);
                    pictureQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
                    ArrayList<HashMap<String, String>> recordsPictures = null;
                    if (dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsPictures = dbC.retrieveRecords(pictureQuery);
                    }

                    /**************** Urls ************************/

                    HashMap<String, String> urlQuery = new HashMap<String, String>();
                    urlQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_URL);
                    urlQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
                    ArrayList<HashMap<String, String>> recordsUrls = null;
                    if (dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsUrls = dbC.retrieveRecords(urlQuery);
                    }
                    /************ Attachments ************************/

                    HashMap<String, String> attachmentQuery = new HashMap<String, String>();
                    attachmentQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_ATTACHMENT);
                    attachmentQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
                    ArrayList<HashMap<String, String>> recordsAttachments = null;
                    if (dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsAttachments = dbC.retrieveRecords(attachmentQuery);
                    }

                    /************ Locations *************************/

                    HashMap<String, String> locationQuery = new HashMap<String, String>();
                    locationQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_LOCATION);
                    locationQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
                    ArrayList<HashMap<String, String>> recordsLocations = null;
                    if (dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsLocations = dbC.retrieveRecords(locationQuery);
                    }

                    /************ Contacts ************************/

                    HashMap<String, String> contactQuery = new HashMap<String, String>();
                    contactQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_CONTACT);
                    contactQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
                    ArrayList<HashMap<String, String>> recordsContacts = null;
                    if (dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsContacts = dbC.retrieveRecords(contactQuery);
                    }


                    // Sizes derive from the screen. With SCREEN_WIDTH 1080, imgMargin is 1080 / 32
                    // = 33 after integer division, and contentWidth is 1080 - 2 * 33 = 1014.
                    int thumbWidth = MainActivity.SCREEN_WIDTH * 3 / 4;
                    int imgMargin = MainActivity.SCREEN_WIDTH / 32;
                    int contentWidth = MainActivity.SCREEN_WIDTH - imgMargin
                            * 2;
                    int unitHeight = MainActivity.SCREEN_HEIGHT / 10;
                    // Title Layout
                    LinearLayout.LayoutParams paramsLLTitle = null;
                    LinearLayout llTitle = new LinearLayout(activity.context);
                    llTitle.setOrientation(LinearLayout.HORIZONTAL);
                    paramsLLTitle = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            MainActivity.SCREEN_WIDTH * 2 / 3);
                    llTitle.setLayoutParams(paramsLLTitle);
                    llTitle.setBackgroundColor(getResources().getColor(
                            R.color.gray));

                    TextView tvHead = new TextView(activity.context);
                    tvHead.setText(title);

                    LinearLayout.LayoutParams paramsLLHead = new LinearLayout.LayoutParams(
                            0, LayoutParams.WRAP_CONTENT);
                    paramsLLHead.weight = 8;
                    tvHead.setLayoutParams(paramsLLHead);
                    tvHead.setTextColor(getResources().getColor(R.color.white));
                    tvHead.setBackgroundColor(getResources().getColor(
                            R.color.gray));
                    tvHead.setTextSize(MainActivity.TEXT_SIZE_LARGE);
                    tvHead.setTypeface(null, Typeface.BOLD);
                    tvHead.setEllipsize(TruncateAt.END);

                    ImageView ivPlay = new ImageView(activity.context);
                    LinearLayout.LayoutParams ivPlayParams = new LinearLayout.LayoutParams(
                            0, LayoutParams.WRAP_CONTENT);
                    ivPlay.setLayoutParams(ivPlayParams);
                    ivPlayParams.weight = 1;
                    ivPlay.setScaleType(ScaleType.CENTER_INSIDE);
                    ivPlay.setImageDrawable(getResources().getDrawable(
                            R.drawable.play));
                    ivPlay.setAdjustViewBounds(true);


                    // Picuture
                    RelativeLayout rlPicture = new RelativeLayout(activity.context);
                    // The picture area is a third of the screen height. It stacks, in add order,
                    // the picture, the two arrows, the loading overlay and finally the share
                    // button. RelativeLayout draws later children on top, so the share button
                    // stays visible above the overlay.
                    LinearLayout.LayoutParams llPicParams = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, MainActivity.SCREEN_HEIGHT / 3);
                    rlPicture.setLayoutParams(llPicParams);
                    llContainer.addView(rlPicture);

                    final ImageView iv_item = new ImageView(activity.context);
                    RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    iv_item.setLayoutParams(ivParams);
                    // The id that threadHandler later resolves from Message.what to place the
                    // bitmap.
                    iv_item.setId(IV_ID_PREFIX + i);
                    iv_item.setScaleType(ScaleType.CENTER_CROP);
                    iv_item.setImageDrawable(getResources().getDrawable(
                            R.drawable.cover));
                    rlPicture.addView(iv_item);

                    final ImageView iv_prev = new ImageView(activity.context);
                    RelativeLayout.LayoutParams ivPrevParams = new RelativeLayout.LayoutParams(
                            120, LayoutParams.MATCH_PARENT);
                    // -1 is RelativeLayout.TRUE, so the rule is switched on. Each arrow is 120 px
                    // wide and pinned to the left or right edge, centred vertically.
                    ivPrevParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                    ivPrevParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                    iv_prev.setLayoutParams(ivPrevParams);
                    iv_prev.setScaleType(ScaleType.FIT_CENTER);
                    iv_prev.setImageDrawable(getResources().getDrawable(
                            R.drawable.previous));
                    rlPicture.addView(iv_prev);

                    final ImageView iv_next = new ImageView(activity.context);
                    RelativeLayout.LayoutParams ivNextParams = new RelativeLayout.LayoutParams(
                            120, LayoutParams.MATCH_PARENT);
                    ivNextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    ivNextParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                    iv_next.setLayoutParams(ivNextParams);
                    iv_next.setScaleType(ScaleType.FIT_CENTER);
                    iv_next.setImageDrawable(getResources().getDrawable(
                            R.drawable.next));
                    rlPicture.addView(iv_next);

                    // The field is reassigned for each item, so after the loop threadHandler and
                    // every arrow listener act on the last item's overlay and progress bar.
                    rlLoading = new RelativeLayout(activity.context);
                    RelativeLayout.LayoutParams rlLoadingParams = new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    rlLoading.setLayoutParams(rlLoadingParams);
                    rlLoading.setBackgroundColor(getResources().getColor(
                            R.color.black));
                    rlPicture.addView(rlLoading);
                    progress = new ProgressBar(activity.context);
                    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                            MainActivity.SCREEN_WIDTH / 2,
                            LayoutParams.WRAP_CONTENT);
                    progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    progress.setLayoutParams(progressParams);
                    progress.setDrawingCacheBackgroundColor(getResources()
                            .getColor(R.color.orange));
                    // Indeterminate, so the bar shows a running animation instead of a filled
                    // amount.
                    progress.setIndeterminate(true);
                    progress.setClickable(false);
                    rlLoading.addView(progress);
                    // Hidden until an arrow tap shows it; threadHandler hides it again when the
                    // next picture arrives.
                    rlLoading.setVisibility(View.GONE);


                    // Text Layout
                    LinearLayout llText = new LinearLayout(activity.context);
                    LinearLayout.LayoutParams lParamsText = new LinearLayout.LayoutParams(
                            0, LayoutParams.WRAP_CONTENT);
                    lParamsText.weight = 5;
                    llText.setLayoutParams(lParamsText);
                    llText.setOrientation(LinearLayout.VERTICAL);
                    llText.setPadding(MainActivity.SPACING, 0,
                            MainActivity.SPACING, 0);

                    // Text
                    String desc = "";
                    // Five labelled lines built from extra2, extra3, extra4, extra5 and extra1, in
                    // that order. A missing column is concatenated as the text 'null'.
                    desc = desc + "लेखक - " + extra2 + "\n";
                    desc = desc + "दिग्दर्शक - " + extra3 + "\n";
                    desc = desc + "कलाकार - " + extra4 + "\n";
                    desc = desc + "एकूण वेळ - " + extra5 + "\n";
                    desc = desc + "लेखनप्रकार - " + extra1;
                    TextView tvDesc = new TextView(activity.context);
                    LinearLayout.LayoutParams lParamsTvDesc = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    tvDesc.setLayoutParams(lParamsTvDesc);
                    tvDesc.setGravity(Gravity.LEFT);
                    tvDesc.setTypeface(activity.tfNormal);
                    tvDesc.setText(desc);
                    tvDesc.setLineSpacing(0, 1.2f);
                    tvDesc.setTextColor(getResources().getColor(R.color.white));
                    tvDesc.setTextSize(MainActivity.TEXT_SIZE_TILE + 2);
                    llText.addView(tvDesc);

                    // arrPictures holds the DB_COL_PATH_PROC names used for the download URL and
                    // the storage check. arrPicFilepath holds the same names prefixed with
                    // STORAGE_PATH and '/', and is used for decoding and for the zoom path.
                    final ArrayList<String> arrPictures = new ArrayList<String>();
                    final ArrayList<String> arrPicFilepath = new ArrayList<String>();
                    String picture = "";

                    if (recordsPictures.size() > 0) {
                        for (int j = 0; j < recordsPictures.size(); j++) {
                            HashMap<String, String> pictureRecord = recordsPictures.get(j);
                            arrPictures.add(pictureRecord.get(MainActivity.DB_COL_PATH_PROC));
                            arrPicFilepath.add(MainActivity.STORAGE_PATH + "/" + pictureRecord.get(MainActivity.DB_COL_PATH_PROC));
                        }
                        MLog.log("Pictures Found : " + arrPictures.size());
                        // Arrow state for the current index. With three pictures, picIndex 0 shows
                        // only the next arrow, 2 shows only the previous one, and 1 shows both.
                        if (picIndex == 0) {
                            iv_prev.setVisibility(View.GONE);
                        }
                        if (arrPictures.size() == 1 || picIndex == (arrPictures.size() - 1)) {
                            iv_next.setVisibility(View.GONE);
                        }
                        // picIndex survives rebuilds, so the page reopens on the picture last
                        // viewed.
                        picture = arrPictures.get(picIndex);

                        if (picture.length() > 0) {
                            MLog.log("Picture = " + picture);
                            // A picture already in storage is decoded right away on this thread;
                            // otherwise a worker thread downloads it and then stores it for the
                            // next visit.
                            if (activity.checkIfExistsInExternalStorage(picture)) {

                                // decodeSampledBitmapFromFile is given IMG_DETAIL_MAX_SIZE for
                                // both width and height.
                                Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(arrPicFilepath.get(picIndex), MainActivity.IMG_DETAIL_MAX_SIZE, MainActivity.IMG_DETAIL_MAX_SIZE);
                                Message msg = new Message();
                                msg.obj = bmp;
                                msg.what = IV_ID_PREFIX + i;
                                MLog.log("Sending message to " + msg.what);
                                // The bitmap goes through threadHandler even though this is the
                                // main thread. That way the temp file, the click target and the
                                // overlay are handled in one place for both the local and the
                                // downloaded case.
                                threadHandler.sendMessage(msg);
                                // threadHandler handles the queued message only after this method
                                // returns, and it sets its own click listener on the same view,
                                // which replaces this one.
                                iv_item.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        activity.app.ISGOINGOUTOFAPP = true;
                                        Intent intent = new Intent(activity,
                                                ZoomImageActivity.class);
                                        intent.putExtra(ZoomImageActivity.IMAGE_INTENT_KEY,
                                                arrPicFilepath.get(picIndex));
                                        intent.putExtra(ZoomImageActivity.IMAGE_INTENT_TRYOUT,
                                                false);
                                        intent.putExtra(ZoomImageActivity.IMAGE_INTENT_ZOOMABLE,
                                                zoomableStr);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                // run() takes its input from the thread name in the form
                                // 'picture;viewId', for example 'p1.jpg;4000'.
                                thPictDownload = new Thread(this);
                                thPictDownload.setName(picture + ";"
                                        + (IV_ID_PREFIX + i));
                                thPictDownload.start();
                            }
                        } else {

                            // An empty picture name is sent as a null bitmap, which makes
                            // threadHandler show the cover drawable.
                            Message msg = new Message();
                            msg.obj = null;
                            msg.what = IV_ID_PREFIX + i;
                            MLog.log("Sending message to " + msg.what);
                            threadHandler.sendMessage(msg);
                        }//else

                        // Captures the item index so that the arrow listeners target this item's
                        // picture view even after the loop moves on.
                        final int id = i;
                        iv_prev.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                MLog.log("Image Index : " + picIndex);
                                MLog.log("Image RecordPictures size : "
                                        + arrPictures.size());
                                // The overlay covers the picture until threadHandler receives the
                                // next bitmap and hides it again.
                                rlLoading.setVisibility(View.VISIBLE);
                                progress.setProgress(0);
                                // The index is checked before it is lowered. Leaving index 1 or 0
                                // hides the previous arrow. This relies on the arrow being hidden
                                // at index 0; otherwise get(-1) would throw. Any step back leaves
                                // a picture after this one, so the next arrow shows.
                                if (picIndex == 1 | picIndex == 0) {
                                    iv_prev.setVisibility(View.GONE);
                                }
                                iv_next.setVisibility(View.VISIBLE);
                                picIndex = picIndex - 1;
                                String picture = arrPictures.get(picIndex);
                                if (picture.length() > 0) {
                                    MLog.log("Picture = " + picture);
                                    if (activity
                                            .checkIfExistsInExternalStorage(picture)) {

                                        // The same path as the arrPicFilepath entry for this
                                        // index, rebuilt from the name.
                                        String filePath = MainActivity.STORAGE_PATH
                                                + "/" + picture;
                                        Bitmap bmp = new ImageProcessingFunctions()
                                                .decodeSampledBitmapFromFile(
                                                        filePath,
                                                        MainActivity.IMG_DETAIL_MAX_SIZE,
                                                        MainActivity.IMG_DETAIL_MAX_SIZE);
                                        Message msg = new Message();
                                        msg.obj = bmp;
                                        msg.what = IV_ID_PREFIX + id;
                                        MLog.log("Sending message to "
                                                + msg.what);
                                        threadHandler.sendMessage(msg);
                                    } else {
                                        // FragmentSectionItemDetails.this is required because a
                                        // plain this here would be the click listener, not the
                                        // Runnable.
                                        thPictDownload = new Thread(
                                                FragmentSectionItemDetails.this);
                                        thPictDownload
                                                .setName(picture
                                                        + ";"
                                                        + (IV_ID_PREFIX + id));
                                        thPictDownload.start();
                                    }
                                } else {

                                    Message msg = new Message();
                                    msg.obj = null;
                                    msg.what = IV_ID_PREFIX + id;
                                    MLog.log("Sending message to " + msg.what);
                                    threadHandler.sendMessage(msg);
                                }//if
                            }
                        });

                        iv_next.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                rlLoading.setVisibility(View.VISIBLE);
                                progress.setProgress(0);
                                MLog.log("Image Index : " + picIndex);
                                MLog.log("Image RecordPictures size : "
                                        + arrPictures.size());
                                // Checked before the index rises. With three pictures, stepping
                                // from 1 reaches the last index 2, so the next arrow hides.
                                if (picIndex == arrPictures.size() - 2) {
                                    iv_next.setVisibility(View.GONE);
                                    iv_prev.setVisibility(View.VISIBLE);
                                }// if
                                picIndex = picIndex + 1;
                                // After a forward step a previous picture exists, so the previous
                                // arrow is shown unconditionally.
                                iv_prev.setVisibility(View.VISIBLE);
                                String picture = arrPictures.get(picIndex);
                                if (picture.length() > 0) {
                                    MLog.log("Picture = " + picture);
                                    if (activity
                                            .checkIfExistsInExternalStorage(picture)) {

                                        String filePath = MainActivity.STORAGE_PATH
                                                + "/" + picture;
                                        Bitmap bmp = new ImageProcessingFunctions()
                                                .decodeSampledBitmapFromFile(
                                                        filePath,
                                                        MainActivity.IMG_DETAIL_MAX_SIZE,
                                                        MainActivity.IMG_DETAIL_MAX_SIZE);
                                        Message msg = new Message();
                                        msg.obj = bmp;
                                        msg.what = IV_ID_PREFIX + id;
                                        MLog.log("Sending message to "
                                                + msg.what);
                                        threadHandler.sendMessage(msg);
                                    } else {
                                        thPictDownload = new Thread(
                                                FragmentSectionItemDetails.this);
                                        thPictDownload
                                                .setName(picture
                                                        + ";"
                                                        + (IV_ID_PREFIX + id));
                                        thPictDownload.start();
                                    }
                                } else {
                                    Message msg = new Message();
                                    msg.obj = null;
                                    msg.what = IV_ID_PREFIX + id;
                                    MLog.log("Sending message to " + msg.what);
                                    threadHandler.sendMessage(msg);
                                }//if
                            }
                        });

                    }//if

                    // Built after the overlay, so it is drawn above it. It shows the
                    // FONT_CHAR_SHARE glyph in activity.tf on an orange background at the bottom
                    // right of the picture.
                    TextView tvShare = new TextView(activity.context);
                    RelativeLayout.LayoutParams rParamsTvShare = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    rParamsTvShare.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                            -1);

                    rParamsTvShare
                            .addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    tvShare.setLayoutParams(rParamsTvShare);
                    tvShare.setGravity(Gravity.LEFT);
                    tvShare.setTypeface(activity.tf);
                    tvShare.setText(Character.toString(MainActivity.FONT_CHAR_SHARE));
                    tvShare.setLineSpacing(0, 1.0f);
                    tvShare.setPadding(MainActivity.SPACING, MainActivity.SPACING,
                            MainActivity.SPACING, MainActivity.SPACING);
                    tvShare.setBackgroundColor(getResources().getColor(R.color.orange));
                    tvShare.setTextColor(getResources().getColor(R.color.light_gray));
                    tvShare.setTextSize(MainActivity.TEXT_SIZE_TITLE + 2);
                    rlPicture.addView(tvShare);


                    final String contentStr = subtitle;
                    // Shares plain text through the system chooser. The title is the subject; the
                    // body is the title, the subtitle, SHARE_ITEM_POSTFIX and a download link made
                    // of MARKET_URL_PREFIX_2 and this app's package name, each part followed by a
                    // blank line except the link.
                    tvShare.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            activity.app.ISGOINGOUTOFAPP = true;
                            Intent sharingIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");

                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);

                            String msg = "";
                            msg = msg + title + "\n\n";
                            msg = msg + contentStr + "\n\n";
                            msg = msg + MainActivity.SHARE_ITEM_POSTFIX + "\n\n";
                            msg = msg + "Download Link: " +
                                    MainActivity.MARKET_URL_PREFIX_2
                                    + activity.context.getPackageName();
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            startActivity(Intent.createChooser(sharingIntent,
                                    title));

                        }
                    });
                    // The title is limited to two lines and the subtitle below it to four, both
                    // ending in an ellipsis.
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
                    tvSub.setTextColor(getResources().getColor(R.color.gray));
                    tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            MainActivity.TEXT_SIZE_TITLE);
                    tvSub.setText(subtitle);
                    tvSub.setMaxLines(4);
                    tvSub.setEllipsize(TruncateAt.END);
                    llContainer.addView(tvSub);

                    // The download screen receives this picture reference. It is the picture at
                    // picIndex when the page was built, or just UPLOADS plus '/' when the item has
                    // no pictures.
                    final String pictureFinal = MainActivity.UPLOADS + "/"
                            + picture;

                    MLog.log("Url Size : " + recordsUrls.size());
                    MLog.log("Attachment Size : " + recordsAttachments.size());
                    // j is shared by the first attachment loop, the URL loop, the second
                    // attachment loop and the location and contact loops; each one resets it to 0.
                    int j;
                    // First pass over attachments. Only links ending in mp4 or mp3, in lower or
                    // upper case, get a media row here; the other links get plain rows after the
                    // content text.
                    for (j = 0; j < recordsAttachments.size(); j++) {
                        HashMap<String, String> attachmentRecord = recordsAttachments.get(j);
                        String url = attachmentRecord
                                .get(MainActivity.DB_COL_URL);
                        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                            url = "http://" + url;
                        }//if
                        final String link = url;

                        if (link.endsWith("mp4") || link.endsWith("MP4")
                                || link.endsWith("mp3") || link.endsWith("MP3")) {

                            // The download record of this attachment is keyed by stream, item,
                            // loop index j, URL and record type. Audio downloads are looked up
                            // under the same video record type.
                            HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
                            mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, String.valueOf(idStream));
                            mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, String.valueOf(idItem));
                            mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, String.valueOf(j));
                            mapRecordVideoTitleType.put(MainActivity.DB_COL_URL, link);
                            mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                            ArrayList<HashMap<String, String>> recordsVideo = null;
                            if (dbC != null && dbC.isOpen()) {
                                dbC.isAvailale();
                                recordsVideo = dbC.retrieveRecords(mapRecordVideoTitleType);
                            }//if
                            MLog.log("Local Records = " + recordsVideo.size());

                            // Reset for each row so that a row without a download record does not
                            // inherit the previous row's encrypted path.
                            encryptedPath = "";
                            final int attachmentIndex = j;
                            MLog.log("Attachment Index : " + attachmentIndex + " " + attachmentRecord.get(MainActivity.DB_COL_CAPTION));
                            // Row layout: the caption button takes weight 4 and the download
                            // button weight 1, so the caption gets four fifths of the row width.
                            LinearLayout llButton = new LinearLayout(activity.context);
                            llButton.setOrientation(LinearLayout.HORIZONTAL);
                            llButton.setGravity(Gravity.LEFT);

                            LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            llButtonParams.setMargins(imgMargin, MainActivity.SPACING, imgMargin, MainActivity.SPACING);
                            llButton.setLayoutParams(llButtonParams);
                            String captionIcon = "";
                            if (link.endsWith("mp4") || link.endsWith("MP4")) {

                                captionIcon = Character.toString(MainActivity.FONT_CHAR_PLAY) + " ";
                            } else if (link.endsWith("mp3") || link.endsWith("MP3")) {

                                captionIcon = Character.toString(MainActivity.FONT_CHAR_MUSIC) + " ";
                            }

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
                            tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_LARGE);
                            tvText.setText(captionIcon
                                    + attachmentRecord
                                    .get(MainActivity.DB_COL_CAPTION));
                            tvText.setMaxLines(1);
                            tvText.setEllipsize(TruncateAt.END);
                            tvText.setTypeface(activity.tf);
                            tvText.setGravity(Gravity.LEFT
                                    | Gravity.CENTER_VERTICAL);
                            tvText.setLines(1);
                            llButton.addView(tvText);

                            // With a download record, the tap chooses local or online playback
                            // from the stored state; without one, the tap always streams.
                            if (recordsVideo.size() > 0) {
                                String is_downloaded = null;
                                for (int k = 0; k < recordsVideo.size(); k++) {
                                    HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo.get(k);
                                    is_downloaded = mapRecordVideoTitleType1
                                            .get(MainActivity.DB_COL_EXTRA_1);
                                    encryptedPath = mapRecordVideoTitleType1
                                            .get(MainActivity.DB_COL_EXTRA_5);
                                }//for
                                MLog.log("Is Downloaded : " + is_downloaded);
                                int percent;
                                if (is_downloaded != null && !is_downloaded.equals("null")) {
                                    percent = Integer.parseInt(is_downloaded);
                                } else {
                                    percent = 0;
                                }
                                final String encryptedPathFinal = encryptedPath;
                                final String title1 = attachmentRecord
                                        .get(MainActivity.DB_COL_CAPTION);
                                String attachLink = "";
                                for (int l = 0; l < recordsAttachments.size(); l++) {
                                    HashMap<String, String> mapNew = new HashMap();
                                    mapNew = recordsAttachments.get(l);
                                    if (l != j) {
                                        if (mapNew.get(MainActivity.DB_COL_CAPTION).equals(title1)) {
                                            attachLink = mapNew
                                                    .get(MainActivity.DB_COL_URL);
                                        }//if
                                    }//if
                                }//for

                                // AsyncDecode reads this field when it runs, so a tap sets it again
                                // and the decrypted file is named after the tapped row's media link.
                                videoUrl = link;

                                final String isDlFinal = is_downloaded;
                                final String downloadedVideoPath = MainActivity.STORAGE_PATH;
                                final String videoFilePath = downloadedVideoPath
                                        + Integer.toString(idStream) + "_"
                                        + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "")
                                        + "_video.mp4";
                                final String subtitleFilePath = downloadedVideoPath
                                        + Integer.toString(idStream) + "_"
                                        + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "")
                                        + "_subtitles.srt";
                                // The partial-download checks below look at this name. A tap hands
                                // this row's encrypted file, index and link to the fields that
                                // playLocal and deleteVideoLocalRecord read.
                                final String videoPath = videoFilePath;

                                final String cap = attachmentRecord.get(MainActivity.DB_COL_CAPTION);
                                // The tap first copies this row's encrypted path, index and link
                                // into the fields, because playLocal, AsyncDecode and
                                // deleteVideoLocalRecord read only the fields. The dispatch that
                                // follows matches the offline branch.
                                tvText.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        encryptedPath = encryptedPathFinal;
                                        Productitems_idProductitems = String.valueOf(attachmentIndex);
                                        videoUrl = link;
                                        MLog.log("Opening Video Player : " + link);
                                        activity.IS_LIST = false;
                                        caption = cap;
                                        player.setVisibility(View.VISIBLE);
                                        rlPlayerContainer.setVisibility(View.VISIBLE);
                                        if (player.isPlaying()) {
                                            player.stop();
                                        }

                                        if (link.endsWith("mp3") || link.endsWith("MP3")) {
                                            activity.IS_AUDIO = true;
                                            expandPlayer();
                                        } else if (link.endsWith("mp4") || link.endsWith("MP4")) {
                                            activity.IS_AUDIO = false;
                                            expandPlayer();
                                        }
                                        MLog.log("Progress : " + isDlFinal);
                                        if (isDlFinal == null || isDlFinal.equals("")
                                                || isDlFinal.equals("0") || isDlFinal.equals("null")) {
                                            playOnline(link);
                                        } else {

                                            if (Integer.parseInt(isDlFinal) == 100) {
                                                // play the local video
                                                File file = new File(encryptedPathFinal);
                                                MLog.log("File Path : " + file.getAbsolutePath());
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
                                            } else if (Integer.parseInt(isDlFinal) < 100
                                                    && Integer.parseInt(isDlFinal) > 0) {
                                                File file = new File(videoPath);
                                                if (!file.exists()) {
                                                    deleteVideoLocalRecord();
                                                } else if (file.length() < 10) {
                                                    file.delete();
                                                    deleteVideoLocalRecord();
                                                }
                                                playOnline(link);
                                            }

                                        }//else
                                    }
                                });

                            } else {

                                final String encryptedPathFinal = encryptedPath;
                                final String title1 = attachmentRecord
                                        .get(MainActivity.DB_COL_CAPTION);
                                String attachLink = "";
                                for (int l = 0; l < recordsAttachments.size(); l++) {
                                    HashMap<String, String> mapNew = new HashMap();
                                    mapNew = recordsAttachments.get(l);
                                    if (l != j) {
                                        if (mapNew.get(MainActivity.DB_COL_CAPTION).equals(title1)) {
                                            attachLink = mapNew
                                                    .get(MainActivity.DB_COL_URL);
                                        }
                                    }
                                }

                                // Written while the page is built, so after the build the field
                                // holds the link of the last media row handled, until a tap
                                // changes it.
                                videoUrl = link;
                                final String downloadedVideoPath = MainActivity.STORAGE_PATH;
                                final String videoFilePath = downloadedVideoPath
                                        + Integer.toString(idStream) + "_"
                                        + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "")
                                        + "_video.mp4";
                                final String subtitleFilePath = downloadedVideoPath
                                        + Integer.toString(idStream) + "_"
                                        + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "")
                                        + "_subtitles.srt";
                                final String videoPath = videoFilePath;
                                final String cap = attachmentRecord.get(MainActivity.DB_COL_CAPTION);
                                // no local download record, so nothing has been downloaded yet
                                final String isDlFinal = "0";

                                // Streams the link on every tap, since isDlFinal is fixed to '0'.
                                // This tap leaves encryptedPath and Productitems_idProductitems as
                                // they were.
                                tvText.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        MLog.log("Opening Video Player : " + link);
                                        activity.IS_LIST = false;
                                        caption = cap;
                                        player.setVisibility(View.VISIBLE);
                                        rlPlayerContainer.setVisibility(View.VISIBLE);
                                        if (player.isPlaying()) {
                                            player.stop();
                                        }

                                        if (link.endsWith("mp3") || link.endsWith("MP3")) {
                                            activity.IS_AUDIO = true;
                                            expandPlayer();
                                        } else if (link.endsWith("mp4") || link.endsWith("MP4")) {
                                            activity.IS_AUDIO = false;
                                            expandPlayer();
                                        }
                                        MLog.log("Progress : " + isDlFinal);
                                        if (isDlFinal == null || isDlFinal.equals("")
                                                || isDlFinal.equals("0")) {
                                            playOnline(link);
                                        } else {

                                            if (Integer.parseInt(isDlFinal) == 100) {
                                                // play the local video
                                                File file = new File(videoPath);
                                                MLog.log("File Path : " + file.getAbsolutePath());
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
                                            } else if (Integer.parseInt(isDlFinal) < 100
                                                    && Integer.parseInt(isDlFinal) > 0) {
                                                File file = new File(videoPath);
                                                if (!file.exists()) {
                                                    deleteVideoLocalRecord();
                                                } else if (file.length() < 10) {
                                                    file.delete();
                                                    deleteVideoLocalRecord();
                                                }
                                                playOnline(link);
                                            }

                                        }//else
                                    }
                                });
                            }//else

                            // One button serves as either download or delete. It shows the
                            // download drawable until a record reports 100 percent, and the bin
                            // drawable after that.
                            ImageButton ivDl = new ImageButton(activity.context);
                            LinearLayout.LayoutParams ivDlParams = new LinearLayout.LayoutParams(
                                    0, LayoutParams.MATCH_PARENT);
                            ivDlParams.weight = 1;
                            ivDlParams.gravity = Gravity.RIGHT
                                    | Gravity.CENTER_VERTICAL;
                            ivDl.setLayoutParams(ivDlParams);
                            ivDl.setPadding(MainActivity.SPACING, MainActivity.SPACING / 2,
                                    MainActivity.SPACING, MainActivity.SPACING / 2);

                            ivDl.setImageDrawable(getResources().getDrawable(R.drawable.download));
                            llButton.addView(ivDl);


                            // Reads the record again so that encryptedPath holds this row's value
                            // for the bin and download listeners built below.
                            if (recordsVideo.size() > 0) {
                                String is_downloaded = null;
                                for (int k = 0; k < recordsVideo.size(); k++) {
                                    HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo.get(k);
                                    is_downloaded = mapRecordVideoTitleType1
                                            .get(MainActivity.DB_COL_EXTRA_1);
                                    encryptedPath = mapRecordVideoTitleType1
                                            .get(MainActivity.DB_COL_EXTRA_5);
                                }//for
                                MLog.log("Is Downloaded : " + is_downloaded);
                                int percent;
                                if (is_downloaded != null && !is_downloaded.equals("null")) {
                                    percent = Integer.parseInt(is_downloaded);
                                } else {
                                    percent = 0;
                                }
                                // Only exactly 100 counts as finished. Any other value opens the
                                // download screen with that percentage.
                                if (percent == 100) {
                                    ivDl.setImageDrawable(getResources().getDrawable(
                                            R.drawable.bin));
                                    final String finalUrl = url;
                                    final int downloadIndex = j;
                                    final String encryptedPathBin = encryptedPath;
                                    // Deletion asks for confirmation first; the negative button
                                    // only closes the dialog.
                                    ivDl.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    activity.context);
                                            builder.setTitle("Confirm");
                                            builder.setMessage(MainActivity.MSG_CONFIRM);
                                            builder.setPositiveButton(MainActivity.MSG_YES,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            final String downloadedVideoPath = MainActivity.STORAGE_PATH;
                                                            final String videoFileName = downloadedVideoPath
                                                                    + extra2 + "_"
                                                                    + extra3 + "_" + finalUrl.replace("/", "_").replace(":", "_").replace(".mp4", "_video.mp4");
                                                            final String subtitleFileName = downloadedVideoPath
                                                                    + extra2 + "_"
                                                                    + extra3 + "_" + finalUrl.replace("/", "_").replace(":", "_").replace(".mp4", "")
                                                                    + "_subtitles.srt";
                                                            // This attachment's encrypted file.
                                                            File file = new File(encryptedPathBin);
                                                            MLog.log("File Exists : " + file.exists());
                                                            if (file.exists()) {
                                                                Boolean deleted = file.delete();

                                                                MLog.log("File Deleted : "
                                                                        + deleted);
                                                            }
                                                            // The delete key has stream, item, attachment index
                                                            // and type but no URL, unlike the lookup that found
                                                            // the record.
                                                            HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
                                                            mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, String
                                                                    .valueOf(idStream));
                                                            mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, String
                                                                    .valueOf(idItem));
                                                            mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, String
                                                                    .valueOf(downloadIndex));
                                                            mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE,
                                                                    MainActivity.DB_RECORD_TYPE_VIDEO);
                                                            if (dbC != null && dbC.isOpen()) {
                                                                dbC.isAvailale();
                                                                dbC.deleteRecord(mapRecordVideoTitleType);
                                                            }//if
                                                            // Rebuilds the page so that the row shows the
                                                            // download button again.
                                                            loadFromLocalDB();
                                                        }


                                                    });
                                            builder.setNegativeButton(MainActivity.MSG_NO,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });

                                            AlertDialog dlg = builder.create();
                                            dlg.show();

                                        }
                                    });

                                } else {
                                    final String encryptedPathFinal = encryptedPath;
                                    final String title1 = attachmentRecord
                                            .get(MainActivity.DB_COL_CAPTION);
                                    // Looks for another attachment whose caption equals this row's
                                    // caption, and the last match wins. With caption 'Ep1' on both
                                    // 'a.mp4' and 'a.srt', the mp4 row gets the srt URL for the
                                    // download screen.
                                    String attachLink = "";
                                    for (int l = 0; l < recordsAttachments.size(); l++) {
                                        HashMap<String, String> mapNew = new HashMap();
                                        mapNew = recordsAttachments.get(l);
                                        if (l != j) {
                                            if (mapNew.get(MainActivity.DB_COL_CAPTION).equals(
                                                    title1)) {
                                                attachLink = mapNew
                                                        .get(MainActivity.DB_COL_URL);
                                            }//if
                                        }//if
                                    }//for
                                    // The matched URL is passed as both attachmentUrl and
                                    // subTItleURL. With no match, both keep attachLink's initial
                                    // value.
                                    final String attachmentUrl = attachLink;

                                    final int percentFinal = percent;

                                    // Opens FragmentSectionDownloads for this attachment, with opt
                                    // 'V' for video links or 'A' for audio links and the
                                    // percentage so far as text, so 45 becomes '45'. The fragment
                                    // is added over ll_body on the back stack, and then
                                    // activity.closeFragment runs.
                                    ivDl.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            MLog.log("Download Clicked");
                                            activity.STOP_BACK = false;
                                            FragmentTransaction fragmentTransaction = activity.fragMgr
                                                    .beginTransaction();
                                            FragmentSectionDownloads fragment = new FragmentSectionDownloads();
                                            fragment.idItem = idItem;
                                            fragment.idStream = idStream;
                                            if (link.endsWith("MP4") || link.endsWith("mp4")) {
                                                fragment.opt = "V";
                                            } else if (link.endsWith("MP3") || link.endsWith("mp3")) {
                                                fragment.opt = "A";
                                            }
                                            fragment.title = title;
                                            fragment.desc1 = subtitle;

                                            fragment.attachmentUrl = attachmentUrl;
                                            fragment.subTItleURL = attachmentUrl;
                                            fragment.videoCaption = title1;
                                            fragment.videoUrl = link;
                                            fragment.percentDownload = "" + percentFinal;
                                            fragment.encryptedPath = encryptedPathFinal;
                                            fragment.pictureUrl = pictureFinal;
                                            fragment.Productitems_idProductitems = String
                                                    .valueOf(attachmentIndex);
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
                            } else {
                                // recordsVideo is empty in this branch, so the loop body does not
                                // run and encryptedPath keeps the value reset at the start of this
                                // row.
                                for (int k = 0; k < recordsVideo.size(); k++) {
                                    HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo
                                            .get(k);
                                    String is_downloaded = mapRecordVideoTitleType1
                                            .get(MainActivity.DB_COL_EXTRA_1);
                                    encryptedPath = mapRecordVideoTitleType1
                                            .get(MainActivity.DB_COL_EXTRA_5);
                                }//for
                                final String encryptedPathFinal = encryptedPath;
                                final String title1 = attachmentRecord
                                        .get(MainActivity.DB_COL_CAPTION);
                                String attachLink = "";
                                for (int l = 0; l < recordsAttachments.size(); l++) {
                                    HashMap<String, String> mapNew = new HashMap();
                                    mapNew = recordsAttachments.get(l);
                                    if (l != j) {
                                        if (mapNew.get(MainActivity.DB_COL_CAPTION).equals(title1)) {
                                            attachLink = mapNew
                                                    .get(MainActivity.DB_COL_URL);
                                        }
                                    }
                                }
                                final String attachmentUrl = attachLink;

                                ivDl.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        MLog.log("Download Clicked");
                                        activity.STOP_BACK = false;
                                        FragmentTransaction fragmentTransaction = activity.fragMgr
                                                .beginTransaction();
                                        FragmentSectionDownloads fragment = new FragmentSectionDownloads();
                                        fragment.idItem = idItem;
                                        fragment.idStream = idStream;
                                        if (link.endsWith("MP4") || link.endsWith("mp4")) {
                                            fragment.opt = "V";
                                        } else if (link.endsWith("MP3") || link.endsWith("mp3")) {
                                            fragment.opt = "A";
                                        }
                                        fragment.title = title;

                                        fragment.attachmentUrl = attachmentUrl;
                                        fragment.subTItleURL = attachmentUrl;
                                        fragment.videoCaption = title1;
                                        fragment.videoUrl = link;
                                        // No record exists, so no percentage is passed and the
                                        // subtitle is not set on the download screen.
                                        fragment.percentDownload = "";
                                        fragment.encryptedPath = encryptedPathFinal;
                                        fragment.pictureUrl = pictureFinal;
                                        fragment.Productitems_idProductitems = String
                                                .valueOf(attachmentIndex);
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
                            // Opening the page with an attachment index taps that media row
                            // automatically, so playback starts. j counts every attachment, media
                            // or not, so the index '2' matches the third attachment.
                            if (Productitems_idProductitems != null && Productitems_idProductitems.equals(String.valueOf(j))) {
                                tvText.performClick();
                            }
                        }//If
                    }

                    // Prefixes the formatted time and turns '<br />' into line breaks. 'a<br />b'
                    // shows as the time, then ' - a', then 'b' on the next line.
                    content = timestamp + " - "
                            + content.replace("<br />", "\n");
                    TextView tvContent = new TextView(activity.context);
                    tvContent.setTextColor(getResources().getColor(R.color.gray));
                    tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            MainActivity.TEXT_SIZE_TILE + 2);
                    tvContent.setText(content);
                    tvContent.setPadding(imgMargin, MainActivity.SPACING,
                            imgMargin, MainActivity.SPACING * 2);
                    tvContent.setLineSpacing(0, 1.5f);
                    llContainer.addView(tvContent);


                    // Each URL record becomes a row. Its tap calls activity.onBackPressed first
                    // and then adds a FragmentBrowser for the URL over ll_body on the back stack.
                    for (j = 0; j < recordsUrls.size(); j++) {
                        HashMap<String, String> urlRecord = recordsUrls.get(j);

                        final String url = urlRecord.get(MainActivity.DB_COL_URL);
                        LinearLayout llButton = new LinearLayout(activity.context);
                        llButton.setOrientation(LinearLayout.HORIZONTAL);
                        llButton.setGravity(Gravity.CENTER);

                        LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        llButtonParams.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                        llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                        llButton.setLayoutParams(llButtonParams);
                        llButton.setOnClickListener(new OnClickListener() {


                            @Override
                            public void onClick(View v) {
                                activity.onBackPressed();

                                FragmentTransaction fragmentTransaction = activity.fragMgr
                                        .beginTransaction();
                                FragmentBrowser fragment = new FragmentBrowser();
                                fragment.url = url;
                                fragment.title = title;
                                fragmentTransaction
                                        .add(R.id.ll_body, fragment,
                                                MainActivity.SCREEN_BROWSER)
                                        .addToBackStack(MainActivity.SCREEN_BROWSER)
                                        .commit();

                            }
                        });

                        TextView tvIcon = new TextView(activity.context);
                        LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
                                0, LayoutParams.WRAP_CONTENT);
                        tvIconParams.weight = 1;
                        tvIcon.setLayoutParams(tvIconParams);
                        tvIcon.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                        tvIcon.setTextColor(getResources().getColor(R.color.white));
                        tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                MainActivity.TEXT_SIZE_TILE);
                        tvIcon.setText(Character.toString(MainActivity.FONT_CHAR_URL));
                        tvIcon.setTypeface(activity.tf);
                        tvIcon.setGravity(Gravity.CENTER);
                        llButton.addView(tvIcon);

                        TextView tvText = new TextView(activity.context);
                        LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
                                0, LayoutParams.WRAP_CONTENT);
                        tvTextParams.weight = 6;
                        tvText.setLayoutParams(tvTextParams);
                        tvText.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                        tvText.setTextColor(getResources().getColor(R.color.white));
                        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                        tvText.setText(urlRecord.get(MainActivity.DB_COL_CAPTION));
                        tvText.setGravity(Gravity.CENTER);
                        tvText.setLines(2);
                        llButton.addView(tvText);
                        llContainer.addView(llButton);

                    }//for

                    for (j = 0; j < recordsAttachments.size(); j++) {
                        HashMap<String, String> attachmentRecord = recordsAttachments.get(j);
                        String url = attachmentRecord
                                .get(MainActivity.DB_COL_URL);
                        if (!(url.endsWith("mp4") || url.endsWith("MP4")
                                || url.endsWith("mp3") || url.endsWith("MP3"))) {
                            LinearLayout llButton = new LinearLayout(activity.context);
                            llButton.setOrientation(LinearLayout.HORIZONTAL);
                            llButton.setGravity(Gravity.CENTER);

                            LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            llButtonParams.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                            llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                            llButton.setLayoutParams(llButtonParams);
                            llButton.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // ISGOINGOUTOFAPP is set before each startActivity in this
                                    // class: here and in the zoom, share, map and contact taps.
                                    activity.app.ISGOINGOUTOFAPP = true;
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);

                                }
                            });

                            TextView tvIcon = new TextView(activity.context);
                            LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
                                    0, LayoutParams.WRAP_CONTENT);
                            tvIconParams.weight = 1;
                            tvIcon.setLayoutParams(tvIconParams);
                            tvIcon.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                            tvIcon.setTextColor(getResources().getColor(R.color.white));
                            tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                    MainActivity.TEXT_SIZE_TILE);
                            tvIcon.setText(Character.toString(MainActivity.FONT_CHAR_ATTACHMENT));
                            tvIcon.setTypeface(activity.tf);
                            tvIcon.setGravity(Gravity.CENTER);
                            llButton.addView(tvIcon);

                            TextView tvText = new TextView(activity.context);
                            LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
                                    0, LayoutParams.WRAP_CONTENT);
                            tvTextParams.weight = 6;
                            tvText.setLayoutParams(tvTextParams);
                            tvText.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                            tvText.setTextColor(getResources().getColor(R.color.white));
                            tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                            tvText.setText(attachmentRecord
                                    .get(MainActivity.DB_COL_CAPTION));
                            tvText.setGravity(Gravity.CENTER);
                            tvText.setLines(2);
                            llButton.addView(tvText);
                            llContainer.addView(llButton);
                        }//if
                    }//for

                    for (j = 0; j < recordsLocations.size(); j++) {
                        HashMap<String, String> locationRecord = recordsLocations.get(j);
                        // MAPS_PREFIX plus the location text with every space removed, so '12.3,
                        // 45.6' becomes '12.3,45.6'.
                        final String location = MainActivity.MAPS_PREFIX
                                + locationRecord.get(MainActivity.DB_COL_LOCATION)
                                .replaceAll(" ", "");
                        LinearLayout llButton = new LinearLayout(activity.context);
                        llButton.setOrientation(LinearLayout.HORIZONTAL);
                        llButton.setGravity(Gravity.CENTER);

                        LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        llButtonParams.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                        llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                        llButton.setLayoutParams(llButtonParams);
                        llButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.app.ISGOINGOUTOFAPP = true;
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
                                startActivity(browserIntent);
                            }
                        });

                        TextView tvIcon = new TextView(activity.context);
                        LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
                                0, LayoutParams.WRAP_CONTENT);
                        tvIconParams.weight = 1;
                        tvIcon.setLayoutParams(tvIconParams);
                        tvIcon.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                        tvIcon.setTextColor(getResources().getColor(R.color.white));
                        tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                MainActivity.TEXT_SIZE_TILE);
                        tvIcon.setText(Character.toString(MainActivity.FONT_CHAR_LOCATION));
                        tvIcon.setTypeface(activity.tf);
                        tvIcon.setGravity(Gravity.CENTER);
                        llButton.addView(tvIcon);

                        TextView tvText = new TextView(activity.context);
                        LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
                                0, LayoutParams.WRAP_CONTENT);
                        tvTextParams.weight = 6;
                        tvText.setLayoutParams(tvTextParams);
                        tvText.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                        tvText.setTextColor(getResources().getColor(R.color.white));
                        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                MainActivity.TEXT_SIZE_TILE);
                        tvText.setText(locationRecord
                                .get(MainActivity.DB_COL_CAPTION));

                        tvText.setGravity(Gravity.CENTER);
                        tvText.setLines(2);
                        llButton.addView(tvText);
                        llContainer.addView(llButton);

                    }//for

                    for (j = 0; j < recordsContacts.size(); j++) {
                        HashMap<String, String> contactRecord = recordsContacts
                                .get(j);
                        final String name = contactRecord
                                .get(MainActivity.DB_COL_NAME);
                        final String email = contactRecord
                                .get(MainActivity.DB_COL_EMAIL);
                        final String phone = contactRecord
                                .get(MainActivity.DB_COL_PHONE);

                        LinearLayout llButton = new LinearLayout(activity.context);
                        llButton.setOrientation(LinearLayout.HORIZONTAL);
                        llButton.setGravity(Gravity.CENTER);

                        LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        llButtonParams.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                        llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                        llButton.setLayoutParams(llButtonParams);
                        // Opens the system insert-contact screen prefilled with the name, an email
                        // typed as work and a phone typed as work.
                        llButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.app.ISGOINGOUTOFAPP = true;
                                Intent intent = new Intent(
                                        ContactsContract.Intents.Insert.ACTION);
                                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                                        .putExtra(ContactsContract.Intents.Insert.NAME, name)
                                        .putExtra(
                                                ContactsContract.Intents.Insert.EMAIL_TYPE,
                                                ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                        .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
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
                        tvIcon.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                        tvIcon.setTextColor(getResources().getColor(R.color.white));
                        tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                MainActivity.TEXT_SIZE_TILE);
                        tvIcon.setText(Character.toString(MainActivity.FONT_CHAR_CONTACT));
                        tvIcon.setTypeface(activity.tf);
                        tvIcon.setGravity(Gravity.CENTER);
                        llButton.addView(tvIcon);

                        TextView tvText = new TextView(activity.context);
                        LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
                                0, LayoutParams.WRAP_CONTENT);
                        tvTextParams.weight = 6;
                        tvText.setLayoutParams(tvTextParams);
                        tvText.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                        tvText.setTextColor(getResources().getColor(R.color.white));
                        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                MainActivity.TEXT_SIZE_TILE);
                        tvText.setText(contactRecord
                                .get(MainActivity.DB_COL_NAME));

                        tvText.setGravity(Gravity.CENTER);
                        tvText.setLines(2);
                        llButton.addView(tvText);
                        llContainer.addView(llButton);
                    }// for
                    MLog.log("Attachments count = " + recordsAttachments.size());

                }
            }
        } catch (IllegalStateException e) {

        }
    }// void

    /**
     * Stops playback, hides the player and its container, and resets the flags so that the page
     * behaves as a list again and the down button works.
     */
    public void closePlayerView() {
        if (player.isPlaying()) {
            player.stop();
        }
        player.setVisibility(View.GONE);
        rlPlayerContainer.setVisibility(View.GONE);
        activity.STOP_BACK = false;
        activity.IS_AUDIO = false;
        activity.IS_LIST = true;
    }

    /**
     * Replaces the player with a freshly inflated one at child index 0, so it sits beneath the
     * container's other children. It then binds this fragment as the callback, rebinds the buttons
     * and sets the link as the source. STOP_BACK stays set until onStarted or onPrepared clears
     * it. Exceptions are printed and swallowed.
     */
    void playOnline(String videoUrl) {
        try {
            MLog.log("Executing PlayOnline");
            activity.STOP_BACK = true;
            activity.IS_PLAYER_BIG = true;
            if (player.isPlaying()) {
                player.stop();
            }
            rlPlayerContainer.removeView(player);
            player = (EasyVideoPlayer) activity.getLayoutInflater().inflate(
                    R.layout.player_layout, null);
            rlPlayerContainer.addView(player, 0);
            player.setCallback(this);
            initUIListeners();
            Uri attatchUri = Uri.parse(videoUrl);
            player.setSource(attatchUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the decrypt-then-play path. The encrypted path goes through the static field, and
     * AsyncDecode does the rest, with decryption on a background thread.
     */
    void playLocal() {
        MLog.log("Executing PlayLocal");
        player.setVisibility(View.VISIBLE);
        activity.STOP_BACK = true;
        activity.IS_PLAYER_BIG = true;
        if (player.isPlaying()) {
            player.stop();
        }

        savedEnryptedfilePath = encryptedPath;

        new AsyncDecode().execute();
    }

    /**
     * Deletes the record keyed by the attachment index this screen was opened with, or of the
     * media row tapped last (Productitems_idProductitems).
     */
    void deleteVideoLocalRecord() {
        HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, ""
                + idStream);
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, ""
                + idItem);
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
        mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE,
                MainActivity.DB_RECORD_TYPE_VIDEO);
        // Does nothing when the database handle is missing or closed.
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapRecordVideoTitleType);
        }//if
    }//void

    void reducePlayer() {
        activity.resizePlayerAudio();

    }

    /**
     * Shrinks the player to half the screen width by a third of it and hides the page and its
     * buttons. With SCREEN_WIDTH 1080, the player becomes 540 by 360 px.
     */
    public void resizePlayer() {
        sv.setVisibility(View.GONE);
        butDown.setVisibility(View.GONE);
        butClose.setVisibility(View.GONE);
        if (player.isControlsShown()) {
            player.hideControls();
        }
        RelativeLayout.LayoutParams plParams = (RelativeLayout.LayoutParams) player
                .getLayoutParams();
        plParams.height = MainActivity.SCREEN_WIDTH / 3;
        plParams.width = MainActivity.SCREEN_WIDTH / 2;
        player.setLayoutParams(plParams);
        activity.IS_PLAYER_BIG = false;
    }

    /**
     * Audio mode: a full-width bar 50 dp high, converted to pixels with the display density. At
     * density 2.0 the height is 100 px.
     */
    public void resizePlayerAudio() {
        sv.setVisibility(View.GONE);
        butDown.setVisibility(View.GONE);
        butClose.setVisibility(View.GONE);
        if (player.isControlsShown()) {
            player.hideControls();
        }
        float scale = activity.context.getResources().getDisplayMetrics().density;
        MLog.log("Scale : " + scale);
        RelativeLayout.LayoutParams plParams = (RelativeLayout.LayoutParams) player
                .getLayoutParams();
        plParams.height = (int) (50 * scale);
        plParams.width = LayoutParams.MATCH_PARENT;
    }

    /**
     * Restores the full player. The container is 340 dp high and the player 300 dp high, aligned
     * to the container bottom; at density 3.0 that is 1020 px and 900 px.
     */
    public void maximizePlayer() {
        activity.IS_PLAYER_BIG = true;
        sv.setVisibility(View.VISIBLE);
        butDown.setVisibility(View.VISIBLE);
        butClose.setVisibility(View.VISIBLE);
        float scale = activity.context.getResources().getDisplayMetrics().density;
        MLog.log("Scale : " + scale);

        RelativeLayout.LayoutParams plcParams = (RelativeLayout.LayoutParams) rlPlayerContainer
                .getLayoutParams();
        plcParams.height = (int) (scale * 340);
        rlPlayerContainer.setLayoutParams(plcParams);
        RelativeLayout.LayoutParams plParams = (RelativeLayout.LayoutParams) player
                .getLayoutParams();
        plParams.height = (int) (scale * 300);
        plParams.width = LayoutParams.MATCH_PARENT;
        plParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
    }

    /**
     * Removes the view with id RL_ID_CONT from the player container when it is a direct child
     * there, and then marks the player as big.
     */
    void expandPlayer() {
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
     * Resumes at progressofvideo when a player swap saved a position. If the player was hidden
     * before preparation finished, for example by closePlayerView, it is stopped right away.
     */
    @Override
    public void onPrepared(EasyVideoPlayer player) {
        activity.STOP_BACK = false;
        MLog.log("Player Prepared");
        if (progressofvideo != 0) {
            player.seekTo(progressofvideo);
        }
        if (player.getVisibility() != View.VISIBLE) {
            player.stop();
        }
    }

    @Override
    public void onBuffering(int percent) {
        // Only logs the buffering percentage under the tag EVP-Sample.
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
     * Worker body for picture downloads, started by a Thread named 'picture;viewId'. It downloads
     * UPLOADS/picture with progress going to handlerProgress, posts the bitmap to threadHandler
     * for the view, and then writes it to storage.
     */
    @Override
    public void run() {
        // retrieve the image for which the thread is started
        Looper.prepare();
        // Looper.prepare gives this worker thread a Looper. loop() is never called, so no message
        // is processed on this thread. Each download uses a new Thread, so prepare runs once per
        // thread.
        Thread current = Thread.currentThread();
        final String[] nameParts = current.getName().split(";");
        // For the name 'p1.jpg;4001', the download URL is UPLOADS + '/p1.jpg' and the target view
        // id is 4001. A picture name containing ';' splits into more parts, and only the part
        // before the first ';' is fetched.
        String url = MainActivity.UPLOADS + "/" + nameParts[0];
        Bitmap bmp = new ImageProcessingFunctions(activity.context, handlerProgress)
                .decodeSampledBitmapFromStreamWithProgress(url,
                        MainActivity.IMG_DETAIL_MAX_SIZE,
                        MainActivity.IMG_DETAIL_MAX_SIZE);

        // A name without ';' yields what -1, which threadHandler ignores.
        if (nameParts.length > 1) {
            int id = Integer.parseInt(nameParts[1]);
            Message msg = new Message();
            msg.obj = bmp;
            msg.what = id;
            MLog.log("Sending message to " + id);
            threadHandler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = -1;
            MLog.log("Sending message to " + -1);
            threadHandler.sendMessage(msg);
        }
        // The bitmap is kept at the path the pager decodes from, so the next load uses the local
        // copy. A null bitmap throws inside the try; the file is then removed, so the next load
        // downloads the picture again. PNG ignores the quality value of 90.
        String filePath = MainActivity.STORAGE_PATH + "/" + nameParts[0];
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
            bmp.compress(CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
    }

    @Override
    public void setRunFlag(Boolean value) {

    }

    /**
     * Decrypts the downloaded file and swaps in a new player pointed at the result. onPreExecute
     * and onPostExecute run on the main thread and doInBackground on a background thread.
     */
    private class AsyncDecode extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            MLog.log("Executing AsyncDecode");
            final String downloadFolderPath = MainActivity.STORAGE_PATH;
            // The output name follows the same scheme as videoFilePath in loadFromLocalDB, taken
            // from the current idStream, idItem and videoUrl.
            final String decrypted_videoFile = Integer.toString(idStream) + "_"
                    + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "")
                    + "_video.mp4";
            File decryptFolder = new File(downloadFolderPath);
            // mkdir creates only the last folder, so the parent of STORAGE_PATH must already
            // exist.
            if (!decryptFolder.exists()) {
                decryptFolder.mkdir();
            }

            savedDeryptedfilePath = downloadFolderPath + decrypted_videoFile;

            encryptedFile = new File(savedEnryptedfilePath);

            decryptedFile = new File(savedDeryptedfilePath);

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // Runs on a background thread. After a CryptoException onPostExecute streams the
                // row's link instead of the output file.
                CryptoUtils.decrypt(keysss, encryptedFile, decryptedFile);

            } catch (CryptoException ex) {
                ex.printStackTrace();
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means decryption failed, so the link in videoUrl is streamed instead.
            if (result == null) {
                playOnline(videoUrl);
                return;
            }
            // While playing, the position is saved for onPrepared and setAutoPlay(true) is called
            // on the new player. Otherwise the source is set without that call.
            if (player.isPlaying()) {
                progressofvideo = player.getCurrentPosition();
                player.stop();
                // The old player is removed and a new one inflated at index 0, so each source gets
                // a fresh player, which needs the callback and the button listeners bound again.
                rlPlayerContainer.removeView(player);
                player = (EasyVideoPlayer) activity.getLayoutInflater().inflate(
                        R.layout.player_layout, null);
                rlPlayerContainer.addView(player, 0);
                player.setCallback(FragmentSectionItemDetails.this);
                initUIListeners();
                player.setSource(Uri.fromFile(decryptedFile));
                player.setAutoPlay(true);

            } else {
                rlPlayerContainer.removeView(player);
                player = (EasyVideoPlayer) activity.getLayoutInflater().inflate(
                        R.layout.player_layout, null);
                rlPlayerContainer.addView(player, 0);
                player.setCallback(FragmentSectionItemDetails.this);
                initUIListeners();
                player.setSource(Uri.fromFile(decryptedFile));

            }


        }//onPostExecute
    }
}
