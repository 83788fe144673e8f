package standin;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside services that GPTChat talks to, run on a free loopback port by the
 * tests: the OpenAI-style API under /v1 (speech to text by ffmpeg and pocketsphinx, text to
 * speech by espeak-ng, and, as no served package runs a chat model, a chat reply made from the
 * question) and the release server of the update check (GET of the files in releaseDir).
 */
public class StandInServer extends NanoHTTPD {
    private final File releaseDir;

    public StandInServer(File releaseDir) throws IOException {
        super("127.0.0.1", 0);
        this.releaseDir = releaseDir;
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if (session.getMethod() == Method.GET) {
                File file = new File(releaseDir, new File(session.getUri()).getName());
                return file.isFile()
                        ? newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(file), file.length())
                        : newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no " + session.getUri());
            }
            Map<String, String> body = new HashMap<>();
            session.parseBody(body);
            switch (session.getUri()) {
                case "/v1/audio/transcriptions":
                    String text = transcribe(new File(body.get("file")));
                    return text.isEmpty()
                            ? newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "no speech found")
                            : json(new JSONObject().put("text", text));
                case "/v1/audio/speech":
                    File wav = File.createTempFile("speech", ".wav");
                    speak(new JSONObject(body.get("postData")).getString("input"), wav);
                    byte[] audio = Files.readAllBytes(wav.toPath());
                    wav.delete();
                    return newFixedLengthResponse(Response.Status.OK, "audio/wav", new ByteArrayInputStream(audio), audio.length);
                case "/v1/chat/completions":
                    JSONArray messages = new JSONObject(body.get("postData")).getJSONArray("messages");
                    String question = messages.getJSONObject(messages.length() - 1).getString("content");
                    JSONObject message = new JSONObject().put("role", "assistant")
                            .put("content", "You asked: " + question + ". This stand-in can only repeat questions.");
                    return json(new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message", message))));
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no " + session.getUri());
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
        }
    }

    private static Response json(JSONObject json) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
    }

    /** Writes text spoken by espeak-ng as a 22050 Hz mono WAV file. */
    public static void speak(String text, File wav) throws IOException, InterruptedException {
        run("espeak-ng", "-v", "en-us+klatt4", "-w", wav.getPath(), text);
    }

    /** The words pocketsphinx hears in an audio file that ffmpeg can decode; empty for no speech. */
    static String transcribe(File audio) throws IOException, InterruptedException {
        File wav = File.createTempFile("question", ".wav");
        try {
            run("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-i", audio.getPath(),
                    "-ar", "16000", "-ac", "1", "-c:a", "pcm_s16le", wav.getPath());
            return run("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null").trim();
        } finally {
            wav.delete();
        }
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " failed with " + process.exitValue());
        }
        return out;
    }
}
