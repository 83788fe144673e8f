/*
 * Starts LocalHttpServer on 100,000 random bytes and fetches them twice from port 8798, expecting
 * the audio/mpeg type and identical bytes each time. This shows that the server keeps the stream's
 * content and serves it again for a repeated request.
 */
package com.valvivia.gptchat.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerTest {

    @Test
    public void servesTheWholeStreamToEachRequest() throws Exception {
        byte[] audio = new byte[100_000];
        // Seed 1 makes the data the same on every run.
        new Random(1).nextBytes(audio);
        LocalHttpServer server = LocalHttpServer.startNewServer(new ByteArrayInputStream(audio));
        try {
            for (int request = 0; request < 2; request++) { // a player may ask again
                // The server is reached on the fixed port 8798.
                HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8798/answer.mp3").openConnection();
                assertEquals("audio/mpeg", connection.getContentType());
                try (InputStream in = connection.getInputStream()) {
                    assertArrayEquals(audio, in.readAllBytes());
                }
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
