package com.valvivia.gptchat.audio;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Description: 使用一个mp3文件作为服务端的文件来源</p >
 */
public class LocalHttpServer extends NanoHTTPD {

    /**
     * Every request is answered from this one stream.
     */
    private InputStream mInputStream;

    public LocalHttpServer(int port, InputStream mp3File) {
        super(port);
        mInputStream = mp3File;
    }

    public static LocalHttpServer startNewServer(InputStream mp3File) {
        // Fixed port 8798. The socket read timeout is 5000 ms on a non-daemon thread. If start
        // fails, the error is only printed and the server is still returned.
        LocalHttpServer localHttpServer = new LocalHttpServer(8798, mp3File);
        try {
            localHttpServer.start(5000, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return localHttpServer;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Log.i("LocalHttpServer", "getRequest from " + session.getUri());

        // Sent in chunks, so the stream is served whole whatever its length.
        return newChunkedResponse(Response.Status.OK, "audio/mpeg", mInputStream);
    }


}
