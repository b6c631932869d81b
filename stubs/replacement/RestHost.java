// Replacement for the app's REST host and for Aliyun OSS, which can't be had here: one small HTTP
// server on this machine that keeps its state in memory. REST routes are POSTs of JSON; OSS
// objects are PUT and GET at /<bucket>/<key> (path style), for the buckets it was made with.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.types.ObjectId;
import org.x3.json.JsonObject;
import org.x3.json.JsonObjects;
import org.x3.json.JsonUtil;

public class RestHost {
  private final HttpServer server;
  private final Set<String> buckets = ConcurrentHashMap.newKeySet();
  /** OSS objects by "<bucket>/<key>". */
  public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
  /** Files registered with fileDrive/addFile. */
  public final List<JsonObject> files = new CopyOnWriteArrayList<>();
  /** Trace events posted to Diagnostic/tracelog, each with the request's cookieId header. */
  public final List<JsonObject> traces = new CopyOnWriteArrayList<>();
  /** Security tokens issued, by access key id. */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();

  public RestHost(String... buckets) throws IOException {
    this.buckets.addAll(Arrays.asList(buckets));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** "127.0.0.1:PORT", what the app takes as restHost. */
  public String address() {
    return "127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath().substring(1);
      byte[] body = exchange.getRequestBody().readAllBytes();
      if ("POST".equals(exchange.getRequestMethod())) {
        JsonObject reply = rest(path, JsonUtil.parse(new String(body, StandardCharsets.UTF_8)), exchange);
        send(exchange, 200, reply.toJson().getBytes(StandardCharsets.UTF_8));
      } else {
        oss(exchange, path, body);
      }
    } catch (RuntimeException e) {
      send(exchange, 500, ("<html>" + e + "</html>").getBytes(StandardCharsets.UTF_8));
    }
  }

  private JsonObject rest(String route, JsonObject param, HttpExchange exchange) {
    switch (route) {
      case "oss/readOssConfig":
        return success().append("endPoint", "http://" + address());
      case "oss/readAccessToken":
      case "oss/readVodAccessToken":
        return token();
      case "fileDrive/checkFiles":
        JsonObjects answers = JsonObjects.VOID();
        for (JsonObject asked : param.getObjects("files")) {
          JsonObject stored = findFile(asked.getString("name"), asked.getString("date"));
          JsonObject answer = JsonObject.Create("name", asked.getString("name")).append("date", asked.getString("date"));
          if (stored == null) {
            answer.append("status", 0);
          } else {
            answer.append("status", 1).append("id", stored.getString("id")).append("uri", stored.getString("uri"))
                .append("duration", stored.get("duration")).append("snapshot", stored.getString("snapshot"));
          }
          answers.add(answer);
        }
        return success().append("files", answers);
      case "fileDrive/addFile":
        JsonObject file = (JsonObject) param.get("file");
        if (file == null) return JsonObject.Fail("file is missing");
        files.add(file);
        return success().append("id", file.getString("id")).append("uri", file.getString("uri"));
      case "Diagnostic/tracelog":
        param.append("cookieIdHeader", exchange.getRequestHeaders().getFirst("cookieId"));
        traces.add(param);
        System.out.println("tracelog: " + param.toJson());
        return success();
      default:
        return JsonObject.Fail("no route " + route);
    }
  }

  private JsonObject findFile(String name, String date) {
    for (JsonObject file : files) {
      if (name.equals(file.getString("name")) && date.equals(file.getString("date"))) return file;
    }
    return null;
  }

  private JsonObject token() {
    String accessKeyId = "STS." + UUID.randomUUID().toString().replace("-", "");
    String securityToken = UUID.randomUUID().toString();
    tokens.put(accessKeyId, securityToken);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return success().append("accessKeyId", accessKeyId)
        .append("accessKeySecret", UUID.randomUUID().toString())
        .append("securityToken", securityToken)
        .append("expire", format.format(new Date(System.currentTimeMillis() + 3600_000L)));
  }

  private static JsonObject success() {
    return JsonObject.Create("isSucess", true);
  }

  private void oss(HttpExchange exchange, String path, byte[] body) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String accessKeyId = authorization == null ? "" : authorization.replaceFirst("^OSS ([^:]*):.*$", "$1");
    String bucket = path.split("/", 2)[0];
    // Only the key id and the security token are compared: the signature is never verified and the
    // expire time is never checked, where OSS answers 403 to a bad signature or an expired token.
    if (!tokens.containsKey(accessKeyId)
        || !tokens.get(accessKeyId).equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) {
      ossError(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
    } else if (!buckets.contains(bucket)) {
      ossError(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
    } else if ("PUT".equals(exchange.getRequestMethod())) {
      objects.put(path, body);
      // A successful PUT here carries no ETag or x-oss-request-id header, both of which OSS sends.
      send(exchange, 200, new byte[0]);
    } else if (objects.containsKey(path)) {
      send(exchange, 200, objects.get(path));
    } else {
      ossError(exchange, 404, "NoSuchKey", "The specified key does not exist.");
    }
  }

  private static void ossError(HttpExchange exchange, int status, String code, String message) throws IOException {
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
        + "</Message><RequestId>" + new ObjectId() + "</RequestId><HostId>127.0.0.1</HostId></Error>";
    exchange.getResponseHeaders().add("Content-Type", "application/xml");
    exchange.getResponseHeaders().add("x-oss-request-id", new ObjectId().toString());
    send(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
