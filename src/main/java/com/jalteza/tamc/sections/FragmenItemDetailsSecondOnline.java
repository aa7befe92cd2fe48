/*
 * Shows one video attachment of an item, streams it from its link and lets a signed-in user save
 * it for offline viewing, toggle the item as a favourite or share the app. onCreateView finds the
 * views, builds the dialogs and calls checkSubtitle, which either opens a stored subtitle file or
 * fetches one with SubtitleAsyncTask; both paths go on to checkDownloadedVideo, which picks the
 * player source. A download runs DownloadRunnable on the static thread, writes a plain mp4 under
 * external storage and can resume with an HTTP Range header. When it completes, AsyncEncode
 * encrypts the file, deletes the plain copy and starts AsyncDecode, which writes a decrypted copy
 * into the cache directory for playback. Progress, file paths and favourites live in local
 * database records reached through dbC and keyed by the stream id, item id and attachment count.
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
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.jalteza.tamc.utilities.CryptoException;
import com.jalteza.tamc.utilities.CryptoUtils;
import com.jalteza.tamc.utilities.MLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Several paths and the player are static, so they are shared by every instance of this fragment.
 * The public id fields and attatchmentVideo are read in onCreateView, so they have to be set
 * before the view is created.
 */
public class FragmenItemDetailsSecondOnline extends FragmentMeta implements ZCFragmentLifecycle, EasyVideoCallback, ZCRunnable {

    Button btn_Download, btn_favorite, btn_share;
    ProgressBar progBar_Downloading;
    /**
     * Path of the encrypted copy. DownloadRunnable or checkDownloadedVideo sets it, and
     * AsyncEncode and AsyncDecode read it.
     */
    static String savedEnryptedfilePath = "";
    /**
     * Path of the decrypted copy in the cache directory, set in AsyncDecode.onPreExecute.
     */
    static String savedDeryptedfilePath = "";
    protected TextViewOutline tv_songname;
    TextViewOutline tvContent;
    int imgMargin = 0;
    /**
     * The same key goes to CryptoUtils.encrypt and CryptoUtils.decrypt, so copies saved earlier
     * can only be read back if it stays unchanged.
     */
    String keysss = "YOUR_16_CHAR_KEY";
    /**
     * VideoURLForPlay is filled from the attachment path in checkDownloadedVideo. It is both the
     * download source and the link that is streamed.
     */
    String VideoURLForDownload, VideoURLForPlay;
    Thread thPictDownload, thGetLikes, thAddLike;
    View content;
    /**
     * Static and reassigned in findAllViewsByIDs, so it refers to the player of the last view that
     * was created.
     */
    private static EasyVideoPlayer player;
    ProgressDialog encodedialog;
    AlertDialog.Builder builder, builderNetConnection, loginDialogBuilder;
    AlertDialog dialog, dialogNetConnection, loginDialog;
    public int attatchmentCount;
    public AttatchmentVideo attatchmentVideo;
    /**
     * The running download. The cancel click and the leave dialog interrupt it, and
     * DownloadRunnable checks its interrupt flag after each chunk.
     */
    public static Thread thread;
    public int idItem;
    public int idStream;
    LinearLayout ll_container, dwnldLayout, ll_tvsongname, ll_lyrics;
    String _idStream;
    HashMap<String, String> mapRECORD_STREAM;
    HashMap<String, String> mapRECORD_ITEM;
    ArrayList<HashMap<String, String>> recordsItems;
    public String title, videoCaption, videoUrl, percentDownload, attachmentUrl, streamName;
    /**
     * Set before the thread is interrupted. DownloadRunnable reads it once the stream loop ends,
     * to choose between deleting the download and keeping it as partial.
     */
    public boolean CancelDownloadPressed;
    public int SELFIE_TYPE = -1;
    String subTItleURL;

    String videoFilePath;
    protected TextViewOutline tvfilesize;
    Boolean isContentVisible = false;
    String downloadedVideoPath = Environment.getExternalStorageDirectory().toString() + "/TAMCVideos/";
    /**
     * At construction idStream and idItem are still 0, so this gives "0_0_video.mp4". onCreateView
     * rebuilds the name with the attachment count before any download can start.
     */
    String videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_video.mp4";

    boolean isProcessing = false;

    public final String LoginPREFERENCES = "LoginPrefs";
    public final String islogin = "isLogin";
    SharedPreferences login_sharedpreferences;
    SharedPreferences.Editor login_sharedpreferences_editor;
    String loginstatus = "";
    String login_name = "";
    public final String user_name = "user_name";

    HashMap<String, String> mapRecord_ATTACHMENT;
    HashMap<String, String> mapRecord_Video;
    /**
     * A map holding only the video record's id, used as the match in updateRecord and
     * deleteRecord. DownloadRunnable and deleteVideoRecord replace it.
     */
    HashMap<String, String> mapFKRecordVideo;
    /**
     * primaryKeyRecordItem is the foreign key addToFavourites uses to find the item's picture.
     * primaryKeyRecordVideo is set by checkDownloadedVideo.
     */
    String primaryKeyRecordItem, primaryKeyRecordVideo;


    /**
     * inputFile is the plain download, encryptedFile the encrypted copy and decryptedFile the
     * cache copy. The async tasks set them, and onPause and deleteVideoRecord delete through them.
     */
    File inputFile, encryptedFile, decryptedFile;

    ScrollView sctlvw;
    String buttonvisibilityafterdownload = "";
    /**
     * Request code that onRequestPermissionsResult matches against the answer from
     * requestStoragePermission.
     */
    private int STORAGE_PERMISSION_CODE = 23;

    /**
     * Playback position saved by AsyncDecode before it switches the source. onPrepared seeks back
     * to it when it is not 0.
     */
    int progressofvideo = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = inflater.inflate(R.layout.fragment_itemdetails_second, container, false);
        // Integer division, so a 1080 px wide screen gives 1080 / 16 = 67 px.
        imgMargin = MainActivity.SCREEN_WIDTH / 16;
        findAllViewsByIDs();
        storeClassVariables();

        // The sign-in state is read here and read again on each click, so a sign-in made after the
        // view was created still counts. A missing key reads as "" and is treated as signed out.
        login_sharedpreferences = getActivity().getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
        login_sharedpreferences_editor = login_sharedpreferences.edit();
        loginstatus = login_sharedpreferences.getString(islogin, "");
        login_name = login_sharedpreferences.getString(user_name, "");
        downloadedVideoPath = Environment.getExternalStorageDirectory().toString() + "/TAMCVideos/";
        // With idStream 12, idItem 5 and attatchmentCount 2 this gives "12_5_2_video.mp4". The
        // same three numbers name the encrypted, decrypted and subtitle files and key the video
        // record, so changing the pattern loses track of files saved earlier.
        videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + Integer.toString(attatchmentCount) + "_video.mp4";
        // Yes interrupts the download without setting CancelDownloadPressed, so DownloadRunnable
        // keeps the partial file and its record for a later resume. It then leaves the screen.
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Video is Downloading");
        builder.setMessage("Are you sure you want to stop the downloading process and go back? Your downloading process will be saved.");
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        thread.interrupt();
                        dialog.dismiss();
                        getActivity().onBackPressed();
                    }

                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Cannot be cancelled. OK leaves the screen, because checkSubtitle shows this dialog when
        // a subtitle must be fetched and there is no connection.
        builderNetConnection = new AlertDialog.Builder(getActivity());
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
        // Shown by the download and favourite clicks while signed out. Sign in only pauses
        // playback if the video is playing.
        loginDialogBuilder = new AlertDialog.Builder(getActivity());
        loginDialogBuilder.setTitle("Sign in");
        loginDialogBuilder.setMessage("You have to sign in for this facility.");
        loginDialogBuilder.setPositiveButton("Sign in",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (player.isPlaying()) {
                            player.pause();
                        }
                    }

                });

        loginDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

        // checkSubtitle runs first so that the player's subtitle stream is set before
        // checkDownloadedVideo sets the source, either directly or after the subtitle download.
        checkSubtitle();
        checkForFavourites();
        onClickEvents();

        return content;
    }

    /**
     * Plays fixed files from a SubtitleTest folder on external storage with the first subtitle
     * file as the subtitle stream. If that subtitle file cannot be opened, the source is left
     * unchanged, because setSource comes after the open inside the try.
     */
    public void subtitleTest() {
        EasyVideoPlayer.btsubtitle.setVisibility(View.VISIBLE);
        String subtitleFilePath = Environment.getExternalStorageDirectory() + "/SubtitleTest/Sherlocksub.srt";
        String subtitle2FilePath = Environment.getExternalStorageDirectory() + "/SubtitleTest/Sherlocksub2.srt";
        String videoFilePath = Environment.getExternalStorageDirectory() + "/SubtitleTest/Sherlockvideo.mp4";
        String video2FilePath = Environment.getExternalStorageDirectory() + "/SubtitleTest/Sherlockvideo2.avi";

        try {
            EasyVideoPlayer.stream = new FileInputStream(subtitleFilePath);
            Uri attatchUri = Uri.parse(videoFilePath);
            player.setSource(attatchUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        reInitialiseUpperBackPressClickListener();
    }

    public void reInitialiseUpperBackPressClickListener() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Undoes what this screen changes: the orientation goes back to portrait and the sync that
     * formatUI turned off is turned back on.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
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
        // Sync stays off while this screen is in use. onDetach turns it back on.
        activity.app.ENABLE_SYNC = false;
    }

    @Override
    public void setRunFlag(Boolean value) {

    }

    @Override
    public void run() {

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

    /**
     * A 0 position means nothing was saved, so playback starts from the beginning. After
     * AsyncDecode swaps in the decrypted copy, the saved position resumes the video where the
     * stream left off.
     */
    @Override
    public void onPrepared(EasyVideoPlayer player) {
        if (progressofvideo != 0) {
            player.seekTo(progressofvideo);
        }
        player.setAutoPlay(true);
    }

    /**
     * Returns the index of the first track of the given type, or -1 when there is none or the
     * array is empty. For example, with tracks [video, audio] and the audio type it returns 1.
     */
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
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
        // Buffering progress is only logged.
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

    public void findAllViewsByIDs() {
        btn_Download = (Button) content.findViewById(R.id.btn_Download);
        btn_favorite = (Button) content.findViewById(R.id.btn_favorite);
        btn_share = (Button) content.findViewById(R.id.btn_share);
        progBar_Downloading = (ProgressBar) content.findViewById(R.id.progBar_Downloading);
        ll_container = (LinearLayout) content.findViewById(R.id.ll_container);
        ll_tvsongname = (LinearLayout) content.findViewById(R.id.lltvsongname);
        dwnldLayout = (LinearLayout) content.findViewById(R.id.dwnldLayout);
        tv_songname = (TextViewOutline) content.findViewById(R.id.tvsongname);
        player = (EasyVideoPlayer) content.findViewById(R.id.player);
        tvfilesize = (TextViewOutline) content.findViewById(R.id.tvfilesize);
        // The file size label, shown once a download knows its length, is drawn in black.
        tvfilesize.setTextColor(getResources().getColor(R.color.black));

        ll_lyrics = (LinearLayout) content.findViewById(R.id.ll_lyrics);
        tvContent = (TextViewOutline) content.findViewById(R.id.tv_lyrics);

        sctlvw = (ScrollView) content.findViewById(R.id.sctlvw);
        assert player != null;

        // Routes the player's events to this fragment, which is how onPrepared restores a saved
        // position.
        player.setCallback(this);
        // the player's submit button toggles between portrait and full-screen landscape
        EasyVideoPlayer.mBtnSubmit.setVisibility(View.VISIBLE);
        EasyVideoPlayer.mBtnSubmit.setEnabled(true);
        // The tag records the current mode, and the click below reads it to decide which way to
        // switch. It starts in portrait.
        EasyVideoPlayer.mBtnSubmit.setTag("or_potrait");
        EasyVideoPlayer.mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going to landscape hides the title row and the download row and lets the player
                // fill its parent, so the video takes the whole screen along with the hidden
                // header and footer.
                if (EasyVideoPlayer.mBtnSubmit.getTag().equals("or_potrait")) {
                    EasyVideoPlayer.mBtnSubmit.setTag("or_landscape");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreenend);
                    ll_tvsongname.setVisibility(View.GONE);
                    dwnldLayout.setVisibility(View.GONE);
                    LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    player.setLayoutParams(playerParams);
                    activity.hideHeaderFooter();
                } else if (EasyVideoPlayer.mBtnSubmit.getTag().equals("or_landscape")) {
                    EasyVideoPlayer.mBtnSubmit.setTag("or_potrait");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreen);
                    ll_tvsongname.setVisibility(View.VISIBLE);
                    dwnldLayout.setVisibility(View.VISIBLE);
                    // Portrait puts the player back to 250 dp tall. At a density of 2.0 that is
                    // 500 px.
                    int ht = activity.dpToPixels(250);
                    LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ht);
                    player.setLayoutParams(playerParams);
                    activity.showHeaderFooter();
                }
            }
        });
    }

    public void onClickEvents() {
        btn_Download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login_sharedpreferences = getActivity().getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
                login_sharedpreferences_editor = login_sharedpreferences.edit();
                loginstatus = login_sharedpreferences.getString(islogin, "");
                login_name = login_sharedpreferences.getString(user_name, "");
                // Only a stored value other than "false" or empty counts as signed in.
                if (loginstatus.equals("false") || loginstatus.equals("")) {
                    loginDialog = loginDialogBuilder.create();
                    loginDialog.show();
                } else {
                    // The button label holds the download state, and these checks compare it with
                    // the exact text, leading spaces included. A label changed in one place and
                    // not in the others breaks the switch.
                    if (btn_Download.getText().equals("   Cancel Downloading")) {
                        // The flag is set before the interrupt, so when the loop stops the
                        // runnable deletes the file and the record instead of keeping a partial
                        // download.
                        CancelDownloadPressed = true;
                        if (FragmenItemDetailsSecondOnline.thread != null && FragmenItemDetailsSecondOnline.thread.isAlive()) {
                            FragmenItemDetailsSecondOnline.thread.interrupt();
                        }
                    } else {
                        CancelDownloadPressed = false;
                        if (isNetworkConnectionAvailable()) {
                            // Both a first download and a resume switch the label to cancel, so
                            // the next click stops the download.
                            if (btn_Download.getText().equals("   Save for offline viewing") || btn_Download.getText().equals("   Resume Download")) {
                                btn_Download.setText("   Cancel Downloading");
                            }
                            // Each start makes a new thread on the static field, so the leave
                            // dialog and the cancel click both reach the current download.
                            FragmenItemDetailsSecondOnline.thread = new Thread(DownloadRunnable);
                            FragmenItemDetailsSecondOnline.thread.start();
                        } else {
                            Toast.makeText(getActivity(), "No Internet Connetion", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the chooser opens, marking that the user is leaving the
                // app on purpose.
                activity.app.ISGOINGOUTOFAPP = true;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MainActivity.SHARE_SUBJECT);
                // The shared text is the app's share message followed by a market link built from
                // this package name.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, MainActivity.SHARE_CONTENT + MainActivity.MARKET_URL_PREFIX_2 + activity.context.getPackageName());
                startActivity(Intent.createChooser(sharingIntent, "Share This App"));
            }
        });

        btn_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login_sharedpreferences = getActivity().getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
                login_sharedpreferences_editor = login_sharedpreferences.edit();
                loginstatus = login_sharedpreferences.getString(islogin, "");
                login_name = login_sharedpreferences.getString(user_name, "");
                if (loginstatus.equals("false") || loginstatus.equals("")) {
                    loginDialog = loginDialogBuilder.create();
                    loginDialog.show();
                } else {
                    // The label set by checkForFavourites or by the last add or remove decides
                    // which action runs.
                    if (btn_favorite.getText().toString().equals("   Add to favorites")) {
                        addToFavourites();
                    } else {
                        removeFromFavourites();
                    }
                }

            }
        });

    }

    /**
     * Counts CONNECTING as available, unlike checkInteretConnectivity, which needs a connected
     * network. It returns false when there is no active network.
     */
    boolean isNetworkConnectionAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) return false;
        NetworkInfo.State network = info.getState();
        return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
    }

    /**
     * Runs on the download thread. It opens the link, appends to the plain file if one exists or
     * creates the file and its record, copies the stream while updating the bar, then stores the
     * reached percentage in the record. A completed download goes on to AsyncEncode, an unfinished
     * one switches the label to Resume, and a cancelled one is wiped.
     */
    public Runnable DownloadRunnable = new Runnable() {
        public void run() {
            String downloadedEncrptedPath = Environment.getExternalStorageDirectory().toString() + "/TAMCVideos/Encrypted/";
            // With ids 12, 5 and 2 the encrypted copy is "12_5_2_video.encryp" in the Encrypted
            // folder.
            String encrypted_videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + Integer.toString(attatchmentCount) + "_video.encryp";
            boolean partiallyDownloaded = false, failed = false;
            long total = 0;
            int downloadedLength = 0;
            String progress = "";
            BufferedOutputStream outputStream = null;
            InputStream input = null;
            // mkdir creates only the last folder of a path, so TAMCVideos is made before its
            // Encrypted subfolder.
            File folder = new File(downloadedVideoPath);
            if (!folder.exists()) {
                folder.mkdir();
            }
            videoFilePath = downloadedVideoPath + videoFile;

            File encrfolder = new File(downloadedEncrptedPath);
            if (!encrfolder.exists()) {
                encrfolder.mkdir();
            }
            // Stored in the static field because AsyncEncode reads it when the download completes.
            savedEnryptedfilePath = downloadedEncrptedPath + encrypted_videoFile;
            try {
                File file = new File(videoFilePath);

                URL url = new URL(VideoURLForPlay);

                URLConnection connection = url.openConnection();
                if (file.exists()) {
                    // resume: request only the bytes not yet on disk and append them
                    downloadedLength = (int) file.length();
                    connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                    outputStream = new BufferedOutputStream(new FileOutputStream(videoFilePath, true));

                    // Tells the steps below to add the server's remaining length to the bytes
                    // already on disk.
                    partiallyDownloaded = true;
                } else {

                    // On a first download the record gets the file path in EXTRA_5 and no
                    // progress. EXTRA_1 is filled in after the copy ends.
                    HashMap<String, String> mapInsertVideoRecord = new HashMap<>();
                    mapInsertVideoRecord.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                    // Single quotes in the title are doubled, as in an SQL string literal.
                    // checkSubtitle and the subtitle task double them the same way, so the stored
                    // and searched titles match.
                    mapInsertVideoRecord.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_URL, attatchmentVideo.getPath());
                    mapInsertVideoRecord.put(MainActivity.DB_COL_CAPTION, attatchmentVideo.getCaption());
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_4, Integer.toString(attatchmentCount));

                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_5, videoFilePath);
                    outputStream = new BufferedOutputStream(new FileOutputStream(videoFilePath));
                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        dbC.insertRecord(mapInsertVideoRecord);
                        dbC.retrieveRecords(mapInsertVideoRecord);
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
                // For a full download the expected total is the whole content length.
                // getContentLength returns -1 when the server sends no length.
                if (!partiallyDownloaded) {
                    downloadedLength = connection.getContentLength();
                }

                input = new BufferedInputStream(connection.getInputStream());

                byte data[] = new byte[51200];
                int count;
                // On a resume the count starts at the bytes on disk, and the expected total adds
                // the remaining length. For example, 30 MB on disk plus 70 MB remaining gives 100
                // MB, so the bar starts at 30%.
                if (partiallyDownloaded) {
                    total = downloadedLength;
                    downloadedLength += connection.getContentLength();
                    // The label is set on the UI thread, because views may only be changed there.
                    final int filesize = downloadedLength;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                //size of the video file in MB
                                int file_size = filesize / 1024;
                                file_size = file_size / 1024;
                                tvfilesize.setText("File Size : " + file_size + " MB");
                                tvfilesize.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                } else {
                    final int filesize = connection.getContentLength();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Two integer divisions, so 104857600 bytes gives 102400 KB and
                                // then 100 MB, while 1500000 bytes shows as 1 MB.
                                int file_size = filesize / 1024;
                                file_size = file_size / 1024;
                                tvfilesize.setText("File Size : " + file_size + " MB");
                                tvfilesize.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                }
                // The percentage is computed in long before the cast, so total * 100 does not
                // overflow an int. For example, 52428800 of 104857600 bytes gives 50. The
                // interrupt is checked after each write, so one chunk of up to 51200 bytes can
                // still land after a cancel.
                while ((count = input.read(data)) != -1) {
                    total += count;

                    progress = "" + (int) ((total * 100) / downloadedLength);
                    MLog.log("Downloading progress..." + progress);
                    progBar_Downloading.setProgress(Integer.parseInt(progress));

                    outputStream.write(data, 0, count);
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
            // Unless the user cancelled, the record's id is looked up again with the same keys it
            // was inserted with, and the last percentage reached is stored in EXTRA_1.
            if (!CancelDownloadPressed) {
                HashMap<String, String> mapRecordVideoTitleType = new HashMap<>();
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, Integer.toString(attatchmentCount));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_URL, attatchmentVideo.getPath());
                mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                ArrayList<HashMap<String, String>> recordsVideo = null;
                if (dbC != null && dbC.isOpen()) {
                    dbC.isAvailale();
                    recordsVideo = dbC.retrieveRecords(mapRecordVideoTitleType);
                }
                String primarykey = null;
                // With several matching records, the id of the last one is the one used.
                for (int i = 0; i < recordsVideo.size(); i++) {
                    mapRecordVideoTitleType = recordsVideo.get(i);
                    primarykey = mapRecordVideoTitleType.get(MainActivity.DB_COL_ID);
                }
                MLog.log("Record type Video primarykey..." + primarykey);
                mapFKRecordVideo = new HashMap<>();
                mapFKRecordVideo.put(MainActivity.DB_COL_ID, primarykey);
                // Complete only when the byte count reached the expected total and no exception
                // was raised. The progress is then "100", which checkDownloadedVideo reads as
                // saved.
                if (total == downloadedLength && !failed) {
                    HashMap<String, String> mapExtra1 = new HashMap<>();
                    mapExtra1.put(MainActivity.DB_COL_EXTRA_1, progress);
                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        dbC.updateRecord(mapExtra1, mapFKRecordVideo);
                        dbC.printRecords();
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // AsyncTask.execute is called on the UI thread, which is where the
                                // task's dialog and player calls in onPreExecute and onPostExecute
                                // have to run.
                                new AsyncEncode().execute();
                            }
                        });
                    }

                } else {
                    MLog.log("else file partially downloaded...");
                    HashMap<String, String> mapExtra1 = new HashMap<>();
                    // Stores the last percentage, for example "37", which checkDownloadedVideo
                    // uses for the Resume label and the bar position. It stays "" if no byte
                    // arrived, and that later reads as 0.
                    mapExtra1.put(MainActivity.DB_COL_EXTRA_1, progress);
                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        dbC.updateRecord(mapExtra1, mapFKRecordVideo);
                        dbC.printRecords();
                    }
                    MLog.log("partially downloaded progress..." + progress);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                MLog.log("partially downloaded ui thread button rext change...");
                                btn_Download.setText("   Resume Download");
                            }
                        });
                    }
                    MLog.log("else end");
                }

            } else {

                // A cancel removes the record and the plain file and resets the button, the bar
                // and the size label, so the next click starts from the beginning.
                HashMap<String, String> mapRecordVideoTitleType = new HashMap<>();
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, Integer.toString(attatchmentCount));
                mapRecordVideoTitleType.put(MainActivity.DB_COL_URL, attatchmentVideo.getPath());
                mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                if (dbC != null && dbC.isOpen()) {
                    dbC.isAvailale();
                    dbC.deleteRecord(mapRecordVideoTitleType);
                }
                videoFilePath = downloadedVideoPath + videoFile;
                File fileTodelete = new File(videoFilePath);
                if (fileTodelete.exists()) {
                    fileTodelete.delete();
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            btn_Download.setText("   Save for offline viewing");
                            progBar_Downloading.setProgress(0);
                            tvfilesize.setVisibility(View.GONE);
                        }
                    });
                }
            }

            MLog.log("run end");
        }
    };

    /**
     * Picks the player source from the video record. With no record the link is streamed. A record
     * at 100% with its file present is decrypted and played from the device. A lower percentage
     * with its file present shows Resume and streams meanwhile. A record whose file is gone is
     * deleted.
     */
    public void checkDownloadedVideo() {
        VideoURLForPlay = attatchmentVideo.getPath();

        MLog.log("VideoURLForPlay== " + VideoURLForPlay);

        mapRecord_Video = new HashMap<>();
        mapRecord_Video.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapRecord_Video.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
        mapRecord_Video.put(MainActivity.DB_COL_EXTRA_4, Integer.toString(attatchmentCount));
        mapRecord_Video.put(MainActivity.DB_COL_URL, attatchmentVideo.getPath());
        mapRecord_Video.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
        ArrayList<HashMap<String, String>> recordsVideo = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsVideo = dbC.retrieveRecords(mapRecord_Video);
            MLog.log("checkDownloadedVideo() records");
            dbC.printRecords();
        }
        MLog.log("FragmenItemDetailsSecondOnline checkDownloadedVideo() recordsVideo arraylist... " + recordsVideo.size());
        if (recordsVideo.size() != 0) {
            String is_downloaded = null;
            String VideoPlay = null;
            int percent = 0;
            // The last matching record provides the percentage, the stored path and the id.
            for (int k = 0; k < recordsVideo.size(); k++) {
                mapRecord_Video = recordsVideo.get(k);
                is_downloaded = mapRecord_Video.get(MainActivity.DB_COL_EXTRA_1);
                VideoPlay = mapRecord_Video.get(MainActivity.DB_COL_EXTRA_5);
                primaryKeyRecordVideo = mapRecord_Video.get(MainActivity.DB_COL_ID);
                MLog.log("FragmenItemDetailsSecondOnline checkDownloadedVideo() is_downloaded" + is_downloaded);
            }
            // A missing or empty percentage counts as 0.
            if (is_downloaded != null && !is_downloaded.equals("")) {
                percent = Integer.parseInt(is_downloaded);
            }

            // At 100, AsyncEncode has already replaced EXTRA_5 with the encrypted path, so the
            // file checked here is the encrypted copy.
            if (percent > 0 && percent == 100) {
                MLog.log("FragmenItemDetailsSecondOnline checkDownloadedVideo() recordVideo DB_COL_URL percent" + percent);
                MLog.log("FragmenItemDetailsSecondOnline checkDownloadedVideo() recordVideo DB_COL_URL " + VideoPlay);
                final File videoFile = new File(VideoPlay);
                if (videoFile.exists()) {
                    btn_Download.setVisibility(View.GONE);
                    progBar_Downloading.setVisibility(View.GONE);
                    tvfilesize.setVisibility(View.INVISIBLE);
                    // Handing the stored path to AsyncDecode through the static field makes it
                    // decrypt this exact file.
                    savedEnryptedfilePath = VideoPlay;
                    buttonvisibilityafterdownload = "downloaded";
                    new AsyncDecode().execute();
                    MLog.log("FragmenItemDetailsSecondOnline checkDownloadedVideo() Playing video from sdcard");
                } else {
                    deleteVideoRecord(primaryKeyRecordVideo);
                }
            } else {
                btn_Download.setVisibility(View.VISIBLE);
                btn_favorite.setVisibility(View.VISIBLE);
                btn_share.setVisibility(View.VISIBLE);
                progBar_Downloading.setVisibility(View.VISIBLE);
                final File videoFile = new File(VideoPlay);
                if (videoFile.exists()) {
                    MLog.log("FragmenItemDetailsSecondOnline checkDownloadedVideo() downloadedPercentage==" + percent);
                    btn_Download.setText("   Resume Download");
                    progBar_Downloading.setProgress(percent);
                    // A partial download is not playable from disk, so the link is streamed until
                    // the download completes.
                    Uri attatchUri = Uri.parse(VideoURLForPlay);
                    player.setSource(attatchUri);
                } else {
                    deleteVideoRecord(primaryKeyRecordVideo);
                }

            }
        } else {
            Uri attatchUri = Uri.parse(VideoURLForPlay);
            player.setSource(attatchUri);
        }
    }

    /**
     * Copies the item's first picture record, matched by the foreign key primaryKeyRecordItem,
     * into a favourite record for this stream and item. The paths stay null when there is no
     * picture. Any existing favourite is deleted first so only one remains, and a fresh query
     * confirms the insert before the label changes.
     */
    public void addToFavourites() {
        String pathOriginal = null;
        String pathProcessed = null;
        String pathThumbail = null;

        HashMap<String, String> mapPicture = new HashMap<>();
        mapPicture.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_PICTURE);
        mapPicture.put(MainActivity.DB_COL_FOREIGN_KEY, primaryKeyRecordItem);
        ArrayList<HashMap<String, String>> recordsPicture = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsPicture = dbC.retrieveRecords(mapPicture);
        }
        if (recordsPicture.size() > 0) {
            mapPicture = recordsPicture.get(0);
            pathOriginal = mapPicture.get(MainActivity.DB_COL_PATH_ORIG);
            pathProcessed = mapPicture.get(MainActivity.DB_COL_PATH_PROC);
            pathThumbail = mapPicture.get(MainActivity.DB_COL_PATH_TH);
        }

        HashMap<String, String> mapAddToFavourite = new HashMap<>();
        mapAddToFavourite.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapAddToFavourite.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapAddToFavourite.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapAddToFavourite);
        }
        mapAddToFavourite.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
        mapAddToFavourite.put(MainActivity.DB_COL_PATH_ORIG, pathOriginal);
        mapAddToFavourite.put(MainActivity.DB_COL_PATH_PROC, pathProcessed);
        mapAddToFavourite.put(MainActivity.DB_COL_PATH_TH, pathThumbail);
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.insertRecord(mapAddToFavourite);
        }


        HashMap<String, String> mapAddToFavourite1 = new HashMap<>();
        mapAddToFavourite1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapAddToFavourite1.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapAddToFavourite1.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
        ArrayList<HashMap<String, String>> recordsFavourite = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsFavourite = dbC.retrieveRecords(mapAddToFavourite1);
        }
        if (recordsFavourite.size() == 0) {
            Toast.makeText(getActivity(), "Error in adding to favourites", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Added to favourites successfully", Toast.LENGTH_SHORT).show();
            btn_favorite.setText("   Remove from favourites");
        }
        MLog.log("addToFavourites() call");
        dbC.printRecords();

    }

    /**
     * Deletes the favourite, then queries with the same keys. Success means no matching record is
     * left.
     */
    public void removeFromFavourites() {
        HashMap<String, String> mapRemoveFromFavourite = new HashMap<>();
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
            Toast.makeText(getActivity(), "Removed from favourites successfully", Toast.LENGTH_SHORT).show();
            btn_favorite.setText("   Add to favorites");
        } else {
            Toast.makeText(getActivity(), "Error in removing from favourites", Toast.LENGTH_SHORT).show();
        }
        MLog.log("removeFromFavourites() call");
        dbC.printRecords();
    }

    /**
     * Sets the favourite label from whether a favourite record exists for this stream and item.
     */
    public void checkForFavourites() {
        HashMap<String, String> mapCheckFavourite = new HashMap<>();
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
        MLog.log("checkForFavourites() call");
        dbC.printRecords();
    }

    /**
     * Asks for storage write and internet permissions under STORAGE_PERMISSION_CODE. The answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        }
        //And finally ask for the permission
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, STORAGE_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // Only the first result is checked, which is the storage write permission because it
            // comes first in the request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Oops you just denied the permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The decrypted copy exists only while the screen is in the foreground.
        if (decryptedFile != null && decryptedFile.exists()) {
            decryptedFile.delete();
        }
        // A visible encryption dialog means AsyncEncode has not finished. Its record and both
        // files are removed, so no record points at a half-written copy.
        if ((encodedialog != null) && (encodedialog.isShowing())) {
            encodedialog.dismiss();
            deleteVideoRecord(mapFKRecordVideo.get(MainActivity.DB_COL_ID));
        }

    }

    public int dpToPixels(int dp) {
        float density = getActivity().getApplicationContext()
                .getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, so 250 dp at a density of 2.625 gives 656.25 and then 656.
        return Math.round(dp * density);
    }


    /**
     * Decrypts the saved copy into the cache directory and plays it. doInBackground returns null
     * on a decryption failure and "" on success.
     */
    private class AsyncDecode extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built from the same three numbers as the download, for example
            // cache/Decrypted/12_5_2_video.mp4.
            String downloadeddecryptedPath = getActivity().getCacheDir().toString() + "/Decrypted/";
            String decrypted_videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + Integer.toString(attatchmentCount) + "_video.mp4";
            File decrfolder = new File(downloadeddecryptedPath);
            if (!decrfolder.exists()) {
                decrfolder.mkdir();
            }
            savedDeryptedfilePath = downloadeddecryptedPath + decrypted_videoFile;
            encryptedFile = new File(savedEnryptedfilePath);
            decryptedFile = new File(savedDeryptedfilePath);

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                CryptoUtils.decrypt(keysss, encryptedFile, decryptedFile);
            } catch (final CryptoException ex) {
                ex.printStackTrace();
                return null;
            }
            return "";
        }

        /**
         * When the video is already playing, its position is saved before the source switches to
         * the decrypted file. onPrepared then seeks back to it. After a decryption failure the
         * link is streamed instead.
         */
        @Override
        protected void onPostExecute(final String res) {
            if (res == null) {
                if (!player.isPlaying())
                    player.setSource(Uri.parse(VideoURLForPlay));
                return;
            }
            if (player.isPlaying()) {
                progressofvideo = player.getCurrentPosition();
                player.stop();

                player.start();
                player.setSource(Uri.fromFile(decryptedFile));
                player.setAutoPlay(true);


            } else {
                player.setSource(Uri.fromFile(decryptedFile));

            }


        }

    }

    /**
     * Encrypts the completed plain download into the Encrypted folder, repoints the record at the
     * encrypted copy, deletes the plain file and starts AsyncDecode. The dialog it shows lets
     * onPause detect an encryption still in progress.
     */
    private class AsyncEncode extends AsyncTask<String, String, String> {
        /**
         * Sets EXTRA_5 to the encrypted path, which checkDownloadedVideo later reads to find the
         * saved copy.
         */
        HashMap<String, String> mapEncryptedVideo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Indeterminate dialog with no progress value. Playback is paused while the file is
            // encrypted.
            encodedialog = ProgressDialog.show(getActivity(), "Saving Video", "This may take a while please wait...", true);
            if (player.isPlaying()) {
                player.pause();
            }
            inputFile = new File(videoFilePath);
            encryptedFile = new File(savedEnryptedfilePath);
            mapEncryptedVideo = new HashMap<>();
            mapEncryptedVideo.put(MainActivity.DB_COL_EXTRA_5, savedEnryptedfilePath);

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                CryptoUtils.encrypt(keysss, inputFile, encryptedFile);
            } catch (final CryptoException ex) {
                ex.printStackTrace();
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String res) {
            // A failed encryption is undone as an unfinished one is in onPause: the record and both
            // files go, so no record points at a missing file, and the stream plays on.
            if (res == null) {
                deleteVideoRecord(mapFKRecordVideo.get(MainActivity.DB_COL_ID));
                btn_Download.setText("   Save for offline viewing");
                progBar_Downloading.setProgress(0);
                encodedialog.dismiss();
                player.start();
                Toast.makeText(activity, "Error in saving video", Toast.LENGTH_SHORT).show();
                return;
            }
            // On success the record is repointed, the download controls are hidden and the plain
            // file is deleted. Playback then continues and AsyncDecode swaps in the decrypted
            // copy.
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                dbC.updateRecord(mapEncryptedVideo, mapFKRecordVideo);
                dbC.printRecords();
            }
            btn_Download.setVisibility(View.GONE);
            progBar_Downloading.setVisibility(View.GONE);
            tvfilesize.setVisibility(View.INVISIBLE);
            if (inputFile.exists()) {
                inputFile.delete();
            }
            encodedialog.dismiss();
            player.start();
            new AsyncDecode().execute();
        }


    }

    /**
     * Stricter than isNetworkConnectionAvailable: a network that is still connecting counts as no
     * connection here.
     */
    public boolean checkInteretConnectivity() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Downloads the subtitle file to TAMCVideos/Subtitles on external storage and records its
     * local path, then goes on to checkDownloadedVideo whether the download worked or not.
     */
    class SubtitleAsyncTask extends AsyncTask<Void, Void, Void> {


        String subTitleFolderPath = Environment.getExternalStorageDirectory().toString() + "/TAMCVideos/";
        /**
         * With ids 12, 5 and 2 the file is "12_5_2_subtitle.srt".
         */
        String subtitleFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + Integer.toString(attatchmentCount) + "_subtitle.srt";
        String subtitlePath;
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The parent folder is created before the Subtitles subfolder, because mkdir makes
            // only one level.
            File MarathiBalGeeteFolder = new File(subTitleFolderPath);
            if (!MarathiBalGeeteFolder.exists()) {
                MarathiBalGeeteFolder.mkdir();
            }
            subTitleFolderPath = subTitleFolderPath + "Subtitles/";
            File SubtitleFolder = new File(subTitleFolderPath);
            if (!SubtitleFolder.exists()) {
                SubtitleFolder.mkdir();
            }
            subtitlePath = subTitleFolderPath + subtitleFile;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File file = new File(subtitlePath);
                URL url = new URL(subTItleURL);
                URLConnection connection = url.openConnection();

                connection.connect();

                int lenghtOfFile = connection.getContentLength();

                // Both streams are closed however the copy ends
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(subtitlePath))) {

                    byte data[] = new byte[51200];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        String progress = "" + (int) ((total * 100) / lenghtOfFile);

                        outputStream.write(data, 0, count);
                    }
                    outputStream.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download keeps no file and no record, so it is fetched again next time
                new File(subtitlePath).delete();
                failed = true;
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (failed) {
                checkDownloadedVideo();
                return;
            }
            EasyVideoPlayer.btsubtitle.setVisibility(View.VISIBLE);

            // The local path is stored in EXTRA_1 under the title and subtitle link, which are the
            // keys checkSubtitle searches with next time.
            HashMap<String, String> mapInsertSubtitleRecord = new HashMap<>();
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_SUBTITLE);
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_URL, attatchmentVideo.getSubtitlepath());
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_EXTRA_1, subtitlePath);
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                dbC.insertRecord(mapInsertSubtitleRecord);
            }

            HashMap<String, String> mapSubtitle = new HashMap<>();
            mapSubtitle.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
            mapSubtitle.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_SUBTITLE);
            mapSubtitle.put(MainActivity.DB_COL_URL, attatchmentVideo.getSubtitlepath());
            ArrayList<HashMap<String, String>> recordsSubtitle = null;
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                recordsSubtitle = dbC.retrieveRecords(mapSubtitle);
            }
            if (recordsSubtitle.size() != 0) {

                String subTitleVideo = null;
                // With several matching records, the path of the last one is opened as the
                // player's subtitle stream.
                for (int i = 0; i < recordsSubtitle.size(); i++) {
                    mapSubtitle = recordsSubtitle.get(i);
                    subTitleVideo = mapSubtitle.get(MainActivity.DB_COL_EXTRA_1);
                }
                try {
                    Toast.makeText(getActivity(), subTitleVideo, Toast.LENGTH_SHORT).show();
                    EasyVideoPlayer.stream = new FileInputStream(subTitleVideo);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            checkDownloadedVideo();
        }
    }

    /**
     * An attachment with an empty subtitle path hides the subtitle button and goes straight to the
     * video. Otherwise a subtitle record found by title and link supplies a stored path to open.
     * If the record is missing or has no path, the file is fetched, or without a connection the
     * dialog that leaves the screen is shown.
     */
    public void checkSubtitle() {
        if (attatchmentVideo.getSubtitlepath().equals("")) {
            System.out.println("no subtitle");
            EasyVideoPlayer.btsubtitle.setVisibility(View.GONE);
            checkDownloadedVideo();
        } else {
            System.out.println("there is  subtitle");

            mapRECORD_STREAM = new HashMap<>();
            mapRECORD_STREAM.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_SUBTITLE);
            mapRECORD_STREAM.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
            mapRECORD_STREAM.put(MainActivity.DB_COL_URL, attatchmentVideo.getSubtitlepath());
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                recordsItems = dbC.retrieveRecords(mapRECORD_STREAM);
            }
            if (recordsItems.size() != 0) {
                String subTitleVideo = null, downloadedsubtitlpath;
                String subTitleFileName;
                // The loop leaves the last matching record in mapRECORD_STREAM, and its link and
                // path are used below.
                for (int i = 0; i < recordsItems.size(); i++) {
                    mapRECORD_STREAM = recordsItems.get(i);
                    subTitleFileName = mapRECORD_STREAM.get(MainActivity.DB_COL_EXTRA_1);
                }
                // The host part of the stored link is replaced with a fixed address before it is
                // fetched. The attachment link below is rewritten the same way.
                subTitleVideo = mapRECORD_STREAM.get(MainActivity.DB_COL_URL).replace("media-host.example", "203.0.113.60/v6");
                downloadedsubtitlpath = mapRECORD_STREAM.get(MainActivity.DB_COL_EXTRA_1);
                System.out.println("subTitleVideo== " + subTitleVideo);
                // A null local path means the subtitle was never saved, so it is downloaded.
                if (downloadedsubtitlpath != null) {
                    if (downloadedsubtitlpath.equals("")) {

                    } else {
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
                    System.out.println("going to ayncrask ");
                    subTItleURL = subTitleVideo;

                    boolean internetConnectivity = checkInteretConnectivity();
                    if (internetConnectivity) {
                        new SubtitleAsyncTask().execute();
                    } else {
                        dialogNetConnection = builderNetConnection.create();
                        dialogNetConnection.show();
                    }

                }
            } else {

                subTItleURL = attatchmentVideo.getSubtitlepath().replace("media-host.example", "203.0.113.60/v6");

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

    /**
     * The position is saved only while the video is playing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (player.isPlaying())
            outState.putInt("video_pos", player.getCurrentPosition());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 for a missing key, so a state saved while paused seeks to the
        // start.
        if (savedInstanceState != null) {
            int pos = savedInstanceState.getInt("video_pos");
            player.seekTo(pos);
        }
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Replaces mapFKRecordVideo with a map holding just the given id and deletes that record. It
     * then deletes the plain and encrypted files the fields currently refer to, which may belong
     * to a different download than the key if the fields were set elsewhere.
     */
    public void deleteVideoRecord(String PrimaryKey) {
        mapFKRecordVideo = new HashMap<>();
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

}
