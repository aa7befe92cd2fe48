/*
 * Plays one stream item's video or audio in EasyVideoPlayer, either by streaming its URL or by
 * playing a local copy that was downloaded, encrypted and then decrypted again; onCreateView picks
 * the source from the stored download percentage. The download button starts DownloadRunnable on
 * the static thread. That runnable writes the file, resuming with an HTTP Range request, and
 * records progress in the database through dbC. When the download completes it hands over to
 * AsyncEncode, which encrypts the file, records its path and starts AsyncDecode to play it.
 * Subtitles are fetched by a separate worker thread that runs run(), written to an .srt file and
 * passed to the player through subtitleHandler. idStream, idItem, videoUrl, subTItleURL,
 * encryptedPath and percentDownload must be set before onCreateView reads them to build the video
 * and subtitle paths.
 */
package com.jalteza.tamc.sections;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.jalteza.tamc.FragmentMeta;
import com.jalteza.tamc.MainActivity;
import com.jalteza.tamc.R;
import com.jalteza.tamc.TextViewOutline;
import com.jalteza.tamc.classes.AttatchmentVideo;
import com.jalteza.tamc.interfaces.ZCFragmentLifecycle;
import com.jalteza.tamc.interfaces.ZCRunnable;
import com.jalteza.tamc.loading.ThreadStreams;
import com.jalteza.tamc.utilities.CryptoException;
import com.jalteza.tamc.utilities.CryptoUtils;
import com.jalteza.tamc.utilities.MLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FragmenItemDetailsThirdOnline extends FragmentMeta implements ZCFragmentLifecycle, EasyVideoCallback, ZCRunnable {

    String VideoURLForPlay, VideoURLForDownload;
    /**
     * Static so that the nested tasks and subtitleHandler can reach the view bound in
     * findAllViewsByIDs; each new instance of this fragment overwrites it, and onDetach clears its
     * RUN_FLAG.
     */
    public static EasyVideoPlayer player;
    public String attachmentUrl;
    public int idItem;
    public String title;
    public int idStream;
    public AttatchmentVideo attatchmentVideo;
    public String videoCaption;
    public String videoUrl;
    public String pictureUrl;
    public int attatchmentCount;
    public String streamName;
    String _idStream;
    public String Productitems_idProductitems;
    /**
     * Set by the download button just before it starts or interrupts the thread; DownloadRunnable
     * reads it once the transfer loop ends, to choose between storing progress and deleting the
     * record and the partial file.
     */
    public boolean CancelDownloadPressed;
    View content;
    int imgMargin = 0;
    /**
     * The same value feeds CryptoUtils.encrypt in AsyncEncode and CryptoUtils.decrypt in
     * AsyncDecode, so a file saved here is read back with the same key.
     */
    String keysss = "YOUR_16_BYTE_KEY";
    public String subTItleURL;
    /**
     * Location of the encrypted copy, taken from the stored record; onCreateView opens it only
     * when percentDownload is 100, and deleteLocalFiles removes it.
     */
    public String encryptedPath;
    public String primaryKeyRecordItem;
    String primaryKeyRecordVideo;
    public String percentDownload;
    String buttonvisibilityafterdownload = "";
    /**
     * Name given to the subtitle thread; run() compares it with the part of the current thread's
     * name before the first semicolon, so a name such as "subdownload;x" also matches.
     */
    public String TH_SUB_DLOAD = "subdownload";
    private int STORAGE_PERMISSION_CODE = 23;
    /**
     * Static hand-off paths: DownloadRunnable or playLocal fills the encrypted one, AsyncEncode
     * writes to it and AsyncDecode reads from it, while AsyncDecode fills the decrypted one.
     */
    static String savedEnryptedfilePath = "";
    static String savedDeryptedfilePath = "";
    /**
     * Playback position captured by AsyncDecode when a local copy replaces a stream that is
     * already playing; onPrepared seeks to it when it is not 0.
     */
    int progressofvideo = 0;
    public int SELFIE_TYPE = -1;
    /**
     * The current download thread, static and replaced on every download press; the back key, the
     * Yes button of the leave dialog and the cancel button test isAlive or interrupt it, and the
     * transfer loop polls its interrupt flag.
     */
    public static Thread thread;

    Thread thAddLike;
    Thread thGetLikes;
    Thread thPictDownload;
    Thread thSubTitleDownload;
    ScrollView sctlvw;
    LinearLayout ll_container;
    LinearLayout ll_lyrics;
    LinearLayout dwnldLayout;
    Button btn_Download;
    Button btn_favorite;
    Button btn_share;
    ImageView btnDown;
    ImageView btnClose;


    ProgressBar progBar_Downloading;
    HashMap<String, String> mapRECORD_ITEM;
    HashMap<String, String> mapRECORD_STREAM;
    HashMap<String, String> mapRecord_ATTACHMENT;
    HashMap<String, String> mapRecord_Video;
    ArrayList<HashMap<String, String>> recordsItems;
    protected TextViewOutline tv_songname;
    protected TextViewOutline tvfilesize;
    TextViewOutline tvContent;
    Boolean isContentVisible = false;
    /**
     * Folder for the plain video file; onCreateView assigns it again before building
     * videoFilePath.
     */
    String downloadedVideoPath = MainActivity.STORAGE_PATH;
    String videoFilePath;
    String subTitleFilePath;
    String videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_video.mp4";
    boolean isProcessing = false;
    /**
     * Selection map holding only the database id of this item's video record; DownloadRunnable and
     * deleteVideoRecord assign it, and AsyncEncode updates or deletes the record through it, so
     * the download must finish before encryption starts.
     */
    HashMap<String, String> mapFKRecordVideo;
    SharedPreferences login_sharedpreferences;
    SharedPreferences.Editor login_sharedpreferences_editor;
    public final String LoginPREFERENCES = "LoginPrefs";
    public final String islogin = "isLogin";
    public final String user_name = "user_name";
    String loginstatus = "";
    String login_name = "";
    /**
     * Shared by AsyncEncode, AsyncDecode, deleteVideoRecord and the pause and back handlers; each
     * task reassigns the ones it uses in its onPreExecute.
     */
    File encryptedFile, decryptedFile, inputFile;
    AlertDialog dialog;
    /**
     * Shown for the whole of AsyncEncode; onPause takes a visible dialog to mean encryption was
     * cut short, and then removes the record and both files.
     */
    ProgressDialog encodedialog;
    AlertDialog.Builder builder, builderNetConnection;
    AlertDialog dialogNetConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = inflater.inflate(R.layout.fragment_itemdetails_third, container, false);
        // One sixteenth of the screen width by integer division, e.g. a width of 1080 gives 67.
        imgMargin = MainActivity.SCREEN_WIDTH / 16;
        // The activity's flags are set for the full-size player; onPrepared clears STOP_BACK once
        // the source is ready and onDetach clears IS_PLAYER_BIG.
        activity.IS_PLAYER_BIG = true;
        activity.IS_AUDIO = false;
        activity.STOP_BACK = true;
        activity.flDown.setVisibility(View.VISIBLE);
        // Binds the views and the static player; every later step here, from playOnline to
        // checkDownloadedVideo, uses them, so this call must come first.
        findAllViewsByIDs();
        storeClassVariables();
        // Login state is read here and again on each favourite click; an empty or "false" value
        // counts as logged out.
        login_sharedpreferences = getActivity().getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        login_sharedpreferences_editor = login_sharedpreferences.edit();
        loginstatus = login_sharedpreferences.getString(islogin, "");
        login_name = login_sharedpreferences.getString(user_name, "");

        downloadedVideoPath = MainActivity.STORAGE_PATH;

        // The name joins stream id, item id and the URL, with slashes and colons turned to
        // underscores and every ".mp4" removed: idStream 3, idItem 7 and videoUrl "a/b.mp4" give
        // STORAGE_PATH + "3_7_a_b_video.mp4". DownloadRunnable and AsyncDecode build the same
        // name, so all three work on one file.
        videoFilePath = downloadedVideoPath + Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "") + "_video.mp4";
        // Same stem with a subtitle suffix, so "a/b.mp4" above gives "3_7_a_b_subtitles.srt";
        // run() writes here and subtitleHandler hands this path to the player.
        subTitleFilePath = downloadedVideoPath + Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "") + "_subtitles.srt";
        MLog.log("Subtitle file path = " + subTitleFilePath);

        // Started before the source is chosen; the fetch runs on its own thread and reaches the
        // player later through subtitleHandler.
        downloadSubtitles();

        MLog.log("Perc download = " + percentDownload);

        // percentDownload mirrors the stored download record: null or "" means no record, 100
        // means fully downloaded and encrypted, 1 to 99 means partial. A value of 0 (a download
        // that never started) streams as no record does; one above 100 matches no branch, so no
        // source is set. A non-numeric value makes parseInt throw NumberFormatException.
        if (percentDownload != null && !percentDownload.equals("") && !percentDownload.equals("0")) {
            // Fully saved: a file of at least 10 bytes is decrypted and played, while a missing or
            // near-empty one falls back to streaming and its record is dropped, so the button
            // offers DOWNLOAD again.
            if (Integer.parseInt(percentDownload) == 100) {
                File file = new File(encryptedPath);
                MLog.log("File Path : " + file.getAbsolutePath());
                if (file.exists()) {
                    MLog.log("Local File Exists");
                    if (file.length() < 10) {
                        playOnline();
                        file.delete();
                        deleteVideoLocalRecord();
                        percentDownload = "";
                    } else
                        playLocal();
                } else {
                    playOnline();
                    deleteVideoLocalRecord();
                    percentDownload = "";
                }
            } else if (Integer.parseInt(percentDownload) < 100 && Integer.parseInt(percentDownload) > 0) {
                File file = new File(videoFilePath);
                if (!file.exists()) {
                    deleteVideoLocalRecord();
                    percentDownload = "";
                } else {
                    if (file.length() < 10) {
                        file.delete();
                        deleteVideoLocalRecord();
                        percentDownload = "";
                    }
                }
                playOnline();
            }
        } else {
            playOnline();
        }
        // Builds the dialogs used by the back key, the leave confirmation and checkSubtitle; it
        // must run before any of them can fire.
        populateDialogs();
        checkForFavourites();

        // Runs after the branches above because they may reset percentDownload to "", which this
        // turns into the DOWNLOAD label; "0" matches none of its cases and leaves the layout's own
        // state.
        checkDownloadedVideo();
        onClickEvents();

        // Listener on the player's static subtitle toggle, set again each time this view is
        // created; label, colour and tag always change together.
        EasyVideoPlayer.btsubtitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    EasyVideoPlayer.btsubtitle.setText("Subtitle off");
                    EasyVideoPlayer.btsubtitle.setTextColor(Color.DKGRAY);
                    EasyVideoPlayer.btsubtitle.setTag("hideSubT");
                } else if (isChecked) {
                    EasyVideoPlayer.btsubtitle.setText("Subtitle on");
                    EasyVideoPlayer.btsubtitle.setTextColor(Color.WHITE);
                    EasyVideoPlayer.btsubtitle.setTag("showSubT");
                }
            }
        });
        return content;
    }


    /**
     * Both builders are kept as fields and only turned into dialogs when needed, so create() can
     * be called again each time the back key or checkSubtitle shows one.
     */
    void populateDialogs() {
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Video is Downloading");
        builder.setMessage("Are you sure you want to stop the downloading process and go back? Your downloading process will be saved.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Interrupting only sets the flag; the transfer loop sees it after its next write.
                // Since CancelDownloadPressed stays false, the progress is then stored as a
                // partial download, as the message promises.
                thread.interrupt();
                dialog.dismiss();
                getActivity().onBackPressed();

            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderNetConnection = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the only way out is OK, which also leaves the screen.
        builderNetConnection.setCancelable(false);
        builderNetConnection.setTitle("No Internet Connection!!");
        builderNetConnection.setMessage("Please turn on your internet connection to watch this video");
        builderNetConnection.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().onBackPressed();
                    }
                });
    }

    /**
     * Streams straight from videoUrl; a parse or player error is only printed, leaving the player
     * without a source.
     */
    void playOnline() {
        try {
            Uri attatchUri = Uri.parse(videoUrl);
            player.setSource(attatchUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the stored path into the static field that AsyncDecode.onPreExecute reads, then
     * starts the decryption.
     */
    void playLocal() {
        savedEnryptedfilePath = encryptedPath;
        new AsyncDecode().execute();
    }

    /**
     * Removes the plain and the encrypted copies, whichever exist; the database record is left to
     * deleteVideoLocalRecord.
     */
    void deleteLocalFiles() {
        File file = new File(videoFilePath);
        if (file.exists())
            file.delete();
        File file1 = new File(encryptedPath);
        if (file1.exists())
            file1.delete();
    }

    void deleteVideoLocalRecord() {
        // Matches on stream id, item id, product item id and the video type but not the URL,
        // unlike the cancel branch of DownloadRunnable.
        HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, idStream + "");
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, idItem + "");
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
        mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);

        // When the database is closed nothing is deleted and no error is raised.
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapRecordVideoTitleType);
        }
    }

    public void downloadSubtitles() {
        MLog.log("Subtitle url = " + subTItleURL);
        // An empty URL, no connection, or a screen no longer attached skips the download. The
        // thread name is what routes run() to the subtitle branch.
        if (subTItleURL.length() > 0 && activity.IS_CONNECTED && isAdded()) {
            thSubTitleDownload = new Thread(this);
            thSubTitleDownload.setName(TH_SUB_DLOAD);
            thSubTitleDownload.start();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        reInitialiseUpperBackPressClickListener();

        // Resets the fullscreen toggle to its portrait state, so its next press in the listener
        // from findAllViewsByIDs goes to landscape.
        EasyVideoPlayer.mBtnSubmit.setTag("or_potrait");
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreen);
        dwnldLayout.setVisibility(View.VISIBLE);
        showHeaderFooter();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (getView() != null) {
            // The view must be focusable and focused to receive key events, so that the back key
            // reaches the listener below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Handles only the key release, so one press acts once. The decrypted copy is
                    // removed first; with a live download the user is asked to confirm, otherwise
                    // the screen closes. Returning true stops the key from being handled again.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (decryptedFile != null && decryptedFile.exists())
                            decryptedFile.delete();
                        if (null != thread) {
                            if (thread.isAlive()) {
                                dialog = builder.create();
                                dialog.show();
                            } else
                                getActivity().onBackPressed();
                        } else
                            getActivity().onBackPressed();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    public void reInitialiseUpperBackPressClickListener() {

    }

    /**
     * Small player: a third of the screen width high and half of it wide, e.g. a width of 1080
     * gives 360 by 540 pixels; the download area and buttons are hidden.
     */
    public void resizePlayer() {
        dwnldLayout.setVisibility(View.GONE);
        llBut.setVisibility(View.GONE);
        if (player.isControlsShown())
            player.hideControls();
        LinearLayout.LayoutParams plParams = (LinearLayout.LayoutParams) player.getLayoutParams();
        plParams.height = MainActivity.SCREEN_WIDTH / 3;
        plParams.width = MainActivity.SCREEN_WIDTH / 2;
    }

    public void resizePlayerAudio() {
        dwnldLayout.setVisibility(View.GONE);
        llBut.setVisibility(View.GONE);
        if (player.isControlsShown())
            player.hideControls();

        // Converts 50 dp to pixels for a thin audio strip, e.g. density 2.0 gives 100 pixels.
        float scale = activity.context.getResources().getDisplayMetrics().density;
        MLog.log("Scale : " + scale);

        LinearLayout.LayoutParams plParams = (LinearLayout.LayoutParams) player.getLayoutParams();

        plParams.height = (int) (50 * scale);
        plParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Restores the full player at 350 dp high; at density 3.0 that is 1050 pixels.
     */
    public void maximizePlayer() {
        dwnldLayout.setVisibility(View.VISIBLE);
        llBut.setVisibility(View.VISIBLE);
        float scale = activity.context.getResources().getDisplayMetrics().density;
        MLog.log("Scale : " + scale);

        LinearLayout.LayoutParams plParams = (LinearLayout.LayoutParams) player.getLayoutParams();
        plParams.height = (int) (350 * scale);
        plParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the static player's run flag and returns flDown to full-screen size without
        // margins; sync, turned off in formatUI, is turned back on.
        player.RUN_FLAG = false;
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        RelativeLayout.LayoutParams rdParams = (RelativeLayout.LayoutParams) activity.flDown.getLayoutParams();
        rdParams.height = MainActivity.SCREEN_HEIGHT;
        rdParams.width = MainActivity.SCREEN_WIDTH;
        rdParams.setMargins(0, 0, 0, 0);
        activity.IS_PLAYER_BIG = false;
        activity.app.ENABLE_SYNC = true;
    }

    @Override
    public void storeClassVariables() {

    }

    @Override
    public void initUIHandles() {
    }

    @Override
    public void initUIListeners() {
    }

    @Override
    public void formatUI() {

        // Sync stays off for as long as this screen is shown, and onDetach turns it back on. The
        // subtitle toggle stays hidden until a subtitle file is ready.
        activity.app.ENABLE_SYNC = false;

        EasyVideoPlayer.btsubtitle.setVisibility(View.GONE);

    }

    @Override
    public void setRunFlag(Boolean value) {

    }

    /**
     * Carries the result of the subtitle thread to the thread whose looper this handler was built
     * on; run() posts an empty message only after the file is written, so the player is given a
     * complete file.
     */
    Handler subtitleHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            MLog.log("setting subtitle to player path = " + subTitleFilePath);
            // The path goes into the player's static field before handleSubtitles is signalled, so
            // the player reads the new file.
            EasyVideoPlayer.subtitleFile = subTitleFilePath;
            EasyVideoPlayer.btsubtitle.setVisibility(View.VISIBLE);
            player.tfRegular = activity.tfNormal;
            player.handleSubtitles.sendEmptyMessage(0);
        }
    };

    @Override
    public void run() {
        Thread t = Thread.currentThread();

        String tName = t.getName();

        if (tName.split(";")[0].equals(TH_SUB_DLOAD)) {
            HttpParams httpParameters = new BasicHttpParams();
            // Both timeouts are twice those used by ThreadStreams.
            int timeoutConnection = ThreadStreams.CONN_TIMEOUT * 2;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = ThreadStreams.SOCK_TIMEOUT * 2;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            MLog.log("Subtitle URL : " + subTItleURL);
            HttpPost httppost = new HttpPost(subTItleURL);

            try {
                // Waits a second before each attempt; with the retries below, that gives at most
                // about one request per second while failures continue.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                HttpResponse response = httpclient.execute(httppost);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is held in memory, then turned into a String with the platform's
                // default charset.
                response.getEntity().writeTo(out);
                out.close();
                String responseString = out.toString();
                MLog.log("Downloaded subtitle = " + responseString);

                MLog.log("subtitle file path = " + subTitleFilePath);
                File file = new File(subTitleFilePath);

                // length() is 0 for a file that does not exist, so only a short existing file is
                // deleted; a longer one is overwritten anyway, since FileOutputStream opens
                // without append.
                if (file.length() < 10) {
                    file.delete();
                }

                try {
                    file.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(file);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    myOutWriter.write(responseString);

                    myOutWriter.close();

                    fOut.flush();

                    fOut.close();
                    // Signalled only after the file is closed; a write error is logged and the
                    // player gets no subtitles.
                    subtitleHandler.sendEmptyMessage(0);
                } catch (IOException e) {
                    Log.e("Exception", "File write failed: " + e.toString());
                }
            } catch (UnsupportedEncodingException e) {
                // Each failure starts a fresh thread through downloadSubtitles, a second after the
                // last; retries continue while IS_CONNECTED is true, the URL is non-empty and the
                // screen is attached.
                downloadSubtitles();
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                downloadSubtitles();
                e.printStackTrace();
            } catch (IOException e) {
                downloadSubtitles();
                e.printStackTrace();
            }
            // Releases the client's connections after the request, whether it succeeded or failed
            // with one of the exceptions above.
            httpclient.getConnectionManager().shutdown();
        }
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {

    }

    @Override
    public void onPaused(EasyVideoPlayer player) {

    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
        // Once the source is ready, the minimise button appears and back handling is released.
        btnDown.setVisibility(View.VISIBLE);

        activity.STOP_BACK = false;
        // Restores the position saved by AsyncDecode when it swapped a playing stream for the
        // local copy.
        if (progressofvideo != 0)
            player.seekTo(progressofvideo);
        player.setAutoPlay(true);
        // Audio is detected by extension in all-lower or all-upper case only; "clip.Mp3" keeps the
        // video layout.
        if (videoUrl.endsWith("mp3") || videoUrl.endsWith("MP3")) {
            activity.resizePlayerAudio();
        }

    }

    /**
     * Returns the index of the first track of the given type, or -1 when no track matches or the
     * array is empty.
     */
    private int findTrackIndexFor(int mediaTrackType,
                                  MediaPlayer.TrackInfo[] trackInfo) {
        int index = -1;
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                return i;
            }
        }
        return index;
    }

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

    RelativeLayout llBut;

    public void findAllViewsByIDs() {
        // Must run after content is inflated; the typefaces come from the activity.
        btn_Download = (Button) content.findViewById(R.id.btn_Download);
        btn_Download.setTypeface(activity.tfNormal);
        btn_favorite = (Button) content.findViewById(R.id.btn_favorite);
        btn_favorite.setTypeface(activity.tfNormal);
        btn_share = (Button) content.findViewById(R.id.btn_share);
        btn_share.setTypeface(activity.tfNormal);
        progBar_Downloading = (ProgressBar) content.findViewById(R.id.progBar_Downloading);
        ll_container = (LinearLayout) content.findViewById(R.id.ll_container);
        dwnldLayout = (LinearLayout) content.findViewById(R.id.dwnldLayout);
        tv_songname = (TextViewOutline) content.findViewById(R.id.tvsongname);
        player = (EasyVideoPlayer) content.findViewById(R.id.player);
        tvfilesize = (TextViewOutline) content.findViewById(R.id.tvfilesize);
        tvfilesize.setTypeface(activity.tfBold);
        tvfilesize.setTextColor(getResources().getColor(R.color.white));
        ll_lyrics = (LinearLayout) content.findViewById(R.id.ll_lyrics);
        tvContent = (TextViewOutline) content.findViewById(R.id.tv_lyrics);
        sctlvw = (ScrollView) content.findViewById(R.id.sctlvw);
        llBut = (RelativeLayout) content.findViewById(R.id.ll_but);

        btnDown = (ImageView) content.findViewById(R.id.but_down);
        btnClose = (ImageView) content.findViewById(R.id.but_close);
        // Hidden until onPrepared, since minimising needs a prepared player.
        btnDown.setVisibility(View.GONE);

        assert player != null;
        // Routes the player's callbacks, such as onPrepared, to this fragment.
        player.setCallback(this);


        // mBtnSubmit is static on EasyVideoPlayer, so this listener replaces any set by another
        // screen.
        EasyVideoPlayer.mBtnSubmit.setVisibility(View.VISIBLE);
        EasyVideoPlayer.mBtnSubmit.setEnabled(true);
        EasyVideoPlayer.mBtnSubmit.setTag("or_potrait");
        EasyVideoPlayer.mBtnSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the toggle state. Going to landscape widens flDown to the screen
                // height, which is the long side once rotated, hides the download area and lets
                // the player fill its parent.
                if (EasyVideoPlayer.mBtnSubmit.getTag().equals("or_potrait")) {
                    EasyVideoPlayer.mBtnSubmit.setTag("or_landscape");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreenend);
                    dwnldLayout.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams flDownParams = (RelativeLayout.LayoutParams) activity.flDown.getLayoutParams();
                    flDownParams.width = MainActivity.SCREEN_HEIGHT;
                    activity.flDown.setLayoutParams(flDownParams);

                    btnDown.setVisibility(View.GONE);
                    LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    player.setLayoutParams(playerParams);

                } else if (EasyVideoPlayer.mBtnSubmit.getTag().equals("or_landscape")) {
                    EasyVideoPlayer.mBtnSubmit.setTag("or_potrait");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreen);
                    dwnldLayout.setVisibility(View.VISIBLE);
                    btnDown.setVisibility(View.VISIBLE);
                    // Back to portrait: the player returns to 350 dp high, converted by the
                    // activity, e.g. density 2.0 gives 700 pixels.
                    int ht = activity.dpToPixels(350);
                    LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ht);
                    player.setLayoutParams(playerParams);
                    activity.flDown.setMinimumWidth(0);
                    showHeaderFooter();
                }
            }
        });

    }

    public void onClickEvents() {
        btn_Download.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label carries the download state: a label containing "cancel" means a
                // download is running, so a press cancels it.
                if (btn_Download.getText().toString().toLowerCase().contains("cancel")) {
                    // Set before the interrupt so that, once the loop breaks, DownloadRunnable
                    // deletes the record and the partial file instead of saving progress.
                    CancelDownloadPressed = true;
                    if (thread != null && thread.isAlive())
                        thread.interrupt();
                } else {
                    CancelDownloadPressed = false;
                    if (isNetworkConnectionAvailable()) {
                        // The label switches to CANCEL from labels containing "download", "save
                        // for" or "resume"; other labels stay as they are.
                        if (btn_Download.getText().toString().toLowerCase().contains("download") || btn_Download.getText().toString().toLowerCase().contains("save for") || btn_Download.getText().toString().toLowerCase().contains("resume"))
                            btn_Download.setText("CANCEL");
                        // Each press starts a new thread and overwrites the static field; the file
                        // on disk decides whether it resumes or starts over.
                        thread = new Thread(DownloadRunnable);
                        thread.start();
                    } else
                        Toast.makeText(getActivity(), "No Internet Connetion", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_share.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (activity.IS_CONNECTED) {
                    // Flagged before the chooser opens, since sharing leaves the app.
                    activity.app.ISGOINGOUTOFAPP = true;

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.SHARE_SUBJECT);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, MainActivity.SHARE_CONTENT + MainActivity.MARKET_URL_PREFIX_2 + activity.context.getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, "Share This App"));
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity.context);
                    alert.setMessage(MainActivity.MSG_PRODUCT_NOT_AVAILABLE);
                    alert.setTitle("Error");

                    alert.setPositiveButton(MainActivity.MSG_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    alert.create().show();
                }
            }

        });

        btn_favorite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefs are read again on each click, so a login made after the screen opened
                // takes effect.
                login_sharedpreferences = getActivity().getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
                login_sharedpreferences_editor = login_sharedpreferences.edit();
                loginstatus = login_sharedpreferences.getString(islogin, "");
                login_name = login_sharedpreferences.getString(user_name, "");

                // Favourites are only available to logged-in users
                if (!loginstatus.equals("false") && !loginstatus.equals("")) {
                    // Labels are set with leading spaces, e.g. "   Add to favorites", so the text
                    // is trimmed before it is compared; any other label removes the favourite.
                    if (btn_favorite.getText().toString().trim().equals("Add to favorites"))
                        addToFavourites();
                    else
                        removeFromFavourites();
                }
            }
        });

        btnDown.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a prepared player can be minimised.
                if (player.isPrepared()) {
                    activity.resizeContainer();
                }
            }
        });
        btnClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.closePlayer();
            }
        });
    }

    /**
     * Counts a network that is still connecting as available, unlike checkInteretConnectivity,
     * which needs isConnected(); returns false when there is no active network.
     */
    boolean isNetworkConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) return false;
        NetworkInfo.State network = info.getState();
        return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is saved only while playing; for a paused player, onActivityCreated gets
        // the default 0 and seeks to the start.
        if (player.isPlaying()) {
            outState.putInt("video_pos", player.getCurrentPosition());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores the position saved in onSaveInstanceState, once the player is bound.
        if (savedInstanceState != null) {
            int pos = savedInstanceState.getInt("video_pos");
            player.seekTo(pos);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Maps percentDownload to the download controls: "" shows DOWNLOAD, "100" hides the button,
     * bar and size, and a value from 1 to 99 shows RESUME with the bar at that value, e.g. "42"
     * sets it to 42. Any other number changes nothing.
     */
    public void checkDownloadedVideo() {
        if (percentDownload.equals("")) {
            btn_Download.setVisibility(View.VISIBLE);
            btn_Download.setText("DOWNLOAD");
            progBar_Downloading.setVisibility(View.VISIBLE);
        } else {
            if (Integer.parseInt(percentDownload) == 100) {
                btn_Download.setVisibility(View.GONE);
                progBar_Downloading.setVisibility(View.GONE);
                tvfilesize.setVisibility(View.INVISIBLE);
            } else if (Integer.parseInt(percentDownload) < 100 && Integer.parseInt(percentDownload) > 0) {
                btn_Download.setVisibility(View.VISIBLE);
                btn_Download.setText("RESUME");
                progBar_Downloading.setVisibility(View.VISIBLE);
                progBar_Downloading.setProgress(Integer.parseInt(percentDownload));
            }
        }
    }


    /**
     * Decrypts the saved file into a plain file with the same name DownloadRunnable writes to,
     * then plays it; onPause and the back key delete that plain copy again.
     */
    private class AsyncDecode extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String downloadeddecryptedPath = MainActivity.STORAGE_PATH;
            String decrypted_videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "") + "_video.mp4";
            File decrfolder = new File(downloadeddecryptedPath);
            // mkdir makes only the last folder, so the parent of STORAGE_PATH must already exist.
            if (!decrfolder.exists())
                decrfolder.mkdir();
            savedDeryptedfilePath = downloadeddecryptedPath + decrypted_videoFile;

            encryptedFile = new File(savedEnryptedfilePath);
            decryptedFile = new File(savedDeryptedfilePath);

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // After a decryption failure onPostExecute streams the link instead.
                CryptoUtils.decrypt(keysss, encryptedFile, decryptedFile);
            } catch (CryptoException ex) {
                ex.printStackTrace();
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure the stream takes over, unless the player is already playing one.
            if (result == null) {
                if (!player.isPlaying())
                    playOnline();
                return;
            }
            // When the stream is already playing, its position is kept so onPrepared can seek the
            // local copy to the same place.
            if (player.isPlaying()) {
                progressofvideo = player.getCurrentPosition();
                player.stop();
                player.start();
                player.setSource(Uri.fromFile(decryptedFile));
                player.setAutoPlay(true);
            } else
                player.setSource(Uri.fromFile(decryptedFile));
        }
    }

    private class AsyncEncode extends AsyncTask<String, String, String> {
        /**
         * Values for the record update: the encrypted path replaces the plain path stored in
         * EXTRA_5 when the download began.
         */
        HashMap<String, String> mapEncryptedVideo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate dialog covers the whole encryption, and playback pauses until
            // onPostExecute.
            encodedialog = ProgressDialog.show(getActivity(), "Saving Video", "This may take a while please wait...", true);
            if (player.isPlaying())
                player.pause();


            // The plain file is the finished download; its encrypted copy goes to the path
            // DownloadRunnable set.
            inputFile = new File(videoFilePath);
            encryptedFile = new File(savedEnryptedfilePath);
            mapEncryptedVideo = new HashMap<String, String>();
            mapEncryptedVideo.put(MainActivity.DB_COL_EXTRA_5, savedEnryptedfilePath);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                CryptoUtils.encrypt(keysss, inputFile, encryptedFile);
            } catch (CryptoException ex) {
                ex.printStackTrace();
                return null;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed encryption is undone as an unfinished one is: the record and both files
            // go, so no record points at a missing file, and the stream plays on.
            if (result == null) {
                deleteVideoRecord(mapFKRecordVideo.get(MainActivity.DB_COL_ID));
                btn_Download.setText("DOWNLOAD");
                progBar_Downloading.setProgress(0);
                encodedialog.dismiss();
                player.start();
                Toast.makeText(activity, "Error in saving video", Toast.LENGTH_SHORT).show();
                return;
            }
            // Points the record found through mapFKRecordVideo at the encrypted file.
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                dbC.updateRecord(mapEncryptedVideo, mapFKRecordVideo);
            }

            btn_Download.setVisibility(View.GONE);
            progBar_Downloading.setVisibility(View.GONE);
            tvfilesize.setVisibility(View.INVISIBLE);
            // The plain download is removed once encrypted; AsyncDecode below writes a decrypted
            // copy to the same path for playback.
            if (inputFile.exists())
                inputFile.delete();
            encodedialog.dismiss();
            player.start();
            // Switches playback to the new local copy straight away.
            new AsyncDecode().execute();
        }

    }

    public void addToFavourites() {

        // Without a picture record, the processed path falls back to pictureUrl and the other two
        // paths stay null.
        String pathOriginal = null, pathProcessed = pictureUrl, pathThumbail = null;

        HashMap<String, String> mapPicture = new HashMap<String, String>();
        mapPicture.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_PICTURE);
        mapPicture.put(MainActivity.DB_COL_FOREIGN_KEY, primaryKeyRecordItem);
        ArrayList<HashMap<String, String>> recordsPicture = null;

        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsPicture = dbC.retrieveRecords(mapPicture);
        }

        if (recordsPicture.size() > 0) {
            HashMap<String, String> mapPicture1;
            mapPicture1 = recordsPicture.get(0);
            pathOriginal = mapPicture1.get(MainActivity.DB_COL_PATH_ORIG);
            pathProcessed = mapPicture1.get(MainActivity.DB_COL_PATH_PROC);
            pathThumbail = mapPicture1.get(MainActivity.DB_COL_PATH_TH);

        }

        HashMap<String, String> mapAddToFavourite = new HashMap<String, String>();

        mapAddToFavourite.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapAddToFavourite.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapAddToFavourite.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
        // Any earlier favourite for this item is deleted first, so the insert below leaves a
        // single one.
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapAddToFavourite);
        }
        // Apostrophes are doubled for the database, e.g. "Tom's" is stored as "Tom''s".
        mapAddToFavourite.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
        mapAddToFavourite.put(MainActivity.DB_COL_PATH_ORIG, pathOriginal);
        mapAddToFavourite.put(MainActivity.DB_COL_PATH_PROC, pathProcessed);
        mapAddToFavourite.put(MainActivity.DB_COL_PATH_TH, pathThumbail);

        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.insertRecord(mapAddToFavourite);
        }

        HashMap<String, String> mapAddToFavourite1 = new HashMap<String, String>();
        mapAddToFavourite1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapAddToFavourite1.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapAddToFavourite1.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));

        ArrayList<HashMap<String, String>> recordsFavourite = null;

        // The favourite is read back; the label changes only if it is found, and otherwise an
        // error toast shows.
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsFavourite = dbC.retrieveRecords(mapAddToFavourite1);
        }

        if (recordsFavourite.size() == 0) {
            Toast.makeText(getActivity(), "Error in adding to favourites", Toast.LENGTH_SHORT).show();
        } else {
            btn_favorite.setText("   Remove from favourites");
        }

        MLog.log("addToFavourites()" + " call");
        dbC.printRecords();
    }

    public void removeFromFavourites() {
        // Deletes the favourite and reads it back; the label returns to the add state only when no
        // record is left.
        HashMap<String, String> mapRemoveFromFavourite = new HashMap<String, String>();

        mapRemoveFromFavourite.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapRemoveFromFavourite.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapRemoveFromFavourite.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));

        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapRemoveFromFavourite);
        }

        ArrayList<HashMap<String, String>> recordsFavourite = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsFavourite = dbC.retrieveRecords(mapRemoveFromFavourite);
        }

        if (recordsFavourite.size() == 0) {
            btn_favorite.setText("   Add to favorites");
        } else {
            Toast.makeText(getActivity(), "Error in removing from favourites", Toast.LENGTH_SHORT).show();
        }

        MLog.log("removeFromFavourites()" + " call");
        dbC.printRecords();
    }

    public void checkForFavourites() {
        // Sets the favourite label from whether a favourite record exists for this stream and
        // item.
        HashMap<String, String> mapCheckFavourite = new HashMap<String, String>();

        mapCheckFavourite.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapCheckFavourite.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapCheckFavourite.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));

        ArrayList<HashMap<String, String>> recordsFavourite = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsFavourite = dbC.retrieveRecords(mapCheckFavourite);
        }

        if (recordsFavourite.size() == 0) {
            btn_favorite.setText("   Add to favorites");
        } else {
            btn_favorite.setText("   Remove from favourites");
        }

        MLog.log("checkForFavourites()" + " call");
        dbC.printRecords();
    }

    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        }

        // Asks for storage and internet together; the answer arrives in onRequestPermissionsResult
        // under STORAGE_PERMISSION_CODE, 23.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, STORAGE_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first result, the storage permission, decides the message.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
            } else {
                //Displaying another toast if permission is not granted
                Toast.makeText(getActivity(), "Oops you just denied the permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The decrypted copy is removed whenever the screen pauses.
        if (decryptedFile != null && decryptedFile.exists())
            decryptedFile.delete();

        // A visible encryption dialog means encryption did not finish, so the record and both
        // files are removed, as after a failed encryption.
        if (encodedialog != null && encodedialog.isShowing()) {
            encodedialog.dismiss();
            deleteVideoLocalRecord();
            deleteLocalFiles();
        }

    }

    /**
     * Rounds to the nearest pixel, e.g. 350 dp at density 2.625 gives 918.75, rounded to 919.
     */
    public int dpToPixels(int dp) {
        float density = getActivity().getApplicationContext()
                .getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public void showHeaderFooter() {

    }

    /**
     * Downloads the subtitle file into a Subtitles folder, records its local path in a subtitle
     * record and opens it as the player's static stream; checkSubtitle starts it.
     */
    class SubtitleAsyncTask extends AsyncTask<Void, Void, Void> {

        String subTitleFolderPath = MainActivity.STORAGE_PATH;
        String subtitlePath;
        /**
         * Named by stream, item and attachment count, e.g. 3, 7 and 2 give "3_7_2_subtitle.srt".
         */
        String subtitleFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + Integer.toString(attatchmentCount) + "_subtitle.srt";

        public SubtitleAsyncTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            File MarathiBalGeeteFolder = new File(subTitleFolderPath);
            if (!MarathiBalGeeteFolder.exists())
                MarathiBalGeeteFolder.mkdir();

            // mkdir creates one level only, so the parent folder is made before the Subtitles
            // folder.
            subTitleFolderPath = subTitleFolderPath + "Subtitles/";
            File SubtitleFolder = new File(subTitleFolderPath);

            if (!SubtitleFolder.exists())
                SubtitleFolder.mkdir();

            subtitlePath = subTitleFolderPath + subtitleFile;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File subtitlefile = new File(subtitlePath);
                URL url = new URL(subTItleURL);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lenghtOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(connection.getInputStream());
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(subtitlePath));

                // Copies in 51200-byte chunks until read returns -1; an IOException ends the copy,
                // and onPostExecute still runs.
                byte data[] = new byte[1024 * 50];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    String vidProgress = "" + (int) ((total * 100) / lenghtOfFile);
                    outputStream.write(data, 0, count);
                }

                outputStream.flush();
                outputStream.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            EasyVideoPlayer.btsubtitle.setVisibility(View.VISIBLE);
            HashMap<String, String> mapInsertSubtitleRecord = new HashMap<String, String>();

            // The local path goes in EXTRA_1, which checkSubtitle later reads to skip the
            // download.
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_SUBTITLE);
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_URL, attatchmentVideo.getSubtitlepath());
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_EXTRA_1, subtitlePath);
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                dbC.insertRecord(mapInsertSubtitleRecord);
            }

            HashMap<String, String> mapSubtitle = new HashMap<String, String>();
            mapSubtitle.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
            mapSubtitle.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_SUBTITLE);
            mapSubtitle.put(MainActivity.DB_COL_URL, attatchmentVideo.getSubtitlepath());
            ArrayList<HashMap<String, String>> recordsSubtitle = null;

            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                recordsSubtitle = dbC.retrieveRecords(mapSubtitle);
            }

            if (recordsSubtitle.size() != 0) {
                HashMap<String, String> mapSubtitle1;
                String subTitleVideo = null;

                // With several matches, the path of the last one is kept.
                for (int i = 0; i < recordsSubtitle.size(); i++) {

                    mapSubtitle1 = recordsSubtitle.get(i);

                    subTitleVideo = mapSubtitle1.get(MainActivity.DB_COL_EXTRA_1);

                }
                try {
                    Toast.makeText(getActivity(), subTitleVideo, Toast.LENGTH_SHORT).show();
                    EasyVideoPlayer.stream = new FileInputStream(subTitleVideo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Refreshes the download controls once subtitles are handled.
            checkDownloadedVideo();

        }
    }

    public void checkSubtitle() {

        // Three outcomes: no subtitle path hides the toggle; a stored record with a local path
        // opens that file; otherwise the file is fetched with SubtitleAsyncTask, or the
        // no-connection dialog shows when offline.
        if (attatchmentVideo.getSubtitlepath().equals("")) {
            System.out.println("no subtitle");

            EasyVideoPlayer.btsubtitle.setVisibility(View.GONE);
            checkDownloadedVideo();

        } else {
            System.out.println("there is  subtitle");

            mapRECORD_STREAM = new HashMap<String, String>();
            mapRECORD_STREAM.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_SUBTITLE);
            mapRECORD_STREAM.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
            mapRECORD_STREAM.put(MainActivity.DB_COL_URL, attatchmentVideo.getSubtitlepath());


            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                recordsItems = dbC.retrieveRecords(mapRECORD_STREAM);
            }

            if (recordsItems.size() != 0) {

                // Leaves mapRECORD_STREAM holding the last matching record.
                for (int i = 0; i < recordsItems.size(); i++) {

                    mapRECORD_STREAM = recordsItems.get(i);

                    String s = mapRECORD_STREAM.get(MainActivity.DB_COL_EXTRA_1);

                }

                // The stored URL is rewritten by replacing one fixed host text with another before
                // use.
                String subTitleVideo = mapRECORD_STREAM.get(MainActivity.DB_COL_URL).replace("media.example", "203.0.113.10/v6");
                String downloadedsubtitlpath = mapRECORD_STREAM.get(MainActivity.DB_COL_EXTRA_1);
                System.out.println("subTitleVideo== " + subTitleVideo);
                // A null path means the record has no local file yet; an empty path does nothing
                // here.
                if (downloadedsubtitlpath == null) {
                    System.out.println("going to ayncrask ");

                    subTItleURL = subTitleVideo;
                    boolean internetConnectivity = checkInteretConnectivity();

                    if (internetConnectivity) {
                        new SubtitleAsyncTask().execute();
                    } else {
                        dialogNetConnection = builderNetConnection.create();
                        dialogNetConnection.show();
                    }
                } else if (!downloadedsubtitlpath.equals("")) {
                    try {
                        System.out.println("downloadedsubtitlpath " + downloadedsubtitlpath);
                        EasyVideoPlayer.stream = new FileInputStream(downloadedsubtitlpath);
                        EasyVideoPlayer.btsubtitle.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    checkDownloadedVideo();

                }

            } else {

                subTItleURL = attatchmentVideo.getSubtitlepath().replace("media.example", "203.0.113.10/v6");
                boolean internetConnectivity = checkInteretConnectivity();
                if (internetConnectivity) {
                    new SubtitleAsyncTask().execute();
                } else {
                    dialogNetConnection = builderNetConnection.create();
                    dialogNetConnection.show();
                }
            }
        }
    }

    public void deleteVideoRecord(String PrimaryKey) {
        // Deletes the record with this primary key and any plain or encrypted file held in the
        // task fields; mapFKRecordVideo is rebuilt with that key.
        mapFKRecordVideo = new HashMap<String, String>();
        mapFKRecordVideo.put(MainActivity.DB_COL_ID, PrimaryKey);

        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapFKRecordVideo);
            MLog.log("FragmenItemDetailsSecondOnline onPause video record deleted");
            MLog.log("FragmenItemDetailsSecondOnline onPause printing records");
            dbC.printRecords();
        }


        if (inputFile != null && inputFile.exists()) {
            inputFile.delete();
            MLog.log("FragmenItemDetailsSecondOnline onPause input File Deleted");
        }

        if (encryptedFile != null && encryptedFile.exists()) {
            encryptedFile.delete();
            MLog.log("FragmenItemDetailsSecondOnline onPause encrypted file deleted");
        }

    }

    public boolean checkInteretConnectivity() {
        boolean connected = false;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();
        // Needs a network that is fully connected; a network that is still connecting counts as
        // offline here.
        connected = currentNetworkInfo != null && currentNetworkInfo.isConnected();

        return connected;
    }


    /**
     * Downloads videoUrl to videoFilePath on the thread started from onClickEvents. A new file
     * inserts a video record, and an existing file is resumed. When the loop ends, the record gets
     * the progress: a complete download starts AsyncEncode on the main thread, and a cancelled one
     * loses its record and file.
     */
    public Runnable DownloadRunnable = new Runnable() {
        public void run() {

            String downloadedEncrptedPath = MainActivity.STORAGE_PATH;
            // Same stem as videoFilePath with ".encryp", e.g. "a/b.mp4" gives
            // "3_7_a_b_video.encryp".
            String encrypted_videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "") + "_video.encryp";

            boolean partiallyDownloaded = false, failed = false;
            long total = 0;
            int downloadedLength = 0;
            String progress = "";
            BufferedOutputStream outputStream = null;
            InputStream input = null;
            File folder = new File(downloadedVideoPath);
            if (!folder.exists()) {
                folder.mkdir();
            }
            File encrfolder = new File(downloadedEncrptedPath);
            if (!encrfolder.exists()) {
                encrfolder.mkdir();
            }
            // Published for AsyncEncode, which writes the encrypted copy here.
            savedEnryptedfilePath = downloadedEncrptedPath + encrypted_videoFile;

            try {
                final File file = new File(videoFilePath);

                URLConnection connection = new URL(videoUrl).openConnection();
                if (file.exists()) {
                    // Resume the partial download from the current file length
                    downloadedLength = (int) file.length();
                    // Asks only for the bytes after those on disk, and appends them to the file.
                    connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                    outputStream = new BufferedOutputStream(new FileOutputStream(videoFilePath, true));
                    partiallyDownloaded = true;
                } else {
                    // A fresh download gets its record before any byte is read: EXTRA_5 holds the
                    // plain file, EXTRA_6 the subtitle URL and EXTRA_7 "V" or "A" by extension;
                    // other extensions leave EXTRA_7 out.
                    HashMap<String, String> mapInsertVideoRecord = new HashMap<String, String>();
                    mapInsertVideoRecord.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                    mapInsertVideoRecord.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_URL, videoUrl);
                    mapInsertVideoRecord.put(MainActivity.DB_COL_CAPTION, videoCaption);
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_5, videoFilePath);
                    mapInsertVideoRecord.put(MainActivity.DB_COL_TIMESTAMP, System.currentTimeMillis() + "");
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_6, subTItleURL);
                    if (videoUrl.endsWith("mp4") || videoUrl.endsWith("MP4"))
                        mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_7, "V");
                    else if (videoUrl.endsWith("mp3") || videoUrl.endsWith("MP3"))
                        mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_7, "A");


                    // Opened without append, so any earlier content is replaced.
                    outputStream = new BufferedOutputStream(new FileOutputStream(videoFilePath));

                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        dbC.insertRecord(mapInsertVideoRecord);

                        ArrayList<HashMap<String, String>> recordsVideo = new ArrayList<HashMap<String, String>>();

                        recordsVideo = dbC.retrieveRecords(mapInsertVideoRecord);

                    }
                }

                connection.connect();
                // A server that ignores the Range answers 200 with the whole file, which is then
                // saved anew instead of after the partial bytes.
                if (partiallyDownloaded && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                    outputStream.close();
                    outputStream = new BufferedOutputStream(new FileOutputStream(videoFilePath));
                    partiallyDownloaded = false;
                }
                // The content length is the remaining bytes on a resumed request and the whole
                // file otherwise. When resuming, total starts at the bytes on disk and the
                // expected size adds both: 4,000,000 on disk plus 6,000,000 sent gives 10,000,000,
                // so progress starts at 40.
                if (!partiallyDownloaded)
                    downloadedLength = connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream());
                if (partiallyDownloaded) {
                    total = downloadedLength;
                    downloadedLength = downloadedLength + connection.getContentLength();
                    final int length = downloadedLength;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Whole megabytes by two integer divisions: 10,000,000 bytes gives
                                // 9765, then 9, shown as "9 MB".
                                int filesize = length / 1024;
                                filesize = filesize / 1024;
                                tvfilesize.setText("File Size : " + filesize + " MB");
                                tvfilesize.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    final int length = connection.getContentLength();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int filesize = length / 1024;
                                filesize = filesize / 1024;
                                tvfilesize.setText("File Size : " + filesize + " MB");
                                tvfilesize.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                // 50 KB read buffer.
                byte data[] = new byte[51200];
                int count = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // total is a long, so total * 100 cannot overflow for large files; 2,500,000
                    // of 10,000,000 bytes gives 25.
                    progress = "" + (int) ((total * 100) / downloadedLength);
                    MLog.log("Downloading progress..." + progress);
                    progBar_Downloading.setProgress(Integer.parseInt(progress));
                    outputStream.write(data, 0, count);
                    // Checked after each chunk is written, so a cancel or leave stops the loop
                    // with that chunk kept on disk.
                    if (thread.isInterrupted()) {
                        MLog.log("thread breaking....");
                        break;
                    }
                }
                MLog.log("after while count..." + count);
                MLog.log("after whilletotal..." + total);
                MLog.log("after while downloadedLength..." + downloadedLength);
                outputStream.flush();
                outputStream.close();
                input.close();
                Log.d("OUTPUTSTREAM", "After output stream");

            } catch (Exception e) {
                // A failed download is kept as a partial one, and the user is told
                e.printStackTrace();
                failed = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Error in downloading video", Toast.LENGTH_SHORT).show();
                    }
                });
            } finally {
                // Closed however the download ends, so the bytes written so far stay in the file
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            MLog.log("net connectivity gone...");
            MLog.log("net connectivity gone total..." + total);
            MLog.log("net connectivity gone downloadedLength..." + downloadedLength);
            // Runs whether the loop finished, broke or failed; only the cancel flag picks the
            // branch.
            if (!CancelDownloadPressed) {

                HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
                mapRecordVideoTitleType.put(MainActivity.DB_COL_URL, videoUrl);
                mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);

                ArrayList<HashMap<String, String>> recordsVideo = null;
                if (dbC != null && dbC.isOpen()) {
                    dbC.isAvailale();
                    recordsVideo = dbC.retrieveRecords(mapRecordVideoTitleType);
                }

                HashMap<String, String> mapRecordVideoTitleType1;

                String primaryKey = null;
                // When several records match, the id of the last one is used.
                for (int i = 0; i < recordsVideo.size(); i++) {
                    mapRecordVideoTitleType1 = recordsVideo.get(i);
                    primaryKey = mapRecordVideoTitleType1.get(MainActivity.DB_COL_ID);
                }

                MLog.log("Record type Video primarykey..." + primaryKey);

                mapFKRecordVideo = new HashMap<String, String>();
                mapFKRecordVideo.put(MainActivity.DB_COL_ID, primaryKey);
                MLog.log("Total = " + total + ", downloaded length = " + downloadedLength + ", progress = " + progress);

                // Equality, with no failure, means every expected byte arrived. The percentage,
                // "100" in that case, is stored before encryption starts. AsyncTask is executed via
                // runOnUiThread because it must be started from the main thread, and this runs on
                // the download thread.
                if (total == downloadedLength && !failed) {
                    HashMap<String, String> mapExtra1 = new HashMap<String, String>();
                    mapExtra1.put(MainActivity.DB_COL_EXTRA_1, progress);
                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        dbC.updateRecord(mapExtra1, mapFKRecordVideo);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AsyncEncode().execute();
                            }
                        });
                    }
                } else {
                    // Stores the last percentage, so onCreateView treats the item as partial next
                    // time; if the failure came before any byte arrived, progress is "" and reads
                    // as no download.
                    MLog.log("else file partially downloaded...");
                    HashMap<String, String> mapExtra2 = new HashMap<String, String>();
                    mapExtra2.put(MainActivity.DB_COL_EXTRA_1, progress);
                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        dbC.updateRecord(mapExtra2, mapFKRecordVideo);
                    }
                    MLog.log("partially downloaded progress..." + progress);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MLog.log("partially downloaded ui thread button rext change...");
                                btn_Download.setText("RESUME");
                            }
                        });

                    }
                    MLog.log("else end");
                }

            } else {
                // Cancel: the record is matched by URL as well as by ids, and the partial file
                // goes too, so the next press starts over.
                HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
                mapRecordVideoTitleType.put(MainActivity.DB_COL_URL, videoUrl);
                mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                if (dbC != null && dbC.isOpen()) {
                    dbC.isAvailale();
                    dbC.deleteRecord(mapRecordVideoTitleType);
                }
                File file = new File(videoFilePath);
                if (file.exists()) {
                    file.delete();
                }
                // UI changes go through the main thread, and are skipped when the fragment is no
                // longer attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_Download.setText("DOWNLOAD");
                            progBar_Downloading.setProgress(0);
                            tvfilesize.setVisibility(View.GONE);
                        }
                    });
                }


            }

            MLog.log("run end");
        }
    };

}
