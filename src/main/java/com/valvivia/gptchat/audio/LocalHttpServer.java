/*
 * Serves one audio stream over HTTP on a local port, answering every request, whatever its URI,
 * with the same bytes as audio/mpeg. The stream is read to the end on the first request and cached
 * in memory, so later responses replay the cached bytes without touching the stream.
 * startNewServer builds the server on port 8798 and starts it.
 */
package com.valvivia.gptchat.audio;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Description: 使用一个mp3文件作为服务端的文件来源</p >
 */
public class LocalHttpServer extends NanoHTTPD {

    /**
     * Read whole on the first request, so that every request is answered with all of its bytes.
     */
    private InputStream mInputStream;
    private byte[] mAudio;

    /**
     * The stream is not read until the first request arrives.
     */
    public LocalHttpServer(int port, InputStream mp3Stream) {
        super(port);
        mInputStream = mp3Stream;
    }

    public static LocalHttpServer startNewServer(InputStream mp3Stream) {
        LocalHttpServer localHttpServer = new LocalHttpServer(8798, mp3Stream);
        try {
            // Sockets time out after 5000 ms of no reads, and the server threads are not daemon
            // threads.
            localHttpServer.start(5000, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return localHttpServer;
    }

    /**
     * Synchronized so concurrent first requests read the stream once and share one cache.
     */
    @Override
    public synchronized Response serve(IHTTPSession session) {
        Log.i("LocalHttpServer", "getRequest from " + session.getUri());

        if (mAudio == null) {
            try {
                ByteArrayOutputStream audio = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int len; (len = mInputStream.read(buffer)) != -1; ) {
                    audio.write(buffer, 0, len);
                }
                mAudio = audio.toByteArray();
            } catch (IOException e) {
                // mAudio stays null here, so a later request reads again from wherever the stream
                // stopped.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.toString());
            }
        }
        // Sent in chunks, so the stream is served whole whatever its length.
        return newChunkedResponse(Response.Status.OK, "audio/mpeg", new ByteArrayInputStream(mAudio));
    }


}
