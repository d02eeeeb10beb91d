package org.apache.cordova.ionic_inappbrowser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the three feedback servers, which can't be reached from here: the dashboard's
 * token exchange (auth/view), the apps API's feedback records (apps/feedback) and the screenshot
 * bucket's presigned POST (bucket/). One loopback HTTP server on a free port serves all three.
 */
public class IonicServersStub {
  private final HttpServer server;
  private final File bucket;
  private final Map<String, List<String>> dashTokens = new ConcurrentHashMap<>();
  private final Map<String, String> viewTokens = new ConcurrentHashMap<>();
  private final Map<String, JsonObject> presignedFields = new ConcurrentHashMap<>();
  /** The stored feedback records by id. */
  public final Map<String, JsonObject> feedback = new ConcurrentHashMap<>();
  private final Map<String, String> feedbackTokens = new ConcurrentHashMap<>();

  /** Starts the servers; dashToken may ask for view tokens of the given apps. */
  public IonicServersStub(File bucket, String dashToken, String... appIds) throws IOException {
    this.bucket = bucket;
    dashTokens.put(dashToken, Arrays.asList(appIds));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/auth/view", this::authView);
    server.createContext("/apps/feedback", this::feedback);
    server.createContext("/bucket/", this::upload);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public String bucketUrl() {
    return url() + "bucket/";
  }

  public void stop() {
    server.stop(0);
  }

  private void authView(HttpExchange exchange) throws IOException {
    String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    List<String> apps = auth.startsWith("Token ") ? dashTokens.get(auth.substring(6)) : null;
    JsonObject body = readJson(exchange);
    String appId = body != null && body.has("app_id") ? body.get("app_id").getAsString() : null;
    if (apps == null || !apps.contains(appId)) {
      send(exchange, 401, answer("error", answer("message", new JsonPrimitive("Invalid dashboard token or app."))));
      return;
    }
    String token = UUID.randomUUID().toString();
    viewTokens.put(token, appId);
    send(exchange, 200, answer("token", new JsonPrimitive(token)));
  }

  private void feedback(HttpExchange exchange) throws IOException {
    String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    JsonObject body = readJson(exchange);
    if (!viewTokens.containsKey(token)) {
      send(exchange, 401, detail("Authentication credentials were not provided."));
    } else if (path.equals("/apps/feedback") && method.equals("POST")) {
      String description = body != null && body.has("description") ? body.get("description").getAsString() : "";
      if (description.isEmpty()) {
        send(exchange, 400, answer("error", new JsonPrimitive("A description is required.")));
        return;
      }
      JsonObject record = new JsonObject();
      String id = UUID.randomUUID().toString();
      record.addProperty("id", id);
      record.addProperty("app_id", viewTokens.get(token));
      record.addProperty("description", description);
      record.add("device_info", body.get("device_info"));
      feedback.put(id, record);
      feedbackTokens.put(id, token);
      System.out.println(record);
      JsonObject data = record.deepCopy();
      String query = String.valueOf(exchange.getRequestURI().getQuery());
      if (query.contains("fields=screenshot_post")) {
        JsonObject fields = new JsonObject();
        String key = UUID.randomUUID() + ".jpg";
        fields.addProperty("key", key);
        fields.addProperty("policy", UUID.randomUUID().toString());
        presignedFields.put(key, fields);
        JsonObject post = new JsonObject();
        post.addProperty("url", bucketUrl());
        post.add("fields", fields);
        data.add("screenshot_post", post);
      }
      send(exchange, 200, answer("data", data));
    } else if (path.startsWith("/apps/feedback/") && method.equals("PATCH")) {
      String id = path.substring("/apps/feedback/".length());
      JsonObject record = feedback.get(id);
      if (record == null || !token.equals(feedbackTokens.get(id))) {
        send(exchange, 404, detail("Not found."));
        return;
      }
      record.add("screenshot", body.get("screenshot"));
      System.out.println(record);
      send(exchange, 200, answer("data", record));
    } else {
      send(exchange, 405, detail("Method not allowed."));
    }
  }

  /** A multipart form: the issued fields of one key, then the file part last. */
  private void upload(HttpExchange exchange) throws IOException {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    int boundaryAt = type.indexOf("boundary=");
    // ISO-8859-1 keeps every byte as one char, so the file part can be turned back into bytes.
    String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    JsonObject form = new JsonObject();
    String file = null;
    if (boundaryAt >= 0) {
      String[] parts = body.split("\r\n--" + Pattern.quote(type.substring(boundaryAt + 9)) + "(--)?\r\n");
      for (int i = 1; i < parts.length && file == null; i++) {
        int headersEnd = parts[i].indexOf("\r\n\r\n");
        String headers = parts[i].substring(0, Math.max(headersEnd, 0));
        String name = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
        String value = parts[i].substring(headersEnd + 4);
        if (name.equals("file") && i == parts.length - 1) {
          file = value;
        } else {
          form.addProperty(name, value);
        }
      }
    }
    String key = form.has("key") ? form.get("key").getAsString() : "";
    if (file == null || !form.equals(presignedFields.get(key))) {
      send(exchange, 403, detail("Invalid upload."));
      return;
    }
    presignedFields.remove(key);
    Files.write(new File(bucket, key).toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
    System.out.println("saved " + new File(bucket, key));
    exchange.sendResponseHeaders(204, -1);
    exchange.close();
  }

  private static JsonObject readJson(HttpExchange exchange) throws IOException {
    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    try {
      return JsonParser.parseString(text).getAsJsonObject();
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static JsonObject detail(String message) {
    return answer("detail", new JsonPrimitive(message));
  }

  /** A JSON object of one member. */
  private static JsonObject answer(String name, JsonElement value) {
    JsonObject answer = new JsonObject();
    answer.add(name, value);
    return answer;
  }

  private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
