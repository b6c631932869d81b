/*
 * Bridges a Flutter method channel to Alibaba Cloud OSS so the app can upload and download files.
 * Calls arrive on a background task queue at onMethodCall, which wraps each reply so it is posted
 * to the main looper, then routes "upload" or "download". Both paths get a per-bucket OSSClient
 * from a static cache, built on first use with an endpoint and token provider fetched through
 * HttpClient. An upload first asks the server whether the file already exists, may upload a
 * snapshot into the picture bucket, puts the object, then reports completion to the server; a
 * download streams the object to a local file. Progress and outcomes reach Dart through
 * onProgress, onUpload and onDownload channel invocations, and the call's result completes with a
 * file identifier.
 */
package com.garlavex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.garlavex.common.Fields;
import com.garlavex.http.HttpClient;
import com.garlavex.util.FileUtil;
import com.garlavex.util.StringUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.StandardMethodCodec;
import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.x3.json.JsonObject;
import org.x3.json.JsonObjects;

/**
 * Implements both the plugin lifecycle and the call handler; each instance holds its channel and
 * application context, while the client cache and client configuration are static and shared by
 * all instances.
 */
public class AliyunPlugin implements MethodCallHandler, FlutterPlugin {
  static String CHANNEL_ALIYUN_NAME = "com.garlavex/aliyun";
  MethodChannel channel;

  /**
   * OSS clients keyed by the bucket name passed in the call, such as "picture", filled lazily by
   * getOssClient; an entry is only added on a miss, so a client keeps the endpoint it was built
   * with until clearClients empties the map.
   */
  private final static HashMap<String, OSSClient> ossClients = new HashMap<>();

  /**
   * Shared by every client getOssClient constructs; onAttachedToEngine sets its timeouts and
   * limits.
   */
  private final static ClientConfiguration conf = new ClientConfiguration();

  @SuppressWarnings("unused")
  public static void clearClients() {
    ossClients.clear();
  }

  private Context context;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // Kept because OSSClient construction in getOssClient and FileUtil.checkPath in download both
    // need a context.
    context = flutterPluginBinding.getApplicationContext();

    BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
    // Handler calls run on this background queue rather than the main thread, so the synchronous
    // readOssConfig lookup and readFileMeta's disk access happen off the UI thread; replies are
    // moved back by MethodResultWrapper.
    BinaryMessenger.TaskQueue taskQueue = messenger.makeBackgroundTaskQueue();
    channel = new MethodChannel(messenger, CHANNEL_ALIYUN_NAME, StandardMethodCodec.INSTANCE, taskQueue);
    channel.setMethodCallHandler(this);

    conf.setConnectionTimeout(15 * 1000); // 连接超时 15 秒
    conf.setSocketTimeout(15 * 1000); // Socket 超时 15 秒
    conf.setMaxConcurrentRequest(5); // 最大并发请求数 5 个
    conf.setMaxErrorRetry(2); // 失败后最大重试次数 2 次
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Only the handler is released. The cached clients outlive the engine.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, Result rawResult) {
    // Replies are posted to the main looper by the wrapper, because this handler runs on the
    // background queue and the upload and download paths finish on OSS SDK or RxJava callback
    // threads.
    Result result = new MethodResultWrapper(rawResult);

    switch (call.method) {
      case "upload": {
        upload(call, result);
        break;
      }
      case "download": {
        download(call, result);
        break;
      }
      default: {
        result.notImplemented();
        break;
      }
    }
  }

  /**
   * Emits the cached client for the bucket, or builds one: the endpoint comes from readOssConfig
   * for the current site, credentials come from a federation provider, and the new client is
   * cached before it is emitted. No scheduler is applied, so this work runs synchronously on the
   * subscribing thread. Config failures are traced and delivered as onError on the main thread.
   */
  private Observable<OSSClient> getOssClient(String bucket) {
    return Observable.create((ObservableEmitter<OSSClient> emitter) -> {
      OSSClient ossClient = ossClients.get(bucket);
      if (ossClient != null) { // 先检查是否存在OSSClient实例
        emitter.onNext(ossClient);
        return;
      }

      // 使用自定义的CredentialProvider来实现OSS
      OSSFederationCredentialProvider credentialProvider =
          new OSSFederationCredentialProvider() {
            // The SDK calls this to obtain credentials; each call asks the server again for an
            // access key pair, security token and expiry scoped to this bucket.
            @Override
            public OSSFederationToken getFederationToken() {
              try {
                JsonObject jsonData = HttpClient.readOssAccessToken(bucket);
                String accessKeyId = jsonData.getString(Fields.AccessKeyId);
                String accessKeySecret = jsonData.getString(Fields.AccessKeySecret);
                String securityToken = jsonData.getString(Fields.SecurityToken);
                String expire = jsonData.getString(Fields.Expire);
                return new OSSFederationToken(accessKeyId, accessKeySecret, securityToken, expire);
              } catch (Exception error) {
                // No token fails the request that needed it, through its own onFailure.
                HttpClient.postTrace("ERROR", "HttpClient", "readOssAccessToken.getFederationToken", error.getMessage());
                return null;
              }
            }
          };
      // get endPoint
      try {
        // Only the endpoint is taken from this config; the OSS bucket name itself is built per
        // request from the site and the bucket.
        JsonObject ossConfig = HttpClient.readOssConfig(com.garlavex.common.Context.self.site, bucket);
        String endPoint = ossConfig.getString(Fields.EndPoint);
        HttpClient.postTrace("INFO", "HttpClient", "readOssConfig", ossConfig.toJson());
        ossClient = new OSSClient(context, endPoint, credentialProvider,conf);
        // Cached before emitting so later calls for the same bucket reuse this client and its
        // token provider.
        ossClients.put(bucket, ossClient);
        emitter.onNext(ossClient);
      } catch (Exception error) {
        HttpClient.postTrace("ERROR", "HttpClient", "readOssConfig", error.getMessage());
        onError(emitter, error);
      }
    });
  }

  /**
   * Builds the object key and metadata for an upload. The extension comes from the path, with a
   * default per type; picture and video keep the path's file name, while the private types and
   * unknown types are renamed to the id. The Bucket field records the type, which callers pass as
   * the bucket name. For type "privatevoice", id "a1" and a path with no extension, the name
   * becomes "a1.mp3" and the key "<userId>/a1.mp3".
   */
  JsonObject parseFile(String type, String path, String id) {
    String ext = FileUtil.parseFileExt(path);
    boolean isExt = !StringUtil.isEmpty(ext);
    String name = FileUtil.parseFileName(path);
    switch (type) {
      case "picture":
        ext = isExt ? ext : "png";
        break;
      case "video":
        ext = isExt ? ext : "mp4";
        break;
      case "privateimage":
        ext = isExt ? ext : "png";
        name = id;
        break;
      case "privatevoice":
        ext = isExt ? ext : "mp3";
        name = id;
        break;
      case "privatevideo":
        ext = isExt ? ext : "mp4";
        name = id;
        break;
      // Unknown types get no default extension and keep whatever parseFileExt returned.
      default:
        name = id;
        break;
    }
    name = name + "." + ext;
    // The key depends only on user id, id and extension, not on the original file name, so
    // uploading again with the same id targets the same object.
    String fileKey = com.garlavex.common.Context.self.userId + "/" + id + "." + ext;
    return JsonObject
        .Create(Fields.FileKey, fileKey)
        .append(Fields.FileExt, ext)
        .append(Fields.Bucket, type)
        .append(Fields.FileName, name);
  }

  /**
   * Asks the server whether a file with this name and date is already stored in the bucket. If it
   * is, the upload is completed right here: onUpload is sent with the server's id and uri, the
   * call is answered with that id, and true is emitted so upload stops. Status 0 or an
   * unsuccessful response emits false so upload proceeds; request errors reach the subscriber as
   * onError on the main thread.
   */
  Observable<Boolean> checkCloudFile(String bucket, String id, String name, String date, Result result) {
    return Observable.create(emitter -> {
      JsonObjects files = JsonObjects.VOID();
      JsonObject file = JsonObject.VOID();
      file.append(Fields.Name, name);
      file.append(Fields.Date, date);
      files.add(file);
      HttpClient.checkCloudFiles(bucket, files).subscribe(new Consumer<JsonObject>() {
        @Override
        public void accept(JsonObject response) throws Exception {
          // A missing or failed response is treated as not found, so the file is uploaded anyway.
          if (response == null || !response.isSuccess()) {
            emitter.onNext(false);
            HttpClient.postTrace("ERROR", "HttpClient", "checkCloudFiles", name + "," + "Response Fail");
            return;
          }
          // Only one file was sent, so only the first entry of the response is read.
          JsonObject info = response.getObjects(Fields.Files).get(0);
          int status = info.getInt(Fields.Status);
          if (status == 0) {
            emitter.onNext(false);
            HttpClient.postTrace("INFO", "HttpClient", "checkCloudFiles", name + "," + "NOT EXIST");
            return;
          }
          String key = info.getString(Fields.ID);
          String fileKey = info.getString("uri");
          Map<String, String> callback = new HashMap<>();
          callback.put("result", "success");
          callback.put("fileBucket", bucket);
          callback.put("fileId", key);
          callback.put("fileKey", fileKey);
          callback.put(Fields.Duration, info.getString(Fields.Duration));
          callback.put(Fields.Snapshot, info.getString(Fields.Snapshot));
          // The caller's _id is returned under ID alongside the server's id stored under fileId.
          callback.put(Fields.ID, id);
          uploadCallback(callback, key, result);
          HttpClient.postTrace("INFO", "HttpClient", "checkCloudFiles", fileKey);
          emitter.onNext(true);
        }
      }, new Consumer<Throwable>() {
        @Override
        public void accept(Throwable error) throws Exception {
          HttpClient.postTrace("ERROR", "HttpClient", "checkCloudFiles", error.getMessage());
          onError(emitter, error);
        }
      });
    });
  }

  /**
   * Wraps HttpClient.uploadFinish so every outcome arrives as onNext: a null or unsuccessful
   * response becomes a Fail carrying the server message or a fixed text, and a thrown error
   * becomes a Fail with its localized message. Callers therefore check isSuccess instead of
   * relying on an error consumer.
   */
  Observable<JsonObject> uploadFinish(String bucket, String id, String key, String fileKey, String date, long size, String shotId, int duration) {
    return Observable.create(emitter -> {
      HttpClient.uploadFinish(bucket, id, key, fileKey, date, size, shotId, duration).subscribe(new Consumer<JsonObject>() {
        @Override
        public void accept(JsonObject result) throws Exception {
          if (result == null || !result.isSuccess()) {
            String msg = "upload finished fail.";
            if (result != null) {
              msg = result.message();
            }
            emitter.onNext(JsonObject.Fail(msg));
            return;
          }
          emitter.onNext(result);
        }
      }, new Consumer<Throwable>() {
        @Override
        public void accept(Throwable error) throws Exception {
          emitter.onNext(JsonObject.Fail(error.getLocalizedMessage()));
        }
      });
    });
  }

  /**
   * Uploads the snapshot image at local path key to the picture bucket under a freshly generated
   * ObjectId, then registers it with the server. Size and date are read when this method is
   * called, not at subscription; a missing file gets size 0 and the current time. The emitted
   * object is the server response with ShotId appended, or a Fail for OSS, server or client lookup
   * errors; upload reads its uri as the snapshot key.
   */
  protected Observable<JsonObject> handleUploadSnapshot(String key) {
    String shotId = ObjectId.get().toString();
    JsonObject fileInfo = readFileMeta(key, 0);
    String fileDate = fileInfo.getString(Fields.Date);
    long fileSize = fileInfo.getLong(Fields.Size);
    return Observable.create(emitter -> {
      JsonObject apiFileInfo = parseFile("picture", key, shotId);
      // 上传至OSS
      String bucket = "picture";
      String fileKey = apiFileInfo.getString(Fields.FileKey);
      getOssClient(bucket).subscribe(new Consumer<OSSClient>() {
        @Override
        public void accept(OSSClient ossClient) throws Exception {
          // The OSS bucket name joins the site and the logical bucket, so site "cn" gives
          // "cn-picture".
          String name = com.garlavex.common.Context.self.site + "-" + bucket;
          PutObjectRequest request = new PutObjectRequest(name, fileKey, key);
          request.setMetadata(new ObjectMetadata());
          // The parseFile fields travel with the object as OSS user metadata.
          request.getMetadata().getUserMetadata().putAll((Map) apiFileInfo);

          ossClient.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
              // The snapshot is registered with no snapshot of its own and no duration, hence the
              // empty string and zero.
              HttpClient.uploadFinish(bucket, shotId, key, fileKey, fileDate, fileSize, "", 0).subscribe(new Consumer<JsonObject>() {
                @Override
                public void accept(JsonObject response) throws Exception {
                  // The response is emitted whether or not it succeeded; upload checks isSuccess
                  // before using the appended ShotId and the uri.
                  response.append(Fields.ShotId, shotId);
                  emitter.onNext(response);
                }
              }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) throws Exception {
                  emitter.onNext(JsonObject.Fail(error.getMessage()));
                }
              });
            }

            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
              // Request exception
              if (clientExcepion != null) {
                // Local exception, such as a network exception
                emitter.onNext(JsonObject.Fail(clientExcepion.getMessage()));
              } else if (serviceException != null) {
                // Service exception
                emitter.onNext(JsonObject.Fail(serviceException.getMessage()));
              }
            }
          });
        }
      }, new Consumer<Throwable>() {
        @Override
        public void accept(Throwable error) throws Exception {
          // Client lookup errors become a Fail value, so upload's success consumer sees and
          // reports them.
          emitter.onNext(JsonObject.Fail(error.toString()));
        }
      });
    });
  }

  protected void runOnUiThread(Runnable runnable) {
    // A new Handler per call is enough since it only wraps the main looper.
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  /**
   * Delivers the error to the Rx emitter on the main thread, so the subscriber's error consumer
   * runs there.
   */
  protected void onError(Emitter emitter, Throwable error) {
    runOnUiThread(() -> {
      emitter.onError(error);
    });
  }

  /**
   * MethodChannel.invokeMethod must run on the platform thread, so the onDownload event is posted
   * there.
   */
  protected void downloadCallback(Map<String, String> callback) {
    runOnUiThread(() -> {
      channel.invokeMethod("onDownload", callback);
    });
  }

  /**
   * Upload outcomes reach Dart through this method: onUpload is sent first, then the call is
   * answered with fileId, both in one main-thread task so their order holds.
   */
  protected void uploadCallback(Map<String, String> callback, String fileId, Result result) {
    runOnUiThread(() -> {
      channel.invokeMethod("onUpload", callback);
      result.success(fileId);
    });
  }

  /**
   * Returns size and modification time for the file at path, formatted with the pattern below in
   * the device's default time zone. When the path does not exist, as when raw bytes are uploaded,
   * the given size and the current time are used instead.
   */
  private JsonObject readFileMeta(String path, long size) {
    File file = new File(path);
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    JsonObject fileInfo = JsonObject.VOID();
    if (file.exists()) {
      fileInfo.append(Fields.Size, file.length());
      cal.setTimeInMillis(file.lastModified());
    } else {
      fileInfo.append(Fields.Size, size);
      cal.setTimeInMillis(System.currentTimeMillis());
    }
    fileInfo.append(Fields.Date, simpleDateFormat.format(cal.getTime()));
    return fileInfo;
  }

  /**
   * Handles "upload": reads the arguments, derives size and date from the file or byte array, then
   * checks the server for an existing copy before uploading. The prefilled callback with result
   * fail is only sent when the check or the snapshot upload fails; handleUploadFile builds its own
   * map.
   */
  private void upload(MethodCall call, Result result) {
    String id = call.argument("_id");
    String key = call.argument("fileId");
    String path = call.argument("fileName");
    byte[] data = call.argument("fileData");
    String bucket = call.argument("bucket");
    String shotPath = call.argument(Fields.Snapshot);
    JsonObject fileInfo = readFileMeta(path, data == null ? 0 : data.length);
    // A non-empty fileDate argument wins over the locally derived date, so the duplicate check and
    // the server record use the caller's date.
    String fileDate = StringUtil.isEmpty(call.argument("fileDate")) ? fileInfo.getString(Fields.Date) : call.argument("fileDate").toString();
    long fileSize = fileInfo.getLong(Fields.Size);
    JsonObject callback = JsonObject.Create("result", "fail").append(Fields.ID, id).append("key", key);
    // Duration is optional and defaults to 0; the standard codec delivers integers that fit in 32
    // bits as Integer.
    int duration = call.argument(Fields.Duration) != null ? ((Integer) call.argument(Fields.Duration)).intValue() : 0;
    checkCloudFile(bucket, id, path, fileDate, result).subscribe(new Consumer<Boolean>() {
      @Override
      public void accept(Boolean exists) throws Exception {
        // checkCloudFile has already answered the call for an existing file, so nothing more is
        // done.
        if (exists) {
          return;
        }
        if (!StringUtil.isEmpty(shotPath)) {
          handleUploadSnapshot(shotPath).subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject response) throws Exception {
              if (!response.isSuccess()) {
                callback.append("message", response.getString("message"));
                uploadCallback((Map) callback, key, result);
                return;
              }
              String shotId = response.getString(Fields.ShotId);
              String shotKey = response.getString("uri");
              // The snapshot's server uri is stored with the main file as its snapshot key.
              handleUploadFile(bucket, id, key, path, data, fileDate, fileSize, shotKey, duration, result);
            }
          }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
              callback.append("message", error.toString());
              uploadCallback((Map) callback, key, result);
            }
          });
        } else {
          handleUploadFile(bucket, id, key, path, data, fileDate, fileSize, "", duration, result);
        }
      }
    }, new Consumer<Throwable>() {
      @Override
      public void accept(Throwable error) throws Exception {
        callback.append("message", error.toString());
        uploadCallback((Map) callback, key, result);
      }
    });
  }

  /**
   * Puts the main file into OSS and reports the outcome. The object key and user metadata come
   * from parseFile with key as the id, so the stored name becomes key plus extension. Progress is
   * pushed as onProgress while the put runs; after a successful put the server is told through
   * uploadFinish, and the final onUpload carries success, or fail with a message.
   */
  private void handleUploadFile(String bucket, String id, String key, String path, byte[] data, String fileDate, long fileSize, String shotKey, int duration, Result result) {
    JsonObject apiFileInfo = parseFile(bucket, path, key);
    String fileKey = apiFileInfo.getString("fileKey");
    // One concurrent map serves both progress and final reports; the last progress value therefore
    // also appears in the onUpload map.
    final Map<String, String> callback = new ConcurrentHashMap<>();
    callback.put(Fields.ID, id);
    callback.put("key", key);
    callback.put("fileBucket", bucket);
    callback.put("fileId", key);
    callback.put(Fields.Snapshot, shotKey);
    callback.put("fileKey", fileKey);
    getOssClient(bucket).subscribe(new Consumer<OSSClient>() {
      @Override
      public void accept(OSSClient ossClient) throws Exception {
        String name = com.garlavex.common.Context.self.site + "-" + bucket;
        PutObjectRequest request = null;
        // Without bytes the SDK reads the file at path; with bytes the path is used only for
        // naming and metadata.
        if (data == null) {
          request = new PutObjectRequest(name, fileKey, path);
        } else {
          request = new PutObjectRequest(name, fileKey, data);
        }
        request.setMetadata(new ObjectMetadata());
        request.getMetadata().getUserMetadata().putAll((Map) apiFileInfo);

        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
          @Override
          public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            // A fraction from 0 to 1 sent as text: 512 of 2048 bytes gives "0.25", while a zero
            // total yields NaN or Infinity as float division does.
            float progress = (float) currentSize / totalSize;
            callback.put("progress", String.valueOf(progress));
            runOnUiThread(() -> channel.invokeMethod("onProgress", callback));
          }
        });

        ossClient.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
          @Override
          public void onSuccess(PutObjectRequest request, PutObjectResult putResult) {
            uploadFinish(bucket, key, path, fileKey, fileDate, fileSize, shotKey, duration).subscribe(new Consumer<JsonObject>() {
              @Override
              public void accept(JsonObject response) throws Exception {
                if (response.isSuccess()) {
                  callback.put("result", "success");
                } else {
                  callback.put("result", "fail");
                  callback.put("message", response.getString("message"));
                }
                uploadCallback(callback, key, result);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable error) throws Exception {
                callback.put("result", "fail");
                callback.put("message", error.toString());
                uploadCallback(callback, key, result);
              }
            });
          }

          // Client errors report their message and service errors their raw message; if both are
          // null, only result fail is sent.
          public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
            // Request exception
            callback.put("result", "fail");
            if (clientExcepion != null) {
              // Local exception, such as a network exception
              clientExcepion.printStackTrace();
              callback.put("message", clientExcepion.getMessage());
            } else if (serviceException != null) {
              // Service exception
              callback.put("message", serviceException.getRawMessage());
            }
            // on failure
            uploadCallback(callback, key, result);
          }
        });
      }
    }, new Consumer<Throwable>() {
      @Override
      public void accept(Throwable error) throws Exception {
        // Reached when no client could be built, for example when readOssConfig fails.
        callback.put("result", "fail");
        callback.put("message", error.toString());
        // on failure
        uploadCallback(callback, key, result);
      }
    });
  }

  /**
   * Handles "download": fetches the object at fileKey from the site's bucket and streams it to a
   * file under the directory given by filePath. In each handled outcome the call is answered with
   * the key, so success and failure are told apart only by result in the onDownload map.
   */
  private void download(MethodCall call, Result result) {
    String id = call.argument("_id");
    String bucket = call.argument("bucket");
    String key = call.argument("fileKey");
    // Written on OSS threads while invokeMethod reads it on the main thread, as in upload.
    final Map<String, String> callback = new ConcurrentHashMap<>();
    callback.put("id", id);
    callback.put("key", key);
    callback.put("fileKey", key);
    callback.put("fileBucket", bucket);
    getOssClient(bucket).subscribe(new Consumer<OSSClient>() {
      @Override
      public void accept(OSSClient ossClient) throws Exception {
        String name = com.garlavex.common.Context.self.site + "-" + bucket;
        GetObjectRequest request = new GetObjectRequest(name, key);
        request.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
          @Override
          public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
            float progress = (float) currentSize / totalSize;
            callback.put("progress", String.valueOf(progress));
            runOnUiThread(() -> {
              channel.invokeMethod("onProgress", callback);
            });
          }
        });

        // The key is appended as a relative path, so a key such as "u1/abc.mp4" lands in a u1
        // subfolder; checkDirectory gets the full file path before anything is written.
        String filePath = FileUtil.checkPath(context, call.argument("filePath").toString()) + "/" + key;
        FileUtil.checkDirectory(filePath);
        callback.put("fileName", filePath);
        ossClient.asyncGetObject(request, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
          @Override
          public void onSuccess(GetObjectRequest request, GetObjectResult getResult) {
            // 请求成功
            InputStream inputStream = getResult.getObjectContent();
            // Copies in 2048-byte chunks until read returns -1.
            byte[] buffer = new byte[2048];
            int len;
            OutputStream outStream = null;
            try {
              outStream = new FileOutputStream(filePath);
              while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
              }
              outStream.flush();
              callback.put("result", "success");
              downloadCallback(callback);
              result.success(key);
            } catch (IOException e) {
              e.printStackTrace();
              callback.put("result", "fail");
              callback.put("message", e.getMessage());
              downloadCallback(callback);
              // A write failure still answers the call with the key; the failure shows only in the
              // onDownload map.
              result.success(key);
            } finally {
              // Both streams are closed whether or not the copy succeeded.
              try {
                if (outStream != null) {
                  outStream.close();
                }
                if (inputStream != null) {
                  inputStream.close();
                }
              } catch (IOException e) {
                // close failures are ignored
              }
            }
          }

          @Override
          public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
            // 请求异常
            callback.put("result", "fail");
            if (clientExcepion != null) {
              // 本地异常如网络异常等
              clientExcepion.printStackTrace();
              callback.put("message", clientExcepion.getMessage());
            } else if (serviceException != null) {
              // 服务异常
              callback.put("message", String.valueOf(serviceException.getStatusCode()));
            }
            // on failure
            downloadCallback(callback);
            result.success(key);
          }
        });
      }
    }, new Consumer<Throwable>() {
      @Override
      public void accept(Throwable error) throws Exception {
        // Reached when no client could be built for the bucket; the download is reported as failed
        // with the error text.
        callback.put("result", "fail");
        callback.put("message", error.toString());
        // on failure
        downloadCallback(callback);
        result.success(key);
      }
    });
  }

  /**
   * Forwards each reply to the wrapped Result through a main-looper Handler, so replies made on
   * the background queue or SDK threads reach Flutter on the platform thread.
   */
  private static class MethodResultWrapper implements Result {
    private Result methodResult;
    private Handler handler;

    MethodResultWrapper(Result result) {
      methodResult = result;
      handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void success(final Object result) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          methodResult.success(result);
        }
      });
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          methodResult.error(errorCode, errorMessage, errorDetails);
        }
      });
    }

    @Override
    public void notImplemented() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          methodResult.notImplemented();
        }
      });
    }
  }
}
