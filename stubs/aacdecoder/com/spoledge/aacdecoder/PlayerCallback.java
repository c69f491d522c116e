/*
 * Stand-in for the aacdecoder library's PlayerCallback (no registry reached here serves the library):
 * what MultiPlayer reports to the app, from the player's own thread.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {
    public void playerStarted();

    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    public void playerStopped(int perf);

    public void playerException(Throwable t);

    public void playerMetadata(String key, String value);

    public void playerAudioTrackCreated(AudioTrack audioTrack);
}
