/*
 * Sends JSON requests to REST paths resolved through Context.self.restHostUri and returns parsed
 * JsonObject replies. postSync blocks the calling thread on an HttpURLConnection, while post
 * returns an Observable that runs the request on OkHttp's asynchronous queue with a client built
 * from one statically configured builder. The OSS, file-drive and upload helpers only assemble
 * parameter objects and pick one of these two paths. postTrace reports events through post, post
 * calls it when a reply is markup, and it does nothing unless Context.self.trace is set.
 */
package com.garlavex.http;

import com.garlavex.common.Context;
import com.garlavex.common.Fields;

import io.reactivex.Observable;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.x3.json.JsonObject;
import org.x3.json.JsonObjects;
import org.x3.json.JsonUtil;

public class HttpClient {

  /**
   * Timeouts are in seconds and are applied in the static block: 10 to connect, 30 each for
   * reading and writing.
   */
  private static final long DEFAULT_CONNECT_TIMEOUT = 10;
  private static final long DEFAULT_READ_TIMEOUT = 30;
  private static final long DEFAULT_WRITE_TIMEOUT = 30;
  private static final String UserAgent =
      "Mozilla/5.0 (Linux; U; Android 3.3; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

  public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  /**
   * Shared by every post call: it is configured once when the class loads, and each call builds
   * its own client from it.
   */
  private static final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

  static {

    // Runs on every OkHttp request and reads Context.self.cookieId at that moment, so a cookie set
    // after class load still reaches later requests; addHeader appends a header rather than
    // replacing one.
    Interceptor addUserAgent = (chain) ->
        chain.proceed(
            chain.request().newBuilder()
                .addHeader("user-agent", UserAgent)
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("Accept", "*/*")
                .addHeader("cookieId", Context.self.cookieId)
                .build()
        );
    httpClientBuilder.addInterceptor(addUserAgent);
    httpClientBuilder.retryOnConnectionFailure(true);

    httpClientBuilder.connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS);
    httpClientBuilder.writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS);
    httpClientBuilder.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS);

  }

  /**
   * Blocks the calling thread until the whole reply is read. An HTTP error status makes
   * getInputStream throw, and that exception reaches the caller after finally has disconnected the
   * connection.
   */
  public static JsonObject postSync(String api, JsonObject param) throws Exception {

    HttpURLConnection urlConnection = null;

    String url = Context.self.restHostUri(api);

    try {
      URL httpUrl = new URL(url);
      urlConnection = (HttpURLConnection) httpUrl.openConnection();
      urlConnection.setRequestProperty("user-agent", UserAgent);
      urlConnection.setRequestProperty("cookieId", Context.self.cookieId);
      urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      urlConnection.setRequestProperty("Accept", "application/json");
      urlConnection.setDoInput(true);
      urlConnection.setDoOutput(true);
      urlConnection.setUseCaches(false);

      OutputStream out = urlConnection.getOutputStream();
      DataOutputStream dataOut = new DataOutputStream(out);
      // The body is the JSON text encoded as UTF-8, which matches the charset declared in
      // Content-Type.
      dataOut.write(param.toJson().getBytes(StandardCharsets.UTF_8));
      dataOut.flush();
      dataOut.close();
      out.close();

      InputStream inputStream = urlConnection.getInputStream();
      // The reply is decoded with the platform default charset, and each line is joined with '\r',
      // so line breaks in the reply reach the parser as carriage returns.
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder sb = new StringBuilder();
      while (true) {
        String line = bufferedReader.readLine();
        if (line == null)
          break;
        sb.append(line).append('\r');
      }
      bufferedReader.close();
      return JsonUtil.parse(sb.toString());
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }

  /**
   * Nothing is sent until subscription, and each subscriber enqueues its own call of the same
   * request. A reply yields one onNext and no onComplete, and transport failures arrive as
   * onError. The HTTP status is not checked, so any body that is not markup is parsed.
   */
  public static Observable<JsonObject> post(String api, JsonObject param) {
    // A new OkHttpClient per call, carrying the interceptor and timeouts of the shared builder.
    OkHttpClient httpClient = httpClientBuilder.build();

    String uri = Context.self.restHostUri(api);
    RequestBody body = RequestBody.create(JSON, param.toJson());
    Request request = new Request.Builder()
        .url(uri)
        .post(body)
        .build();

    return Observable.create(emitter -> {
      try {
        httpClient.newCall(request).enqueue(new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            emitter.onError(e);
          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            // Runs on an OkHttp dispatcher thread, so emissions reach subscribers on that thread.
            String responseString = response.body().string().trim();
            // A body starting with '<' is markup, not JSON. It is turned into an error and traced
            // together with the request body, unless it answered a trace.
            if (responseString.startsWith("<")) {
              emitter.onError(new RuntimeException(responseString));

              // Tracing goes through post to Diagnostic/tracelog itself, so tracing a markup reply
              // to a trace would start another trace and could repeat without end.
              if (!api.equals("Diagnostic/tracelog"))
                postTrace("ERROR", "HttpClient", uri, param.toJson() + "=" + responseString);

            } else {
              emitter.onNext(JsonUtil.parse(responseString));
            }
          }
        });
      } catch (Exception ex) {
        emitter.onError(ex);
      }
    });
  }

  public static JsonObject readOssAccessToken(String bucket) throws Exception {
    JsonObject param = JsonObject.Create("bucket", bucket);
    // Uses the blocking path, so the token reply comes back directly or the call throws.
    return postSync("oss/readAccessToken", param);
  }

  public static JsonObject readOssConfig(String site, String bucket) throws Exception {
    JsonObject param = JsonObject.Create("site", site);
    param.append("bucket", bucket);
    return postSync("oss/readOssConfig", param);
  }

  public static Observable<JsonObject> readVodAccessToken() {
    return post("oss/readVodAccessToken", JsonObject.VOID());
  }

  public static Observable<JsonObject> checkCloudFiles(String bucket, JsonObjects files) {

    JsonObject fileParam = JsonObject.VOID();
    fileParam.append(Fields.Bucket, bucket);
    // The folder id is always sent as an empty string.
    fileParam.append(Fields.FolderId, "");
    fileParam.append(Fields.Files, files);

    return post("fileDrive/checkFiles", fileParam);
  }

  public static Observable<JsonObject> uploadFinish(
      String bucket,
      String cloudFileId,
      String name,
      String uri,
      String date,
      long size,
      String snapshot,
      int duration) {
    JsonObject fileParam = JsonObject.VOID();

    // Category fields are sent empty, and the file details travel nested under "file".
    fileParam.append("categoryId", "");
    fileParam.append("categoryName", "");

    JsonObject fileObj = JsonObject.VOID();
    fileObj.append(Fields.ID, cloudFileId);
    fileObj.append("ossType", "ALIYUN_OSS");
    fileObj.append("bucket", bucket);
    fileObj.append("name", name);
    fileObj.append("uri", uri);
    fileObj.append("date", date);
    fileObj.append("size", size);
    fileObj.append("duration", duration);
    fileObj.append("snapshot", snapshot);

    fileParam.append("file", fileObj);

    return post("fileDrive/addFile", fileParam);
  }


  /**
   * Fire and forget: returns at once when Context.self.trace is off, and otherwise subscribes to
   * post with empty handlers, so neither the reply nor a failure reaches the caller.
   */
  public static void postTrace(String level, String eventName, String action, String content) {

    if (!Context.self.trace)
      return;

    JsonObject param = JsonObject.VOID();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    // Local time of the call to the millisecond.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    param.append("level", level);
    param.append("eventName", eventName);
    param.append("action", action);
    param.append("content", content);
    param.append("userId", Context.self.userId);
    param.append("userName", Context.self.userName);
    param.append("cookieId", Context.self.cookieId);
    param.append("datetime", dateFormat.format(calendar.getTime()));

    post("Diagnostic/tracelog", param).subscribe((res) -> {
    }, (err) -> {
    });
  }


}
