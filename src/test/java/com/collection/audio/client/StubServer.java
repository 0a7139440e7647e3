package com.collection.audio.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts stubs/server.py (the crowd server, version file host and OSS stand-in) on a free port with
 * a new data dir target/stub-data-*, once per JVM, and points the UrlConfig settings at it. Must run
 * before UrlConfig is first loaded; does nothing when crowd.url is already set (./start sets it).
 */
public class StubServer {

    public static final String BUCKET = "example-bucket";

    public static synchronized void start() {
        if (System.getProperty("crowd.url") != null) {
            return;
        }
        try {
            File data = Files.createTempDirectory(new File("target").toPath(), "stub-data-").toFile();
            new File(data, BUCKET).mkdirs();
            File out = new File(data, "server.out");
            Process process = new ProcessBuilder("python3", "stubs/server.py", "0", data.getPath())
                    .redirectErrorStream(true).redirectOutput(out).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            Pattern ready = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/");
            for (int i = 0; i < 500; i++) {
                Matcher m = ready.matcher(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
                if (m.find()) {
                    String url = m.group();
                    System.setProperty("crowd.url", url);
                    System.setProperty("offline.url", url);
                    System.setProperty("oss.endpoint", url.substring(0, url.length() - 1));
                    System.setProperty("update.url", url + "crowd/app/Updata/RecorderVersion.xml");
                    System.setProperty("stub.data", data.getPath());
                    return;
                }
                Thread.sleep(20);
            }
            throw new IllegalStateException("stub server did not start: " + out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The server's data dir: objects under bucket/key, its records under server/.
     */
    public static File data(String path) {
        return new File(System.getProperty("stub.data"), path);
    }

    public static String read(String path) throws Exception {
        File file = data(path);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Puts offline task taskId's package into the server's data: its corpus, one numbered sentence
     * a line, and the task's config unless it has one: task.info (long or short sentences, uploads
     * to this server) and form.json.
     */
    public static void offlineTask(int taskId, int packageNo, boolean longSentences, String... sentences) throws IOException {
        StringBuilder corpus = new StringBuilder();
        for (int i = 0; i < sentences.length; i++) {
            corpus.append(i + 1).append('\t').append(sentences[i]).append('\n');
        }
        write(String.format("offline/%d/gcp/G%04d.gcp", taskId, packageNo), corpus.toString());
        if (!data("offline/" + taskId + "/config/task.info").exists()) {
            write("offline/" + taskId + "/config/task.info", "{\"voiceParam\":\"default\",\"voice_min_mute\":0.3,\"encode\":\"wav\",\"uploadUrl\":\""
                    + System.getProperty("offline.url") + "\",\"uploadPercent\":100,\"soundMeter\":0,\"samplingRate\":\"16000HZ\",\"longShortVoice\":"
                    + (longSentences ? 1 : 0) + "}");
            write("offline/" + taskId + "/config/form.json", "[{\"name\":\"speaker\",\"type\":\"text\"}]");
        }
    }

    public static void write(String path, String text) throws IOException {
        File file = data(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A user token as the crowd server hands it out: dot-separated, the middle part Base64 JSON.
     */
    public static String token(String claims) {
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".s";
    }
}
