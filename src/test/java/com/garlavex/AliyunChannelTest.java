/*
 * Checks the upload and download channels against the shared RestHost. Each test calls a method
 * through DartSide and asserts the immediate reply. It then waits for the onUpload, onProgress or
 * onDownload call back to Dart and compares it with what the host stored or with the file written
 * to the cache dir. The host keeps objects as "bucket/key" under the bucket names given in
 * AppTest, and appends each added file's record to files. Tests that point the session at a closed
 * address first clear the context, and every test that moves shared state restores it in finally.
 */
package com.garlavex;

import static example.DartSide.ALIYUN;
import static example.DartSide.COMMON;
import static example.DartSide.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.oss.common.utils.DateUtil;
import com.garlavex.http.HttpClient;
import com.sun.net.httpserver.HttpServer;

import example.DartSide;

import io.flutter.embedding.engine.dart.DartExecutor.DartCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.x3.json.JsonObject;

public class AliyunChannelTest extends AppTest {
  private final byte[] bytes = "some video".getBytes(StandardCharsets.UTF_8);

  /** Uploads; the reply is the stored file's id, the new one's unless it was stored already. */
  private Map<?, ?> upload(Map<String, Object> arguments, String storedId) {
    // The reply value is the stored file's id and comes before the upload finishes; onUpload
    // follows later.
    assertEquals(storedId, dart.call(ALIYUN, "upload", arguments).value);
    // Only the first onUpload is ever found, so a second upload needs callsToDart cleared first.
    return (Map<?, ?>) DartSide.await(dart.main, "onUpload").arguments;
  }

  @Test
  public void newUploadIsPutToOssAndAddedAndTheSameUploadAgainIsFoundNotPut() {
    String id = new ObjectId().toString();
    String name = id + ".mp4";
    Map<?, ?> uploaded = upload(args("_id", "up", "fileId", id, "fileName", name, "fileData", bytes,
        "bucket", "video", "fileDate", "2026-12-01 10:00:00"), id);

    assertEquals("success", uploaded.get("result"));
    assertEquals("u1/" + id + ".mp4", uploaded.get("fileKey"));
    // Bucket video maps to the host's demo-video bucket, and the key is userId, a slash, then
    // fileId with the extension.
    assertArrayEquals(bytes, host.objects.get("demo-video/u1/" + id + ".mp4"));
    // Progress reaches Dart as text, and a finished upload ends at "1.0".
    assertEquals("1.0", ((Map<?, ?>) DartSide.await(dart.main, "onProgress").arguments).get("progress"));
    JsonObject added = host.files.get(host.files.size() - 1);
    assertEquals(name, added.getString("name"));
    // getString gives a number's digits, so the stored size 10 matches "10".
    assertEquals(String.valueOf(bytes.length), added.getString("size"));

    // Clearing lets upload find the second onUpload and not the first.
    dart.main.callsToDart.clear();
    int objects = host.objects.size();
    Map<?, ?> again = upload(args("_id", "up2", "fileId", new ObjectId().toString(), "fileName", name,
        "fileData", bytes, "bucket", "video", "fileDate", "2026-12-01 10:00:00"), id);
    assertEquals("success", again.get("result"));
    assertEquals(id, again.get("fileId"));
    // An unchanged object count shows nothing was put; the reply and fileId are the first upload's
    // id, not the new fileId.
    assertEquals(objects, host.objects.size());
  }

  @Test
  public void fileFromDiskGoesWithItsSnapshotPutFirst() throws Exception {
    // no extension of its own, in a cache dir whose path has dots; modified in the afternoon
    File clip = new File(dart.activity.getCacheDir(), new ObjectId().toString());
    Files.write(clip.toPath(), bytes);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // No fileDate is passed, so the date the added file gets must come from this modification
    // time.
    clip.setLastModified(format.parse("2026-12-01 15:30:00").getTime());
    File shot = new File(dart.activity.getCacheDir(), "shot.png");
    Files.write(shot.toPath(), new byte[] {1, 2, 3});
    String id = new ObjectId().toString();

    Map<?, ?> uploaded = upload(args("_id", "up", "fileId", id, "fileName", clip.getPath(), "bucket", "video",
        "snapshot", shot.getPath(), "duration", 9), id);

    assertEquals("success", uploaded.get("result"));
    // The key still ends in .mp4 although the file on disk has no extension.
    assertEquals("u1/" + id + ".mp4", uploaded.get("fileKey"));
    assertArrayEquals(bytes, host.objects.get("demo-video/u1/" + id + ".mp4"));
    String snapshot = (String) uploaded.get("snapshot");
    // The snapshot is put in the picture bucket under the key reported back in snapshot.
    assertArrayEquals(new byte[] {1, 2, 3}, host.objects.get("demo-picture/" + snapshot));
    JsonObject added = host.files.get(host.files.size() - 1);
    assertEquals(snapshot, added.getString("snapshot"));
    // getInt reads only Numbers, so this also checks that duration was kept as a number.
    assertEquals(9, added.getInt("duration"));
    assertEquals("2026-12-01 15:30:00", added.getString("date"));
  }

  @Test
  public void errorAnswerFromOssIsAFailedUpload() {
    String id = new ObjectId().toString();
    // audio is not a bucket the RestHost knows, so it answers with an error.
    Map<?, ?> uploaded = upload(args("_id", "up", "fileId", id, "fileName", "a.mp3", "fileData", bytes, "bucket", "audio"), id);
    assertEquals("fail", uploaded.get("result"));
    assertTrue(uploaded.get("message").toString().contains("NoSuchBucket"));
  }

  @Test
  public void uploadWhileTheRestHostIsDownFailsOnce() throws Exception {
    // clearContext drops the cached clients, so this upload has to ask the unreachable host again.
    dart.call(COMMON, "clearContext", null);
    initContext(closedAddress(), false);
    String id = new ObjectId().toString();
    Map<?, ?> uploaded = upload(args("_id", "up", "fileId", id, "fileName", "a.mp4", "fileData", bytes, "bucket", "video"), id);
    assertEquals("fail", uploaded.get("result"));
    // Exactly one onUpload shows the failure is reported once.
    assertEquals(1, calls("onUpload"));
  }

  @Test
  public void ossConfigRequestKeepsANonAsciiSite() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer server = serverAnswering("{\"isSucess\": true}", requests);
    try {
      initContext("127.0.0.1:" + server.getAddress().getPort(), false);
      HttpClient.readOssConfig("汉语站", "video");
      // The body is decoded as UTF-8, so the site must arrive as its own characters.
      assertTrue(requests.get(0), requests.get(0).contains("\"site\": \"汉语站\""));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void downloadSavesTheObjectUnderTheCacheDir() throws Exception {
    host.objects.put("demo-video/u1/stored.mp4", bytes);
    Map<String, Object> arguments = args("_id", "down", "bucket", "video", "fileKey", "u1/stored.mp4", "filePath", "media");
    assertEquals("u1/stored.mp4", dart.call(ALIYUN, "download", arguments).value);

    Map<?, ?> downloaded = (Map<?, ?>) DartSide.await(dart.main, "onDownload").arguments;
    assertEquals("success", downloaded.get("result"));
    File saved = new File(dart.activity.getCacheDir(), "media/u1/stored.mp4");
    // The file is saved at cache dir, then filePath, then fileKey.
    assertEquals(saved.getPath(), downloaded.get("fileName"));
    assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void downloadOfAMissingKeyFailsWithTheStatusCode() {
    Map<String, Object> arguments = args("_id", "down", "bucket", "video", "fileKey", "u1/missing.mp4", "filePath", "media");
    assertEquals("u1/missing.mp4", dart.call(ALIYUN, "download", arguments).value);

    DartCall downloaded = DartSide.await(dart.main, "onDownload");
    assertEquals("fail", ((Map<?, ?>) downloaded.arguments).get("result"));
    // The message is the HTTP status of the missing object.
    assertEquals("404", ((Map<?, ?>) downloaded.arguments).get("message"));
  }

  @Test
  public void tokenThatCanNotBeRenewedFailsOnlyTheDownloadThatNeedsIt() throws Exception {
    // Clearing first makes the first download fetch a fresh token from the host.
    dart.call(COMMON, "clearContext", null);
    host.objects.put("demo-video/u1/kept.mp4", bytes);
    Map<String, Object> arguments = args("_id", "first", "bucket", "video", "fileKey", "u1/kept.mp4", "filePath", "media");
    dart.call(ALIYUN, "download", arguments);
    assertEquals("success", ((Map<?, ?>) DartSide.await(dart.main, "onDownload").arguments).get("result"));

    // two hours on, the token has expired and the REST host can't be reached for a new one
    DateUtil.setCurrentServerTime(System.currentTimeMillis() + 2 * 3600_000L);
    try {
      initContext(closedAddress(), false);
      // The new _id lets the await below pick this download's call back by its text.
      arguments.put("_id", "second");
      dart.call(ALIYUN, "download", arguments);
    } finally {
      DateUtil.setCurrentServerTime(System.currentTimeMillis());
    }
    assertEquals("fail", ((Map<?, ?>) DartSide.await(dart.main, "id=second").arguments).get("result"));
    // There are two onDownload calls in all: the first success and this failure, with nothing
    // repeated.
    assertEquals(2, calls("onDownload"));
  }

  private long calls(String method) {
    // Counts by method name over every main-engine call since launch.
    return dart.main.callsToDart.stream().filter(call -> call.method.equals(method)).count();
  }

  @Test
  public void vodAccessTokenComesFromTheRestHost() throws Exception {
    JsonObject token = HttpClient.readVodAccessToken().blockingFirst();
    assertTrue(token.getString("accessKeyId").startsWith("STS."));
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // expire is an ISO UTC time and must lie in the future.
    assertTrue(format.parse(token.getString("expire")).getTime() > System.currentTimeMillis());
  }
}
