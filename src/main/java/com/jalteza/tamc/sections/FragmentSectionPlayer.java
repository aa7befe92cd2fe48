/*
 * Plays one video or audio item in an EasyVideoPlayer and lets the user stream it, download it for
 * offline viewing, mark it as a favourite, or share the app. onCreateView builds file paths from
 * idStream, idItem and videoUrl, starts a subtitle fetch, and then chooses streaming or local
 * playback from the stored percentDownload. A download runs on a plain thread through
 * DownloadRunnable and resumes a partial file with a Range request. When it completes, AsyncEncode
 * encrypts the file, points the database record at the encrypted copy and deletes the plain one,
 * then AsyncDecode decrypts to a playable file and switches the player to it. Download progress,
 * favourites and subtitle paths are kept as dbC records keyed by stream and item ids in the extra
 * columns.
 */
package com.jalteza.tamc.sections;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

public class FragmentSectionPlayer extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable, EasyVideoCallback {
    /**
     * Static, so they are shared by every instance. DownloadRunnable and playLocal set the
     * encrypted path, AsyncDecode sets the decrypted path, and AsyncEncode and AsyncDecode read
     * both in onPreExecute. A second instance that writes them changes what the first one's tasks
     * will encrypt or decrypt.
     */
    static String savedEnryptedfilePath = "", savedDeryptedfilePath = "";
    /**
     * Static and reassigned by findAllViewsByIDs each time a view is inflated. The handler, the
     * tasks and the listeners all reach the player through this field, so they act on whichever
     * view was created last.
     */
    public static EasyVideoPlayer player;
    /**
     * The download thread, replaced on each Download or Resume tap. Its isAlive state decides
     * whether the back key asks for confirmation. Interrupting it makes the copy loop in
     * DownloadRunnable stop after its current chunk.
     */
    public static Thread thread;
    /**
     * Written on the UI thread before the download thread is interrupted or started, and read by
     * DownloadRunnable only after its copy loop ends. True deletes the record and the partial
     * file; false keeps the progress so the download can resume.
     */
    public boolean CancelDownloadPressed;
    public String Productitems_idProductitems;
    public int attatchmentCount;
    public AttatchmentVideo attatchmentVideo;
    public String attachmentUrl;
    public int idItem;
    public int idStream;
    public String pictureUrl;
    /**
     * Stored download progress as text. It is parsed with Integer.parseInt in onCreateView and
     * checkDownloadedVideo, and "" means no record. This class only ever writes "" to it, after it
     * deletes a stale record.
     */
    public String percentDownload;
    public String primaryKeyRecordItem;
    public String streamName;
    public String subTItleURL;
    public String title;
    public String videoCaption;
    public String videoUrl;
    /**
     * Path of the encrypted local copy. onCreateView checks it when the record says 100, playLocal
     * decrypts from it, and deleteLocalFiles removes it.
     */
    public String encryptedPath;
    int imgMargin = 0;
    /**
     * Passed unchanged to CryptoUtils.encrypt in AsyncEncode and CryptoUtils.decrypt in
     * AsyncDecode. A saved file plays back only while decryption uses the same value it was
     * encrypted with.
     */
    String keysss = "YOUR_16_BYTE_KEY";
    String buttonvisibilityafterdownload = "";
    public String TH_SUB_DLOAD = "subdownload";
    String videoFilePath;
    String VideoURLForPlay;
    String VideoURLForDownload;
    String subTitleFilePath;
    /**
     * Shared with the tasks. inputFile is the plain download that AsyncEncode encrypts.
     * encryptedFile is its output and AsyncDecode's input. decryptedFile is what the player gets,
     * and onPause and the back key delete it.
     */
    File inputFile, encryptedFile, decryptedFile;
    TextViewOutline tv_songname, tvfilesize;
    Button btn_Download, btn_favorite, btn_share;
    ProgressBar progBar_Downloading;
    private int STORAGE_PERMISSION_CODE = 23;
    ProgressDialog encodedialog;
    /**
     * Playback position in milliseconds. AsyncDecode saves it just before swapping the player to
     * the decrypted file, and onPrepared seeks to it, so playback continues from the same point. 0
     * means start from the beginning.
     */
    int progressofvideo = 0;
    public int SELFIE_TYPE = -1;
    Boolean isContentVisible = false;
    String downloadedVideoPath = MainActivity.STORAGE_PATH;
    String videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + "video.mp4";
    boolean isProcessing = false;
    AlertDialog dialog, dialogNetConnection;
    AlertDialog.Builder builder, builderNetConnection;
    ImageView btnDown, btnClose;
    RelativeLayout llBut;
    public final String LoginPREFERENCES = "LoginPrefs";
    public final String islogin = "isLogin";
    SharedPreferences login_sharedpreferences;
    SharedPreferences.Editor login_sharedpreferences_editor;
    String loginstatus = "", login_name = "";
    public final String user_name = "user_name";
    View content;
    ScrollView sctlvw;
    LinearLayout ll_lyrics;
    TextViewOutline tvContent;
    LinearLayout dwnldLayout;
    /**
     * Working maps for database queries. mapFKRecordVideo holds only the id of the current video
     * record, and AsyncEncode's update and deleteVideoRecord use it as the match condition.
     */
    HashMap<String, String> mapRECORD_ITEM, mapRecord_ATTACHMENT, mapRECORD_STREAM, mapRecord_Video, mapFKRecordVideo;
    Thread thAddLike, thGetLikes, thPictDownload, thSubTitleDownload;
    LinearLayout ll_container;
    ArrayList<HashMap<String, String>> recordsItems;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment. Its dispatchMessage therefore runs there, even though run() sends
     * the message from the subtitle thread. The message carries no data: the handler reads
     * subTitleFilePath, hands it to the player, shows the toggle, sets the font and signals the
     * player's own subtitle handler with message 0.
     */
    Handler subtitleHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            MLog.log("setting subtitle to player path = " + subTitleFilePath);
            player.subtitleFile = subTitleFilePath;
            player.btsubtitle.setVisibility(View.VISIBLE);
            player.tfRegular = activity.tfNormal;
            player.handleSubtitles.sendEmptyMessage(0);
        }
    };

    public FragmentSectionPlayer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout must be inflated into content before findAllViewsByIDs, because every lookup
        // goes through content.findViewById.
        content = inflater.inflate(R.layout.fragment_itemdetails_third, container,
                false);

        imgMargin = MainActivity.SCREEN_WIDTH / 16;

        // Marks the activity's player as large and not audio, and blocks back navigation until
        // onPrepared clears STOP_BACK.
        activity.IS_PLAYER_BIG = true;
        activity.IS_AUDIO = false;
        activity.STOP_BACK = true;

        activity.flDown.setVisibility(View.VISIBLE);

        // Must come before everything below, because playOnline, checkDownloadedVideo and the
        // listeners all use player and the buttons that it assigns.
        findAllViewsByIDs();

        storeClassVariables();

        downloadedVideoPath = MainActivity.STORAGE_PATH;
        videoFilePath = downloadedVideoPath + Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "") + "_video.mp4";
        // Same stem with "_subtitles.srt". run() writes the downloaded subtitle text here, and
        // subtitleHandler passes this path to the player.
        subTitleFilePath = downloadedVideoPath + Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "") + "_subtitles.srt";
        MLog.log("Subtitle file path = " + subTitleFilePath);

        // Runs before the source is chosen. The fetch happens on its own thread, which waits a
        // second before requesting, so the subtitles reach the player through subtitleHandler
        // after playback may already have begun.
        downloadSubtitles();

        MLog.log("Perc download = " + percentDownload);

        // percentDownload mirrors the stored download record: null or "" means no record, 100
        // means fully downloaded and encrypted, 1 to 99 means partial. A value of 0 (a download
        // that never started) streams as no record does; one above 100 matches no branch, so no
        // source is set. A non-numeric value makes parseInt throw NumberFormatException.
        if (percentDownload != null && !percentDownload.equals("") && !percentDownload.equals("0")) {
            // 100 means the file was downloaded and encrypted. Playback is local only if the
            // encrypted file exists and holds at least 10 bytes. Otherwise the item streams and
            // its record is dropped, so checkDownloadedVideo below offers DOWNLOAD again.
            if (Integer.parseInt(percentDownload) == 100) {
                File file = new File(encryptedPath);
                MLog.log("File Path : " + file.getAbsolutePath());
                if (file.exists()) {
                    MLog.log("Local File Exists");
                    // A file under 10 bytes is treated as broken. For example, a 0-byte file left
                    // by a failed write streams instead, then the file and its record are removed.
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
                // 1 to 99 is a partial download, and its plain file sits at videoFilePath. If the
                // file is missing or under 10 bytes, the record is dropped and percentDownload is
                // cleared, so the button reads DOWNLOAD instead of RESUME.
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
                // A partial download never plays locally; this branch streams in every case.
                playOnline();
            }
        } else {
            playOnline();
        }
        // Builds the two dialog builders before anything can use them: the back-key listener in
        // onResume and checkSubtitle both call create() on them.
        populateDialogs();
        checkForFavourites();

        // Runs after the branch above, so a record cleared there shows DOWNLOAD.
        checkDownloadedVideo();
        onClickEvents();

        // The listener only changes the label, colour and tag; the tag keeps the on or off state
        // as a string on the button.
        player.btsubtitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    player.btsubtitle.setText("Subtitle off");
                    player.btsubtitle.setTextColor(Color.DKGRAY);
                    player.btsubtitle.setTag("hideSubT");
                } else if (isChecked) {
                    player.btsubtitle.setText("Subtitle on");
                    player.btsubtitle.setTextColor(Color.WHITE);
                    player.btsubtitle.setTag("showSubT");
                }

            }
        });

        return content;
    }

    /**
     * Sets up the back-key confirmation shown while a download is running, and the no-connection
     * dialog used by checkSubtitle.
     */
    void populateDialogs() {
        // {----POPULATING THE DIALOGUE BOX -----{
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Video is Downloading");
        builder.setMessage("Are you sure you want to stop the downloading process and go back? Your downloading process will be saved.");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Interrupts without setting CancelDownloadPressed. DownloadRunnable then stores
                // the partial percentage, and the next visit shows RESUME, as the message
                // promises.
                thread.interrupt();
                dialog.dismiss();
                getActivity().onBackPressed();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Not cancelable, so the user can only press OK, which leaves the screen.
        builderNetConnection = new AlertDialog.Builder(getActivity());
        builderNetConnection.setCancelable(false);
        builderNetConnection.setTitle("No Internet Connection!!");
        builderNetConnection.setMessage("Please turn on your internet connection to watch this video");
        builderNetConnection.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Any exception from parsing the URL or from setSource is printed and swallowed, which leaves
     * the player with no source.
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
     * Hands encryptedPath to AsyncDecode through the static field, because AsyncDecode's
     * onPreExecute reads savedEnryptedfilePath and not this instance's field. Decryption runs off
     * the UI thread, and the player gets the decrypted file in onPostExecute.
     */
    void playLocal() {
        savedEnryptedfilePath =encryptedPath;

        new AsyncDecode().execute();
    }

    /**
     * Removes the plain partial file and the encrypted copy if they exist. onPause calls it
     * together with deleteVideoLocalRecord when encryption is interrupted.
     */
    void deleteLocalFiles(){
        File saveFilePath = new File(videoFilePath);
        if (saveFilePath.exists()) {
            saveFilePath.delete();
        }
        File encrypt =new File(encryptedPath);
        if (encrypt.exists()){
            encrypt.delete();
        }
    }

    /**
     * Matches on stream id, item id, product id and type but not on URL. It therefore removes
     * every video record of this item, unlike the cancel path in DownloadRunnable, which also
     * matches the URL.
     */
    void deleteVideoLocalRecord(){
        HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, "" + idStream);
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, "" + idItem);
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
        mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);

        // When dbC is null or closed, nothing is deleted and no error is raised; every database
        // call in this class is guarded the same way.
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapRecordVideoTitleType);
        }
    }
    /**
     * Starts a thread on this fragment's own run(), which uses the thread name to pick the
     * subtitle branch.
     */
    public void downloadSubtitles() {
        MLog.log("Subtitle url = " + subTItleURL);
        // Needs a non-null subTItleURL. An empty URL, no connection or a screen no longer attached
        // starts nothing.
        if (subTItleURL.length() > 0 && activity.IS_CONNECTED && isAdded()) {
            // A new Thread is made on each call, including the retries from run(), so earlier
            // threads are never reused.
            thSubTitleDownload = new Thread(this);
            thSubTitleDownload.setName(TH_SUB_DLOAD);
            thSubTitleDownload.start();
        }
    }

    @Override
    public void onResume() {
        // Resets the fullscreen toggle to its portrait state along with the orientation, so its
        // tag matches the screen when the user comes back from landscape.
        super.onResume();
        reInitialiseUpperBackPressClickListener();
        // The tag is the only state the fullscreen listener checks, so it must match the requested
        // orientation.
        player.mBtnSubmit.setTag("or_potrait");
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        player.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreen);
        dwnldLayout.setVisibility(View.VISIBLE);
        showHeaderFooter();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The key listener needs the root view to be focusable and focused; otherwise back presses
        // never reach it.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consumed = false;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // The decrypted copy is removed before any leave decision, even when
                            // the confirmation dialog then keeps the user on the screen.
                            if (decryptedFile != null && decryptedFile.exists()) {
                                decryptedFile.delete();
                            }
                            // A live download thread leads to the confirmation dialog. A finished
                            // thread, or none, passes the back press to the activity.
                            if (thread != null) {
                                if (thread.isAlive()) {
                                    dialog = builder.create();
                                    dialog.show();
                                } else {
                                    getActivity().onBackPressed();
                                }
                            } else {
                                getActivity().onBackPressed();
                            }
                            // Returning true for the back key stops the view from also running its
                            // default back handling.
                            consumed = true;

                        }
                    }
                    return consumed;
                }

            });
        }
    }

    public void reInitialiseUpperBackPressClickListener() {

    }


    /**
     * Shrinks the player to half the screen width and a third of it in height; for example,
     * SCREEN_WIDTH 1080 gives 540 by 360. The existing layout params object is changed in place.
     */
    public void resizePlayer() {

        dwnldLayout.setVisibility(View.GONE);
        llBut.setVisibility(View.GONE);

        if (player.isControlsShown()) {
            player.hideControls();
        }

        LinearLayout.LayoutParams plParams = (LinearLayout.LayoutParams) player.getLayoutParams();
        // Both sizes use integer division of SCREEN_WIDTH, so any remainder is dropped.
        plParams.height = MainActivity.SCREEN_WIDTH / 3;
        plParams.width = MainActivity.SCREEN_WIDTH / 2;

    }

    public void resizePlayerAudio() {
        dwnldLayout.setVisibility(View.GONE);
        llBut.setVisibility(View.GONE);

        if (player.isControlsShown()) {
            player.hideControls();
        }
        float scale = activity.context.getResources().getDisplayMetrics().density;
        MLog.log("Scale : " + scale);

        LinearLayout.LayoutParams plParams = (LinearLayout.LayoutParams) player.getLayoutParams();
        // 50 dp in pixels: a density of 3.0 gives 150 px, and the cast drops any fraction.
        plParams.height = (int) (50 * scale);
        plParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
    }

    public void maximizePlayer() {
        dwnldLayout.setVisibility(View.VISIBLE);
        llBut.setVisibility(View.VISIBLE);
        float scale = activity.context.getResources().getDisplayMetrics().density;
        MLog.log("Scale : " + scale);
        LinearLayout.LayoutParams plParams = (LinearLayout.LayoutParams) player.getLayoutParams();
        // 350 dp; a density of 2.0 gives 700 px. This is the same height the fullscreen toggle
        // restores through activity.dpToPixels.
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
        // Clears the player's run flag, then returns the activity's container to full screen size
        // with no margins and hands back the flags set in onCreateView and formatUI.
        player.RUN_FLAG = false;

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The activity's params object is edited in place; no setLayoutParams call follows here.
        RelativeLayout.LayoutParams rdParams = (RelativeLayout.LayoutParams) activity.flDown.getLayoutParams();
        rdParams.height = MainActivity.SCREEN_HEIGHT;
        rdParams.width = MainActivity.SCREEN_WIDTH;

        rdParams.setMargins(0, 0, 0, 0);
        activity.IS_PLAYER_BIG = false;
        // Turns back on the sync that formatUI switched off while the player was shown.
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
        // Keeps sync off while this screen is up and hides the subtitle toggle until
        // subtitleHandler shows it after a download.
        activity.app.ENABLE_SYNC = false;
        player.btsubtitle.setVisibility(View.GONE);

    }

    @Override
    public void setRunFlag(Boolean value) {

    }

    @Override
    public void run() {
        // Only a thread whose name, up to its first ";", equals TH_SUB_DLOAD does any work.
        // downloadSubtitles sets exactly that name, so the split leaves the whole name. Any other
        // thread running this Runnable returns at once.
        Thread t = Thread.currentThread();
        // Subtitle download thread
        if (t.getName().split(";")[0].equals(TH_SUB_DLOAD)) {
            // defining the connection parameters
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is
            // established.
            int timeoutConnection = ThreadStreams.CONN_TIMEOUT * 2;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = ThreadStreams.SOCK_TIMEOUT * 2;

            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // The connection and socket timeouts are each twice the ThreadStreams values.
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            MLog.log("Subtitle URL : " + subTItleURL);
            HttpPost httppost = new HttpPost(subTItleURL);
            try {
                // The request waits one second first. If the sleep is interrupted, the stack trace
                // is printed and the request goes ahead anyway.
                Thread.sleep(1000);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            try {
                // Sends a POST to subTItleURL and buffers the whole response body in memory.
                HttpResponse response = httpclient.execute(httppost);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                // ByteArrayOutputStream.toString() decodes the bytes with the platform default
                // charset.
                String responseString = out.toString();

                MLog.log("Downloaded subtitle = " + responseString);

                MLog.log("subtitle file path = " + subTitleFilePath);
                File file = new File(subTitleFilePath);

                // A file under 10 bytes is deleted as a leftover, and a missing file reports
                // length 0, so its delete just returns false. A larger file is not deleted, but a
                // FileOutputStream opened without append truncates it, so the new text replaces it
                // either way.
                if (file.length() < 10) {
                    file.delete();
                }

                try {

                    // createNewFile returns false for a file that already exists, and the write
                    // goes ahead regardless.
                    file.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(file);
                    // OutputStreamWriter without a charset writes with the platform default, which
                    // matches the decoding above.
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut);
                    outputStreamWriter.write(responseString);
                    outputStreamWriter.close();
                    fOut.flush();
                    fOut.close();

                    // Sent only after the writer is closed, so the player reads the complete file.
                    // An IOException in the write skips the message, and the toggle stays hidden.
                    subtitleHandler.sendEmptyMessage(0); // tosend to
                    // player for
                    // initialisation

                } catch (IOException e) {
                    Log.e("Exception", "File write failed: " + e.toString());
                }

            } catch (UnsupportedEncodingException e) {
                // Each failure starts a new download thread through downloadSubtitles, a second
                // after the last. That only happens while the URL is non-empty, the activity
                // reports a connection and the screen is attached.
                downloadSubtitles();
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                downloadSubtitles();
                e.printStackTrace();
            } catch (IOException e) {
                downloadSubtitles();
                e.printStackTrace();
            }
            // Shuts down this client even after a retry has started; the new thread builds its own
            // client.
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
        // The minimise button stays hidden until a source is prepared, and back navigation stays
        // blocked until then too.
        btnDown.setVisibility(View.VISIBLE);
        activity.STOP_BACK = false;
        // Non-zero only after AsyncDecode has swapped sources mid-play, so switching to the
        // decrypted file keeps the position.
        if (progressofvideo != 0) {
            player.seekTo(progressofvideo);
        }
        player.setAutoPlay(true);

        // Only the URL's ending is checked; "song.mp3" or "song.MP3" shrinks the player to the
        // audio bar, while any other ending leaves the video size.
        if (videoUrl.endsWith("mp3") || videoUrl.endsWith("MP3")) {
            activity.resizePlayerAudio();

        }
    }

    /**
     * Returns the first index whose track type matches, or -1. For example, tracks [video, audio,
     * timed text] searched for the audio type give 1.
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
        // Only logs the buffered percentage.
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
     * Looks up every view from content and sets up the player; it must run before any code that
     * touches the buttons or the static player.
     */
    public void findAllViewsByIDs() {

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
        // This assignment replaces the static player that earlier instances may still reference.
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
        btnDown.setVisibility(View.GONE);

        assert player != null;
        // Makes this fragment receive the player's prepared, buffering and other callbacks.
        player.setCallback(this);

        player.mBtnSubmit.setVisibility(View.VISIBLE);
        player.mBtnSubmit.setEnabled(true);

        // The player's submit button serves as the fullscreen toggle, and its tag, "or_potrait" or
        // "or_landscape", is the toggle's only state.
        player.mBtnSubmit.setTag("or_potrait");
        player.mBtnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Going to landscape hides the download area and the minimise button and makes the
                // player fill its parent.
                if (player.mBtnSubmit.getTag().equals("or_potrait")) {
                    player.mBtnSubmit.setTag("or_landscape");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    player.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreenend);

                    dwnldLayout.setVisibility(View.GONE);

                    // The container's width is set to SCREEN_HEIGHT, the stored portrait height,
                    // for the landscape layout.
                    RelativeLayout.LayoutParams flDownParams = (RelativeLayout.LayoutParams) activity.flDown.getLayoutParams();
                    flDownParams.width = MainActivity.SCREEN_HEIGHT;
                    activity.flDown.setLayoutParams(flDownParams);

                    btnDown.setVisibility(View.GONE);

                    // FILL_PARENT is the older name of MATCH_PARENT and has the same value.
                    LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams((LinearLayout.LayoutParams.FILL_PARENT), LinearLayout.LayoutParams.FILL_PARENT);
                    player.setLayoutParams(playerParams);

                } else if (player.mBtnSubmit.getTag().equals("or_landscape")) {

                    // Going back to portrait reverses each change: the tag, the icon, the download
                    // area, the minimise button, and a 350 dp player height.
                    player.mBtnSubmit.setTag("or_potrait");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    player.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreen);

                    dwnldLayout.setVisibility(View.VISIBLE);
                    btnDown.setVisibility(View.VISIBLE);

                    // activity.dpToPixels turns 350 dp into pixels. A density of 2.625 gives
                    // 918.75, which the activity's method rounds if it works like the one in this
                    // class.
                    int ht = activity.dpToPixels(350);
                    LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams((LinearLayout.LayoutParams.FILL_PARENT), ht);
                    player.setLayoutParams(playerParams);

                    // Only the minimum width is reset here; the width set for landscape stays in
                    // the params object.
                    activity.flDown.setMinimumWidth(0);

                    showHeaderFooter();

                }
            }
        });

    }

    public void onClickEvents() {
        btn_Download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button's label is the download state. Any label containing "cancel",
                // ignoring case, means a download is running, and any other label starts or
                // resumes one.
                if (btn_Download.getText().toString().toLowerCase().contains("cancel")) {

                    // The flag must be set before the interrupt, because DownloadRunnable reads it
                    // once the copy loop ends to choose between deleting and saving progress.
                    CancelDownloadPressed = true;

                    if (thread != null && thread.isAlive()) {
                        thread.interrupt();
                    }
                } else {
                    // Cleared so that this run saves its progress when it ends, including when the
                    // back-key dialog interrupts it.
                    CancelDownloadPressed = false;

                    if (isNetworkConnectionAvailable()) {

                        // "DOWNLOAD", "RESUME" and a label containing "save for" switch to
                        // "CANCEL". The thread starts either way.
                        if (btn_Download.getText().toString().toLowerCase().contains("download") || btn_Download.getText().toString().toLowerCase().contains("save for") || btn_Download.getText().toString().toLowerCase().contains("resume")) {
                            btn_Download.setText("CANCEL");
                        }

                        // Starts a new thread each time and replaces the static field.
                        // DownloadRunnable works out for itself whether to resume, from whether
                        // the partial file exists.
                        thread = new Thread(DownloadRunnable);
                        thread.start();

                    } else {
                        Toast.makeText(getActivity(), "No Internet Connetion",
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the activity's IS_CONNECTED flag, not the ConnectivityManager checks below.
                // Without a connection an error dialog is shown, and its OK button just closes it.
                if (activity.IS_CONNECTED) {
                    // Set before the chooser opens, so the app can tell that leaving is intended.
                    activity.app.ISGOINGOUTOFAPP = true;
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                            MainActivity.SHARE_SUBJECT);
                    sharingIntent
                            .putExtra(Intent.EXTRA_TEXT, MainActivity.SHARE_CONTENT
                                    + MainActivity.MARKET_URL_PREFIX_2
                                    + activity.context.getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, "Share This App"));
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity.context);
                    alert.setMessage(MainActivity.MSG_PRODUCT_NOT_AVAILABLE);
                    alert.setTitle("Error");
                    alert.setPositiveButton(MainActivity.MSG_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }

            }
        });

        btn_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the login state on each tap. An empty or "false" state makes the tap do
                // nothing.
                login_sharedpreferences = FragmentSectionPlayer.this.getActivity().getSharedPreferences(LoginPREFERENCES, Context.MODE_PRIVATE);
                login_sharedpreferences_editor = login_sharedpreferences.edit();
                loginstatus = login_sharedpreferences.getString(islogin, "");
                login_name = login_sharedpreferences.getString(user_name, "");
                // The empty branch means a user who is not logged in gets no feedback.
                if (loginstatus.equals("false") || loginstatus.equals("")) {
                } else {
                    // The labels are set with leading spaces, so trim() is needed for this
                    // comparison. Any other label, including "Remove from favourites", removes the
                    // favourite.
                    if (btn_favorite.getText().toString().trim().equals("Add to favorites")) {
                        addToFavourites();
                    } else {
                        removeFromFavourites();
                    }
                }
            }
        });

        btnDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The player is only resized once it is prepared, so a tap before that is ignored.
                if (player.isPrepared()) {
                    activity.resizeContainer();
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.closePlayer();
            }
        });
    }

    /**
     * Counts a CONNECTING network as available, while checkInteretConnectivity needs a fully
     * connected one. A null active network gives false.
     */
    boolean isNetworkConnectionAvailable() {

        boolean isNetworkConnectionOn = false;
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null) {
            NetworkInfo.State network = info.getState();
            // Only the state is checked, so a network that is connected but has no route still
            // counts.
            isNetworkConnectionOn = (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
        }

        return isNetworkConnectionOn;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is saved only while playing. A paused video stores nothing, so a restore
        // seeks to 0.
        if (player.isPlaying())
            outState.putInt("video_pos", player.getCurrentPosition());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent. This runs after onCreateView, so player is
            // already set.
            int pos = savedInstanceState.getInt("video_pos");
            player.seekTo(pos);
        }
        super.onActivityCreated(savedInstanceState);
    }

    // Update the download controls from the stored download percentage
    public void checkDownloadedVideo() {
        // "" shows DOWNLOAD with the bar visible, "100" hides the download controls, and "1" to
        // "99" shows RESUME with the bar at that value; for example, "42" puts the bar at 42. "0"
        // or a value above 100 leaves the controls as the layout set them, and a non-numeric value
        // makes parseInt throw.
        if (percentDownload.equals("")) {
            btn_Download.setVisibility(View.VISIBLE);
            btn_Download.setText("DOWNLOAD");
            progBar_Downloading.setVisibility(View.VISIBLE);
        } else {

            // parseInt may run up to three times on the same text, with the same result each time.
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

    public void addToFavourites() {
        // Retrieve Item thumbnail path
        String pathOriginal = null;
        // Falls back to pictureUrl when no picture record exists. The original and thumbnail paths
        // then stay null.
        String pathProcessed = pictureUrl;
        String pathThumbail = null;

        HashMap<String, String> mapPicture = new HashMap<String, String>();
        mapPicture.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_PICTURE);
        mapPicture.put(MainActivity.DB_COL_FOREIGN_KEY, primaryKeyRecordItem);

        ArrayList<HashMap<String, String>> recordsPicture = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsPicture = dbC.retrieveRecords(mapPicture);
        }

        // Uses the first picture record found for this item's primary key.
        if (recordsPicture.size() > 0) {
            HashMap<String, String> mapPicture1 = recordsPicture.get(0);
            pathOriginal = mapPicture1.get(MainActivity.DB_COL_PATH_ORIG);
            pathProcessed = mapPicture1.get(MainActivity.DB_COL_PATH_PROC);
            pathThumbail = mapPicture1.get(MainActivity.DB_COL_PATH_TH);
        }

        // Remove any existing favourite for the same item and stream
        HashMap<String, String> mapAddToFavourite = new HashMap<String, String>();
        // Deleting first keeps one favourite per stream and item. The same map, with the title and
        // paths added, becomes the inserted record.
        mapAddToFavourite.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapAddToFavourite.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapAddToFavourite.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapAddToFavourite);
        }

        // Each single quote is doubled, so "Tom's" becomes "Tom''s"; subtitle records escape the
        // title the same way, which keeps stored and searched titles equal.
        mapAddToFavourite.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
        mapAddToFavourite.put(MainActivity.DB_COL_PATH_ORIG, pathOriginal);
        mapAddToFavourite.put(MainActivity.DB_COL_PATH_PROC, pathProcessed);
        mapAddToFavourite.put(MainActivity.DB_COL_PATH_TH, pathThumbail);
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.insertRecord(mapAddToFavourite);
        }

        // Retrieve Favourite Record
        HashMap<String, String> mapAddToFavourite1 = new HashMap<String, String>();
        mapAddToFavourite1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapAddToFavourite1.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapAddToFavourite1.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
        ArrayList<HashMap<String, String>> recordsFavourite = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsFavourite = dbC.retrieveRecords(mapAddToFavourite1);
        }

        // Re-reads the records to confirm the insert. The label changes only when a record exists;
        // otherwise a toast reports the error.
        if (recordsFavourite.size() == 0) {
            Toast.makeText(getActivity(), "Error in adding to favourites", Toast.LENGTH_SHORT).show();
        } else {
            btn_favorite.setText("   Remove from favourites");

        }
        MLog.log("addToFavourites() call");
        dbC.printRecords();

    }

    public void removeFromFavourites() {

        // Deletes by type, stream and item, then re-queries with the same map to confirm that
        // nothing is left.
        HashMap<String, String> mapRemoveFromFavourite = new HashMap<String, String>();
        mapRemoveFromFavourite.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapRemoveFromFavourite.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapRemoveFromFavourite.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));

        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapRemoveFromFavourite);
        }

        // Retrieve Favourite Record
        ArrayList<HashMap<String, String>> recordsFavourite = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsFavourite = dbC.retrieveRecords(mapRemoveFromFavourite);
        }

        // An empty result means the delete worked. The label switches back to the add text, which
        // the click listener compares after trim().
        if (recordsFavourite.size() == 0) {
            btn_favorite.setText("   Add to favorites");

        } else {
            Toast.makeText(getActivity(), "Error in removing from favourites", Toast.LENGTH_SHORT).show();
        }
        MLog.log("removeFromFavourites() call");
        dbC.printRecords();

    }

    public void checkForFavourites() {
        HashMap<String, String> mapCheckFavourite = new HashMap<String, String>();
        mapCheckFavourite.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_FAVOURITE);
        mapCheckFavourite.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
        mapCheckFavourite.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));

        // Retrieve Favourite Record
        ArrayList<HashMap<String, String>> recordsFavourite = null;
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsFavourite = dbC.retrieveRecords(mapCheckFavourite);
        }

        // Sets the label from whether a favourite record exists. The leading spaces are kept to
        // match the labels set elsewhere.
        if (recordsFavourite.size() == 0) {
            btn_favorite.setText("   Add to favorites");
        } else {
            btn_favorite.setText("   Remove from favourites");
        }
        MLog.log("checkForFavourites() call");
        dbC.printRecords();
    }

    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        }
        // Asks for storage write and internet together under code 23. onRequestPermissionsResult
        // reacts only to that code and looks only at the first result, the storage one.
        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET}, STORAGE_PERMISSION_CODE);
    }

    //This method will be called when the user will tap on allow or deny
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        //Checking the request code of our request
        if (requestCode == STORAGE_PERMISSION_CODE) {

            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Displaying a toast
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
        // Deletes the decrypted copy on every pause. It comes back only when AsyncDecode runs
        // again, and the stored download is not touched.
        if (decryptedFile != null && decryptedFile.exists()) {
            decryptedFile.delete();
        }
        // A showing encode dialog means encryption was under way. Its record and both files are
        // removed, so no record is left pointing at a half-written file.
        if (encodedialog != null) {
            if (encodedialog.isShowing()) {
                encodedialog.dismiss();
                deleteVideoLocalRecord();
                deleteLocalFiles();
            }
        }

    }

    private class AsyncEncode extends AsyncTask<String, String, String> {

        HashMap<String, String> mapEncryptedVideo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate, and its showing state is what onPause uses to spot an
            // encryption still in progress.
            encodedialog = ProgressDialog.show(getActivity(), "Saving Video", "This may take a while please wait...", true);
            if (player.isPlaying()) {
                player.pause();
            }
            inputFile = new File(videoFilePath);
            encryptedFile = new File(savedEnryptedfilePath);

            mapEncryptedVideo = new HashMap<String, String>();
            // This map holds only the new value for EXTRA_5, the encrypted path. onPostExecute
            // applies it to the record whose id is in mapFKRecordVideo, replacing the plain path
            // stored at download time.
            mapEncryptedVideo.put(MainActivity.DB_COL_EXTRA_5, savedEnryptedfilePath);

        }

        @Override
        protected String doInBackground(String... params) {

            // Now encrypte the video and store at encrypted path
            try {
                // A failure is returned as null to onPostExecute.
                CryptoUtils.encrypt(keysss, inputFile,
                        encryptedFile);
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
            // On success the record is updated first. Then the download controls are hidden and
            // the plain copy is deleted, so the record never points at a removed file.
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                dbC.updateRecord(mapEncryptedVideo, mapFKRecordVideo);
            }
            btn_Download.setVisibility(View.GONE);
            progBar_Downloading.setVisibility(View.GONE);
            tvfilesize.setVisibility(View.INVISIBLE);

            // Removes the unencrypted download once its encrypted copy and record are in place.
            if (inputFile.exists()) {
                inputFile.delete();
            }

            encodedialog.dismiss();
            player.start();
            // Decrypts what was just written. AsyncDecode reads savedEnryptedfilePath, which
            // DownloadRunnable set for this video.
            new AsyncDecode().execute();

        }
    }

    private class AsyncDecode extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // mkdir creates only the last folder level, so STORAGE_PATH's parent folders must
            // already exist.
            String downloadeddecryptedPath = MainActivity.STORAGE_PATH;
            // The same name as videoFilePath in onCreateView. The decrypted output therefore lands
            // where the plain download was before AsyncEncode deleted it.
            String decrypted_videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "") + "_video.mp4";
            File decrfolder= new File(downloadeddecryptedPath);
            // mkdir creates only the last folder level, so this assumes the parent folders already
            // exist.
            if(!decrfolder.exists()){
                decrfolder.mkdir();
            }
            savedDeryptedfilePath =downloadeddecryptedPath + decrypted_videoFile;
            encryptedFile = new File(savedEnryptedfilePath);
            decryptedFile = new File(savedDeryptedfilePath);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // Runs on the background thread. A CryptoException is returned as null, and
                // onPostExecute then streams.
                CryptoUtils.decrypt(keysss, encryptedFile, decryptedFile); // passing keyword, encrypted file and where to store decrypted file
            } catch (CryptoException ex) {
                ex.printStackTrace();
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // After a decryption failure the link is streamed instead.
            if (result == null) {
                if (!player.isPlaying())
                    playOnline();
                return;
            }
            // While playing, the position is saved before the source is switched, and onPrepared
            // seeks back to it. When not playing, only the source changes, and progressofvideo
            // keeps its earlier value.
            if (player.isPlaying()) {
                progressofvideo=player.getCurrentPosition();
                player.stop();
                player.start();
                player.setSource(Uri.fromFile(decryptedFile));
                player.setAutoPlay(true);
            } else {
                // A paused or unprepared player gets the local file without any seek.
                player.setSource(Uri.fromFile(decryptedFile));
            }
        }
    }

    public int dpToPixels(int dp) {
        Resources r = getActivity().getApplicationContext().getResources();
        // Converts dp by the display density and rounds; for example, 350 dp at 2.625 gives
        // 918.75, which rounds to 919.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return Math.round(px);
    }

    public void showHeaderFooter() {

    }

    public void checkSubtitle() {
        // An empty subtitle path hides the toggle and just refreshes the download controls.
        // Otherwise the subtitle record is looked up by type, escaped title and URL.
        if (attatchmentVideo.getSubtitlepath().equals("")) {

            System.out.println("no subtitle");
            player.btsubtitle.setVisibility(View.GONE);
            checkDownloadedVideo();
        } else {
            System.out.println("there is  subtitle");
            // The record is matched on the unmodified attachment URL, the same value
            // SubtitleAsyncTask stores.
            mapRECORD_STREAM = new HashMap<String, String>();
            mapRECORD_STREAM.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_SUBTITLE);
            mapRECORD_STREAM.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
            mapRECORD_STREAM.put(MainActivity.DB_COL_URL, attatchmentVideo.getSubtitlepath());
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                recordsItems = dbC.retrieveRecords(mapRECORD_STREAM);
            }

            // The loop leaves mapRECORD_STREAM holding the last matching record, which the lines
            // below read.
            if (recordsItems.size() != 0) {
                for (int i = 0; i < recordsItems.size(); i++) {
                    mapRECORD_STREAM = recordsItems.get(i);

                    String s = mapRECORD_STREAM.get(MainActivity.DB_COL_EXTRA_1);

                }
                // The stored URL, after a fixed text replacement, becomes the download address for
                // the case where no local file is recorded.
                String subTitleVideo = mapRECORD_STREAM.get(MainActivity.DB_COL_URL).replace("content.example", "203.0.113.10/v6");
                String downloadedsubtitlpath = mapRECORD_STREAM.get(MainActivity.DB_COL_EXTRA_1);
                System.out.println("subTitleVideo== " + subTitleVideo);
                // A null EXTRA_1 means no local file has been recorded, so the subtitle is
                // downloaded. An empty value does nothing, and the download controls are not
                // refreshed in that case.
                if (downloadedsubtitlpath == null) {
                    System.out.println("going to ayncrask ");
                    // check for internet connection
                    subTItleURL = subTitleVideo;
                    boolean internetConnectivity = checkInteretConnectivity();
                    if (internetConnectivity) {
                        new SubtitleAsyncTask().execute();
                    } else {
                        dialogNetConnection = builderNetConnection.create();
                        dialogNetConnection.show();
                    }
                } else {

                    // A recorded path is opened as the player's subtitle stream. If opening fails,
                    // the stack trace is printed and the toggle stays as it was.
                    if (!downloadedsubtitlpath.equals("")) {
                        // {----GET THE SUBTITLE----{
                        try {

                            System.out.println("downloadedsubtitlpath " + downloadedsubtitlpath);

                            // The stream stays open for the player to read from.
                            player.stream = new FileInputStream(downloadedsubtitlpath);
                            player.btsubtitle.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // }-------------------------}
                        checkDownloadedVideo();
                    }
                }
            } else {
                // check for internet connection
                subTItleURL = attatchmentVideo.getSubtitlepath().replace("content.example", "203.0.113.10/v6");
                // With no subtitle record at all, the attachment's own path, after the same
                // replacement, is downloaded. Without a connection the dialog leaves the screen.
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

    class SubtitleAsyncTask extends AsyncTask<Void, Void, Void> {

        String subTitleFolderPath = MainActivity.STORAGE_PATH;
        /**
         * Built when the task is created. For stream 3, item 7 and attatchmentCount 2 the name is
         * "3_7_2_subtitle.srt", which is a different file from the subTitleFilePath that run()
         * writes.
         */
        String subtitleFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + Integer.toString(attatchmentCount) + "_subtitle.srt";
        String subtitlePath;
        boolean failed;

        public SubtitleAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            File MarathiBalGeeteFolder = new File(subTitleFolderPath);
            if (!MarathiBalGeeteFolder.exists()) {
                MarathiBalGeeteFolder.mkdir();
            }
            // Each mkdir makes one level, so the base folder is created before "Subtitles/" below
            // it.
            subTitleFolderPath += "Subtitles/";
            File SubtitleFolder = new File(subTitleFolderPath);
            if (!SubtitleFolder.exists()) {
                SubtitleFolder.mkdir();
            }
            subtitlePath = subTitleFolderPath + subtitleFile;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int count;
            try {
                // The file object only names the target; the output stream below creates the file.
                File file = new File(subtitlePath);
                URL url = new URL(subTItleURL);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();
                // input stream to read file, output stream to write file; both are closed however
                // the copy ends
                try (InputStream input = new BufferedInputStream(conection.getInputStream());
                     BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(subtitlePath))) {
                    // Reads in chunks of 51,200 bytes.
                    byte data[] = new byte[1024 * 50];
                    long total = 0;
                    // Copies until read returns -1. A short or cut-off body leaves a shorter file
                    // without any error, unless the read itself throws.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        String progress = "" + (int) ((total * 100) / lenghtOfFile);

                        // writing data to file
                        outputStream.write(data, 0, count);
                    }
                    // flushing output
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
            // The toggle is shown before the record is written, and the file is loaded.
            player.btsubtitle.setVisibility(View.VISIBLE);

            // Add subtitle record with complete path
            HashMap<String, String> mapInsertSubtitleRecord = new HashMap<String, String>();
            // Records the local path in EXTRA_1 under the unmodified attachment URL. The next
            // checkSubtitle then finds it and opens the file instead of downloading.
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_SUBTITLE);
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_URL, attatchmentVideo.getSubtitlepath());
            mapInsertSubtitleRecord.put(MainActivity.DB_COL_EXTRA_1, subtitlePath);
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                dbC.insertRecord(mapInsertSubtitleRecord);
            }


            // Retrieve Subtitle Record
            HashMap<String, String> mapSubtitle = new HashMap<String, String>();
            // Same fields as the lookup in checkSubtitle, so this confirms that the insert can be
            // found.
            mapSubtitle.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
            mapSubtitle.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_SUBTITLE);
            mapSubtitle.put(MainActivity.DB_COL_URL, attatchmentVideo.getSubtitlepath());
            ArrayList<HashMap<String, String>> recordsSubtitle = null;
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                recordsSubtitle = dbC.retrieveRecords(mapSubtitle);
            }

            // Load the stored subtitle file into the player
            if (recordsSubtitle.size() != 0) {
                // If several records match, the path from the last one is used.
                String subTitleVideo = null;
                for (int i = 0; i < recordsSubtitle.size(); i++) {
                    HashMap<String, String> mapSubtitle1 = recordsSubtitle.get(i);
                    subTitleVideo = mapSubtitle1.get(MainActivity.DB_COL_EXTRA_1);
                }
                try {

                    // Shows the subtitle file's path on screen before opening it.
                    Toast.makeText(getActivity(), subTitleVideo, Toast.LENGTH_SHORT).show();
                    player.stream = new FileInputStream(subTitleVideo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Refreshes the download controls whether or not a record was found.
            checkDownloadedVideo();
        }
    }

    /**
     * Runs on the thread started by the download button and touches the views only through
     * runOnUiThread. Each run either finishes and hands off to AsyncEncode, saves a partial
     * percentage, or, when cancelled, deletes the record and file.
     */
    public Runnable DownloadRunnable = new Runnable() {

        @Override
        public void run() {
            InputStream input = null;
            BufferedOutputStream outputStream = null;
            URLConnection connection = null;
            // partiallyDownloaded says whether bytes are appended to an existing file.
            // downloadedLength ends up as the expected full size, and total counts every byte in
            // the file so far.
            boolean partiallyDownloaded = false, failed = false;
            int downloadedLength = 0;
            long total = 0;
            String progress = "";

            String downloadedEncrptedPath = MainActivity.STORAGE_PATH;
            // Same stem as videoFilePath with the suffix "_video.encryp"; for example,
            // "3_7_http___h_a_video.encryp".
            String encrypted_videoFile = Integer.toString(idStream) + "_" + Integer.toString(idItem) + "_" + videoUrl.replace("/", "_").replace(":", "_").replace(".mp4", "") + "_video.encryp";

            File folder = new File(downloadedVideoPath);
            if (!folder.exists()) {
                folder.mkdir();
            }

            File encrfolder= new File(downloadedEncrptedPath);
            if(!encrfolder.exists()){
                encrfolder.mkdir();
            }

            // Set before the download so that AsyncEncode, started later on the UI thread, knows
            // where to write.
            savedEnryptedfilePath=downloadedEncrptedPath+encrypted_videoFile;

            try {

                HashMap<String, String> mapInsertVideoRecord;
                File savedFile = new File(videoFilePath);

                URL url = new URL(videoUrl);
                connection = url.openConnection();

                // An existing partial file is resumed: its length becomes the starting count and
                // the stream opens in append mode.
                if (savedFile.exists()) {
                    // File exists so get file length for checking if complete
                    // or resume from that point of length
                    downloadedLength = (int) savedFile.length();
                    // For 4,000,000 bytes on disk the header is "Range: bytes=4000000-", asking
                    // only for the rest.
                    connection.setRequestProperty("Range", "bytes=" + savedFile.length() + "-");

                    // Append mode keeps the bytes already saved.
                    outputStream = new BufferedOutputStream(new FileOutputStream(videoFilePath, true));
                    partiallyDownloaded = true;

                } else {
                    // Insert Video Record
                    mapInsertVideoRecord = new HashMap<String, String>();
                    // A fresh download inserts its record before any bytes arrive. EXTRA_1, the
                    // percentage, is set only after the copy loop ends.
                    mapInsertVideoRecord.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                    mapInsertVideoRecord.put(MainActivity.DB_COL_TITLE, title.replace("'", "''"));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_URL, videoUrl);
                    mapInsertVideoRecord.put(MainActivity.DB_COL_CAPTION, videoCaption);
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
                    // EXTRA_5 holds the plain path for now; AsyncEncode later replaces it with the
                    // encrypted path.
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_5, videoFilePath);
                    mapInsertVideoRecord.put(MainActivity.DB_COL_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
                    mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_6, subTItleURL);

                    // Marks the record "V" for an mp4 ending and "A" for an mp3 ending, in either
                    // case; other endings leave EXTRA_7 unset.
                    if (videoUrl.endsWith("mp4") || videoUrl.endsWith("MP4")) {
                        mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_7, "V");
                    } else if (videoUrl.endsWith("mp3") || videoUrl.endsWith("MP3")) {
                        mapInsertVideoRecord.put(MainActivity.DB_COL_EXTRA_7, "A");
                    }
                    // Without append, so any old file at this path is truncated.
                    outputStream = new BufferedOutputStream(new FileOutputStream(videoFilePath));

                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        dbC.insertRecord(mapInsertVideoRecord);
                        ArrayList<HashMap<String, String>> recordsVideo = new ArrayList<HashMap<String, String>>();
                        recordsVideo = dbC.retrieveRecords(mapInsertVideoRecord);
                    }

                }
                // The response code check below casts to HttpURLConnection, so the resume path
                // expects an http or https URL.
                connection.connect();
                // A server that ignores the Range answers 200 with the whole file, which is then
                // saved anew instead of after the partial bytes.
                if (partiallyDownloaded && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                    outputStream.close();
                    outputStream = new BufferedOutputStream(new FileOutputStream(videoFilePath));
                    partiallyDownloaded = false;
                }

                // For a fresh download, or a Range request that got back the whole file, the
                // expected size is the full Content-Length.
                if (!partiallyDownloaded) {
                    downloadedLength = connection.getContentLength();
                }

                input = new BufferedInputStream(connection.getInputStream());

                if (partiallyDownloaded) {
                    // For a resume, total starts at the bytes already on disk and the expected
                    // size adds the remaining Content-Length. For example, 4,000,000 saved plus a
                    // 6,000,000-byte reply gives 10,000,000, so progress resumes at 40 rather than
                    // 0.
                    total = downloadedLength;
                    downloadedLength += connection.getContentLength();
                    final int lenghtOfFile = downloadedLength;

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Integer division by 1024 twice truncates; for example,
                                // 10,000,000 bytes gives 9765 and then 9, so the label reads "9
                                // MB".
                                int totalFileMBSize = (lenghtOfFile / 1024);
                                totalFileMBSize = (totalFileMBSize / 1024);
                                tvfilesize.setText("File Size : " + totalFileMBSize + " MB");
                                tvfilesize.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {

                    final int lenghtOfFile = connection.getContentLength();

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                int totalFileMBSize = (lenghtOfFile / 1024);
                                totalFileMBSize = (totalFileMBSize / 1024);
                                tvfilesize.setText("File Size : " + totalFileMBSize + " MB");
                                tvfilesize.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                // Reads in 51,200-byte chunks, the same size as the subtitle task.
                byte data[] = new byte[1024 * 50];

                int count = 0;
                while ((count = input.read(data)) != -1) {
                    // The percentage covers the whole file: with an expected 10,000,000 bytes and
                    // total at 4,051,200, it is 4,051,200 × 100 / 10,000,000 = 40. total is a
                    // long, so multiplying by 100 does not overflow.
                    total += count;
                    // Show status
                    progress = "" + (int) ((total * 100) / downloadedLength);
                    MLog.log("Downloading progress..." + progress);
                    progBar_Downloading.setProgress(Integer.parseInt(progress));
                    // writing data to file
                    outputStream.write(data, 0, count);
                    // Checked after each write, so the chunk just read is saved before the loop
                    // stops. Both the Cancel button and the back-key dialog interrupt;
                    // CancelDownloadPressed decides afterwards which case applies.
                    if (thread.isInterrupted()) {
                        MLog.log("thread breaking....");
                        break;
                    }
                }
                MLog.log("after while count..." + count);
                MLog.log("after whilletotal..." + total);
                MLog.log("after while downloadedLength..." + downloadedLength);

                // flushing output
                outputStream.flush();
                // closing streams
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
            // Decided only after the streams are closed. A cancel deletes the record and the file;
            // any other ending stores the percentage reached.
            if (!CancelDownloadPressed) {

                // Retrieve Video Record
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

                String primaryKey = null;
                // If several records match, the last one's id is kept. With none, primaryKey stays
                // null, and the updates below are keyed by that null.
                for (int i = 0; i < recordsVideo.size(); i++) {
                    HashMap<String, String> mapRecordVideoTitleType1 = recordsVideo.get(i);
                    primaryKey = mapRecordVideoTitleType1.get(MainActivity.DB_COL_ID);
                }

                MLog.log("Record type Video primarykey..." + primaryKey);

                // Key of the video record, used for the following updates
                mapFKRecordVideo = new HashMap<String, String>();
                mapFKRecordVideo.put(MainActivity.DB_COL_ID, primaryKey);


                MLog.log("Total = " + total + ", downloaded length = " + downloadedLength + ", progress = " + progress);
                // Equal counts, with no failure, mean every expected byte arrived. Anything else is
                // stored as a partial percentage and the button switches to RESUME.
                if (total == downloadedLength && !failed) {

                    // With matching counts, progress is "100" as long as the loop read at least
                    // one chunk. onCreateView and checkDownloadedVideo read that value as
                    // complete.
                    HashMap<String, String> mapExtra1 = new HashMap<String, String>();
                    mapExtra1.put(MainActivity.DB_COL_EXTRA_1, progress);

                    // Update record with percentdownload completed
                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        dbC.updateRecord(mapExtra1, mapFKRecordVideo);
                    }
                    // Encryption starts from the UI thread, so its onPreExecute can show the
                    // dialog. If the fragment has been detached, encryption never starts, and the
                    // record says 100 while no encrypted copy exists.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AsyncEncode().execute();
                            }
                        });


                    }
                } else {
                    MLog.log("else file partially downloaded...");

                    // A failure, an interrupt from the back-key dialog or a short read all end up
                    // here. For example, an interrupt at 40% stores "40", which the next visit
                    // shows as RESUME with the bar at 40.
                    HashMap<String, String> mapExtra = new HashMap<String, String>();
                    mapExtra.put(MainActivity.DB_COL_EXTRA_1, progress);

                    // Update record with percentdownload partially
                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        dbC.updateRecord(mapExtra, mapFKRecordVideo);
                    }

                    MLog.log("partially downloaded progress..." + progress);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MLog.log("partially downloaded ui thread button rext change...");
                                // A later tap on RESUME starts a new thread, which finds the
                                // partial file and sends a Range request from its length.
                                btn_Download.setText("RESUME");
                            }
                        });
                    }
                    MLog.log("else end");
                }
            } else {

                // Cancel removes the record, matched by stream, item, product id, URL and type,
                // and then the partial file, so the next tap starts from zero.
                HashMap<String, String> mapRecordVideoTitleType1 = new HashMap<String, String>();
                mapRecordVideoTitleType1.put(MainActivity.DB_COL_EXTRA_2, Integer.toString(idStream));
                mapRecordVideoTitleType1.put(MainActivity.DB_COL_EXTRA_3, Integer.toString(idItem));
                mapRecordVideoTitleType1.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
                mapRecordVideoTitleType1.put(MainActivity.DB_COL_URL, videoUrl);
                mapRecordVideoTitleType1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);

                if (dbC != null && dbC.isOpen()) {
                    dbC.isAvailale();
                    dbC.deleteRecord(mapRecordVideoTitleType1);
                }

                // Only the plain partial file is deleted here; nothing is encrypted until a
                // download completes.
                File saveFilePath = new File(videoFilePath);
                if (saveFilePath.exists()) {
                    saveFilePath.delete();
                }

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

    /**
     * Stricter than isNetworkConnectionAvailable: a network that is only connecting returns false
     * here. checkSubtitle uses this check to choose between downloading and showing the
     * no-connection dialog.
     */
    public boolean checkInteretConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
      /**
       * Replaces mapFKRecordVideo with a map holding the given key and deletes that record, then
       * removes the plain and encrypted files if they exist. AsyncEncode calls it after a failed
       * encryption so nothing half-made is left behind.
       */
      public void deleteVideoRecord(String PrimaryKey) {

        // Delete Video Record which was stored while downloading video
        mapFKRecordVideo = new HashMap<String, String>();
        mapFKRecordVideo.put(MainActivity.DB_COL_ID, PrimaryKey);
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapFKRecordVideo);
            MLog.log("FragmenItemDetailsSecondOnline onPause video record deleted");
            MLog.log("FragmenItemDetailsSecondOnline onPause printing records");
            dbC.printRecords();
        }
        // inputFile and encryptedFile are the fields AsyncEncode set in its onPreExecute, so these
        // are the files from that encryption attempt.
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
