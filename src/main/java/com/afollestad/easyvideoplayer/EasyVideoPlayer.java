/*
 * Owns one MediaPlayer, which setSource creates lazily, resets for each later source, and
 * onDetachedFromWindow releases. The player's listener methods set the flags mIsPrepared and
 * mErrored, and these flags gate every playback call. Two runnables share the main-thread Handler
 * handleSubtitles: mUpdateCounters refreshes the seek bar and labels while playing, and
 * mSubtitleTick shows the caption at the current position. The TextureView's surface may arrive
 * before or after the player exists, so setSource and onSurfaceTextureAvailable both attach it.
 * Set the callback and autoplay before setSource; a seekTo made before preparation is applied in
 * onPrepared.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.utilsybtitles.Caption;
import com.afollestad.easyvideoplayer.utilsybtitles.FormatSRT;
import com.afollestad.easyvideoplayer.utilsybtitles.TimedTextObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Video view that plays a Uri with a MediaPlayer on a TextureView. Its controls are built in code:
 * play/pause, position, a SeekBar, length, the subtitle toggle and the submit button. Tapping the
 * video shows or hides them. SRT captions are shown over the video once handleSubtitles gets a
 * message. The static buttons and subtitle sources belong to the most recently constructed player.
 * The MediaPlayer is released when the view is detached from its window.
 */
public class EasyVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = "EasyVideoPlayer";
    /**
     * Delay in milliseconds between caption refreshes by mSubtitleTick.
     */
    private static final int SUBTITLE_INTERVAL = 150;
    /**
     * Delay in milliseconds between seek bar and time label refreshes while playing.
     */
    private static final int COUNTER_INTERVAL = 100;

    /**
     * Click listener defaults to EasyVideoCallback.onSubmit. The fragments use it as the
     * fullscreen toggle.
     */
    public static ImageButton mBtnSubmit;
    /**
     * Checked means captions are shown. Hidden until a fragment has subtitles for the video.
     */
    public static CompoundButton btsubtitle;
    /**
     * SRT data for the next handleSubtitles message. It is read once, closed and cleared.
     */
    public static InputStream stream;
    /**
     * Path of the SRT file handleSubtitles reads when stream is not set.
     */
    public static String subtitleFile;

    /**
     * When set, applied to the caption view on every tick that shows a caption; null keeps the
     * TextView's default typeface.
     */
    public Typeface tfRegular;
    /**
     * Keeps the caption loop going. Once false, the loop stops at its next tick.
     */
    public boolean RUN_FLAG = true;
    /**
     * Any message reloads the captions and restarts the loop that shows them.
     */
    public Handler handleSubtitles = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Loading first means the tick posted right after already reads the new captions.
            loadSubtitles();
            // Removing the pending tick before posting keeps a single loop running, however many
            // messages arrive.
            removeCallbacks(mSubtitleTick);
            post(mSubtitleTick);
        }
    };

    private MediaPlayer mPlayer;
    private Surface mSurface;
    private Uri mSource;
    private EasyVideoCallback mCallback;
    private boolean mIsPrepared;
    private boolean mAutoPlay;
    private boolean mErrored;
    private boolean mControlsShown = true;
    /**
     * -1 means no deferred seek; seekTo sets it before preparation, and onPrepared uses it and
     * resets it.
     */
    private int mInitialPosition = -1;
    /**
     * Null until loadSubtitles parses a file; until then the tick shows nothing.
     */
    private TimedTextObject mCaptions;

    private TextView mSubtitleView;
    private LinearLayout mControls;
    private ImageButton mBtnPlayPause;
    private SeekBar mSeeker;
    private TextView mLabelPosition;
    private TextView mLabelDuration;

    /**
     * Reposts itself on every tick, so the loop ends only when RUN_FLAG is false at a tick or
     * onDetachedFromWindow clears the handler.
     */
    private final Runnable mSubtitleTick = new Runnable() {
        @Override
        public void run() {
            // Setting RUN_FLAG back to true does not restart the loop by itself; a new
            // handleSubtitles message does.
            if (!RUN_FLAG) {
                return;
            }
            Caption caption = null;
            // Unchecking the toggle hides the text at the next tick. Before preparation the
            // position reads 0, so a caption starting at 0 can already show.
            if (mCaptions != null && btsubtitle != null && btsubtitle.isChecked()) {
                caption = mCaptions.captionAt(getCurrentPosition());
            }
            if (caption == null) {
                mSubtitleView.setText("");
                mSubtitleView.setVisibility(View.INVISIBLE);
            } else {
                // Reapplied on each shown caption, so a tfRegular assigned after construction
                // still takes effect.
                if (tfRegular != null) {
                    mSubtitleView.setTypeface(tfRegular);
                }
                mSubtitleView.setText(caption.content);
                mSubtitleView.setVisibility(View.VISIBLE);
            }
            // Posted through handleSubtitles, so the removeCallbacks in handleMessage and
            // onDetachedFromWindow can cancel it.
            handleSubtitles.postDelayed(this, SUBTITLE_INTERVAL);
        }
    };

    private final Runnable mUpdateCounters = new Runnable() {
        @Override
        public void run() {
            updateCounters();
            // pause never removes this runnable; the next run sees isPlaying false and stops
            // reposting, and start posts it again.
            if (isPlaying()) {
                handleSubtitles.postDelayed(this, COUNTER_INTERVAL);
            }
        }
    };

    public EasyVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor ends here, so each new player replaces the static mBtnSubmit and
     * btsubtitle with its own views.
     */
    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        // Added first, so the overlay added at the end of init draws above the video.
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mControls = new LinearLayout(context);
        mControls.setOrientation(LinearLayout.HORIZONTAL);
        mControls.setGravity(Gravity.CENTER_VERTICAL);
        // Semi-transparent black (alpha 0x99 of 0xFF), so the video stays visible behind the
        // controls.
        mControls.setBackgroundColor(0x99000000);

        mBtnPlayPause = new ImageButton(context);
        mBtnPlayPause.setBackgroundColor(Color.TRANSPARENT);
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        mBtnPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After an error the button retries: the callback is told first, then setSource
                // prepares the same source again, which clears mErrored.
                if (mErrored && mSource != null) {
                    if (mCallback != null) mCallback.onRetry(EasyVideoPlayer.this, mSource);
                    setSource(mSource);
                } else if (isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        });
        mControls.addView(mBtnPlayPause);

        mLabelPosition = newLabel(context);
        mControls.addView(mLabelPosition);

        mSeeker = new SeekBar(context);
        mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; updateCounters changes progress from code, and that must
                // not trigger a seek back.
                if (fromUser) {
                    // Before preparation seekTo only records the position, so the label shows the
                    // dragged time while the player has not moved.
                    seekTo(progress);
                    mLabelPosition.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Width 0 with weight 1 lets the seek bar take whatever width the buttons and labels
        // leave.
        mControls.addView(mSeeker, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mLabelDuration = newLabel(context);
        mControls.addView(mLabelDuration);

        CheckBox subtitleToggle = new CheckBox(context);
        // Starts checked, so loaded captions show without the user turning them on.
        subtitleToggle.setChecked(true);
        subtitleToggle.setText("Subtitle on");
        subtitleToggle.setTextColor(Color.WHITE);
        subtitleToggle.setVisibility(View.GONE);
        mControls.addView(subtitleToggle);

        ImageButton submit = new ImageButton(context);
        submit.setBackgroundColor(Color.TRANSPARENT);
        submit.setImageResource(android.R.drawable.ic_menu_zoom);
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mSource is passed as it is, null if no source has been set yet.
                if (mCallback != null) mCallback.onSubmit(EasyVideoPlayer.this, mSource);
            }
        });
        mControls.addView(submit);

        mSubtitleView = newLabel(context);
        mSubtitleView.setGravity(Gravity.CENTER);
        mSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mSubtitleView.setShadowLayer(4, 1, 1, Color.BLACK);
        mSubtitleView.setVisibility(View.INVISIBLE);
        // A vertical column pinned to the bottom: the caption row sits directly above the control
        // bar, and both span the full width.
        LinearLayout overlay = new LinearLayout(context);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.addView(mSubtitleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        overlay.addView(mControls, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only the control bar; the caption row keeps its own visibility.
                if (mControlsShown) hideControls();
                else showControls();
            }
        });

        // The fragments reach these through the class right after inflating a layout.
        mBtnSubmit = submit;
        btsubtitle = subtitleToggle;
        // Nothing is prepared yet, so the seek bar is set to 0 and both labels read 00:00.
        updateCounters();
    }

    private TextView newLabel(Context context) {
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setPadding(8, 0, 8, 0);
        return label;
    }

    public void setCallback(EasyVideoCallback callback) {
        mCallback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * Prepares the source asynchronously, with or without a surface. onPrepared follows, and
     * playback starts then if autoplay is set. Any failure is passed to onError.
     */
    public void setSource(Uri source) {
        // State is cleared before any call that can throw, so a failed source leaves isPrepared
        // false with only mErrored set.
        mSource = source;
        mIsPrepared = false;
        mErrored = false;
        // Stops the counter loop of the previous source; start posts it again once the new source
        // is prepared.
        handleSubtitles.removeCallbacks(mUpdateCounters);
        try {
            // Listeners are registered once; later sources reuse the player after reset, which
            // returns it to the idle state that setDataSource needs.
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnErrorListener(this);
                mPlayer.setOnBufferingUpdateListener(this);
            } else {
                mPlayer.reset();
            }
            // The surface may not exist yet; onSurfaceTextureAvailable attaches it when it
            // arrives.
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            mPlayer.setDataSource(getContext(), source);
            // Fired before prepareAsync, so onPreparing always comes before onPrepared.
            if (mCallback != null) mCallback.onPreparing(this);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            mErrored = true;
            if (mCallback != null) mCallback.onError(this, e);
        }
        // mIsPrepared is false now, so the duration and position both read 0 and the counters
        // reset.
        updateCounters();
    }

    public boolean isPrepared() {
        // A null mPlayer (before setSource or after detach) also counts as unprepared, which
        // guards every direct mPlayer call in the class.
        return mPlayer != null && mIsPrepared;
    }

    public boolean isPlaying() {
        // MediaPlayer throws IllegalStateException in states where isPlaying is not allowed; that
        // case counts as not playing.
        try {
            return isPrepared() && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public int getCurrentPosition() {
        try {
            // Reads 0 until prepared, so the counters and captions start from the beginning.
            return isPrepared() ? mPlayer.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    private int getDuration() {
        try {
            return isPrepared() ? mPlayer.getDuration() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /**
     * Before preparation the position is kept and applied once the source is prepared.
     */
    public void seekTo(int pos) {
        // A position of 0 or below is stored but has no effect, because onPrepared only seeks when
        // it is above 0.
        if (!isPrepared()) {
            mInitialPosition = pos;
            return;
        }
        mPlayer.seekTo(pos);
        updateCounters();
    }

    public void start() {
        // Does nothing before preparation; with autoplay set, onPrepared calls start once the
        // source is ready.
        if (!isPrepared()) return;
        mPlayer.start();
        if (mCallback != null) mCallback.onStarted(this);
        // Removing before posting keeps a single counter loop when start is called while already
        // playing.
        handleSubtitles.removeCallbacks(mUpdateCounters);
        handleSubtitles.post(mUpdateCounters);
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
    }

    public void pause() {
        // A no-op when not playing, so the callback only hears of real pauses.
        if (!isPlaying()) return;
        mPlayer.pause();
        if (mCallback != null) mCallback.onPaused(this);
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * The source must be set again before it can play after this. A preparation still running is
     * cancelled, so it does not start playing later.
     */
    public void stop() {
        try {
            // MediaPlayer.stop is called only on a prepared player; an unprepared one is reset
            // instead.
            if (isPrepared()) {
                mPlayer.stop();
            } else if (mPlayer != null) {
                mPlayer.reset();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop failed", e);
        }
        // Cleared even when stop threw, so start and seekTo refuse to act until setSource prepares
        // again.
        mIsPrepared = false;
        handleSubtitles.removeCallbacks(mUpdateCounters);
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
    }

    public boolean isControlsShown() {
        return mControlsShown;
    }

    public void hideControls() {
        // The tap toggle in init reads this flag, so it must change along with the visibility.
        mControlsShown = false;
        mControls.setVisibility(View.GONE);
    }

    private void showControls() {
        mControlsShown = true;
        mControls.setVisibility(View.VISIBLE);
    }

    /**
     * The seek bar's range is the duration in milliseconds, so its progress is the position
     * itself; before preparation both are 0.
     */
    private void updateCounters() {
        int duration = getDuration();
        int position = getCurrentPosition();
        mSeeker.setMax(duration);
        mSeeker.setProgress(position);
        mLabelPosition.setText(formatTime(position));
        mLabelDuration.setText(formatTime(duration));
    }

    /**
     * Shows whole seconds only, and adds an hour field from one hour on: 3 725 000 ms is 3725 s
     * and shows as 1:02:05; 65 000 ms shows as 01:05.
     */
    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Reads stream when set, otherwise subtitleFile. On failure the previous captions are kept.
     */
    private void loadSubtitles() {
        // Both sources are copied to locals and stream is cleared first, so a stream is used only
        // once, even when parsing fails.
        InputStream in = stream;
        String name = subtitleFile;
        stream = null;
        try {
            if (in == null) {
                // With neither source set, the current captions stay in place.
                if (name == null) return;
                in = new FileInputStream(name);
            }
            // A stream is parsed under the subtitleFile name, which only labels the result and may
            // be null.
            mCaptions = new FormatSRT().parseFile(name, in);
        } catch (Exception e) {
            Log.w(TAG, "could not load subtitles", e);
        } finally {
            // The input is closed whether it came from stream or from subtitleFile, and whether or
            // not parsing worked.
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the seek and the callbacks, because seekTo, start and the getters all check
        // it.
        mIsPrepared = true;
        // Only positions above 0 are applied: -1 means no deferred seek, and 0 is where playback
        // already begins.
        if (mInitialPosition > 0) {
            mPlayer.seekTo(mInitialPosition);
        }
        mInitialPosition = -1;
        updateCounters();
        // A stream handed over before playback is shown without waiting for a message.
        if (stream != null) {
            // The message is handled later on the main thread, so the captions load after this
            // method returns.
            handleSubtitles.sendEmptyMessage(0);
        }
        if (mCallback != null) mCallback.onPrepared(this);
        // Checked after the callback, because the fragments turn autoplay on from onPrepared.
        if (mAutoPlay && isPrepared()) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops the counter loop now; the final updateCounters shows where playback ended.
        handleSubtitles.removeCallbacks(mUpdateCounters);
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        updateCounters();
        if (mCallback != null) mCallback.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Unprepared stops start and seekTo until a retry, and mErrored turns the play button into
        // a retry button.
        mIsPrepared = false;
        mErrored = true;
        handleSubtitles.removeCallbacks(mUpdateCounters);
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        if (mCallback != null) {
            mCallback.onError(this, new Exception("MediaPlayer error " + what + ", extra " + extra));
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mCallback != null) mCallback.onBuffering(percent);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface wraps the texture each time it becomes available; a player that already
        // exists gets it here, and a later one gets it in setSource.
        mSurface = new Surface(surfaceTexture);
        if (mPlayer != null) {
            try {
                mPlayer.setSurface(mSurface);
            } catch (IllegalStateException e) {
                Log.w(TAG, "setSurface failed", e);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached from the Surface before the Surface is released, so it never
        // draws into a released one.
        if (mPlayer != null) {
            try {
                mPlayer.setSurface(null);
            } catch (IllegalStateException e) {
                Log.w(TAG, "setSurface failed", e);
            }
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears both loops and any pending handleSubtitles message, so none of them touches the
        // released player.
        handleSubtitles.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            // A null mPlayer makes a later setSource create a new player; until then every getter
            // reports unprepared.
            mPlayer.release();
            mPlayer = null;
        }
        mIsPrepared = false;
    }
}
