/*
 * Reports EasyVideoPlayer's playback events, buffering progress, errors and button clicks to one
 * listener; the player makes each call only after setCallback has given it a non-null callback.
 */
package com.afollestad.easyvideoplayer;

import android.net.Uri;

/**
 * Receives EasyVideoPlayer's state changes. Every method is called on the main thread.
 */
public interface EasyVideoCallback {

    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    /**
     * Called by setSource once the data source is set and asynchronous preparation begins.
     */
    void onPreparing(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    /**
     * percent is how much of a streamed source has been buffered, 0 to 100.
     */
    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);

    void onCompletion(EasyVideoPlayer player);

    /**
     * Called by the play/pause button after a failed preparation, just before the player prepares
     * the same source again.
     */
    void onRetry(EasyVideoPlayer player, Uri source);

    /**
     * Called when the submit button is clicked, unless its click listener has been replaced.
     */
    void onSubmit(EasyVideoPlayer player, Uri source);
}
