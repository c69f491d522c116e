/*
 * Stand-in for the aacdecoder library's MultiPlayer (no registry reached here serves the library).
 * It opens the stream URL, asks for ICY metadata and reports playerStarted, each metadata key and
 * value, playerException and playerStopped from its own thread. Decoding and sound output belong to
 * the device and are not rebuilt: the audio bytes are read and dropped.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {
    private static final Pattern METADATA = Pattern.compile("([^=;]+)='(.*?)';");

    private PlayerCallback playerCallback;

    private Playback playback;

    public MultiPlayer(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    /**
     * Returns at once; a playback started before runs to its end first, so callbacks keep order.
     */
    public synchronized void playAsync(String url) {
        playback = new Playback(url, playback);
        playback.start();
    }

    public synchronized void stop() {
        if (playback != null) {
            playback.halt();
        }
    }

    private class Playback extends Thread {
        private final String url;
        private final Playback previous;
        private volatile boolean stopped;
        private volatile InputStream in;

        Playback(String url, Playback previous) {
            super("MultiPlayer");
            this.url = url;
            this.previous = previous;
        }

        void halt() {
            stopped = true;
            close();
        }

        private void close() {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            PlayerCallback callback = playerCallback;
            try {
                if (previous != null) previous.join();
                URLConnection connection = new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                in = connection.getInputStream();
                if (stopped) return;
                // This stub never calls playerPCMFeedBuffer or playerAudioTrackCreated, unlike the
                // library, which reports buffer levels and the AudioTrack it creates.
                callback.playerStarted();
                int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
                byte[] audio = new byte[metaint > 0 ? metaint : 4096];
                while (!stopped) {
                    readFully(audio, audio.length);
                    if (metaint > 0) {
                        byte[] metadata = new byte[readByte() * 16];
                        readFully(metadata, metadata.length);
                        Matcher m = METADATA.matcher(new String(metadata, StandardCharsets.UTF_8));
                        while (m.find()) callback.playerMetadata(m.group(1), m.group(2));
                    }
                }
            } catch (Exception e) {
                if (!stopped) callback.playerException(e);
            } finally {
                close();
                // Always passes 0, unlike the library, which reports a measured decoder-speed
                // figure.
                callback.playerStopped(0);
            }
        }

        private int readByte() throws IOException {
            int b = in.read();
            if (b < 0) throw new IOException("End of stream");
            return b;
        }

        private void readFully(byte[] buffer, int length) throws IOException {
            for (int n = 0; n < length; ) {
                int read = in.read(buffer, n, length - n);
                if (read < 0) throw new IOException("End of stream");
                n += read;
            }
        }
    }
}
