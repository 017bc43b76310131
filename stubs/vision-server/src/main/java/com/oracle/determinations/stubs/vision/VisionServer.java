// Small working replacement of the cloud vision service that the mobile app's business-card scan calls
// (008 CardReader), for runs and tests on this machine's loopback: HTTPS on 127.0.0.1 with the certificate
// shipped in vision-server.p12 (made with keytool for 127.0.0.1 and localhost). POST <any path>?key=<key>
// with {"requests":[{"image":{"content":<base64>},"features":[{"type":"TEXT_DETECTION"}]}]} answers
// {"responses":[{"textAnnotations":[{"locale":"en","description":<text>}],"fullTextAnnotation":{"text":<text>}}]},
// the text read from the image by Debian's tesseract-ocr (the tesseract command, English), one line of text a line.
package com.oracle.determinations.stubs.vision;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisionServer {
  /** The key store of the server's certificate and key, shipped with the server. */
  public static final String KEY_STORE = "/vision-server.p12";
  private static final char[] KEY_STORE_PASSWORD = "loopback".toCharArray();

  private HttpsServer server;

  /** Starts listening on 127.0.0.1 at the port given (0: a free port). */
  public synchronized VisionServer start(int port) throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore(), KEY_STORE_PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  public synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The URL the app posts its text detection requests to. */
  public String getUrl() {
    return "https://127.0.0.1:" + getPort() + "/v1/images:annotate";
  }

  /** A TLS context that trusts this server's certificate, for a client of the server. */
  public static SSLContext trustingContext() throws Exception {
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
    return context;
  }

  private static KeyStore keyStore() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = VisionServer.class.getResourceAsStream(KEY_STORE)) {
      store.load(in, KEY_STORE_PASSWORD);
    }
    return store;
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JSONObject reply;
    try {
      String query = exchange.getRequestURI().getRawQuery();
      if (!"POST".equals(exchange.getRequestMethod())) {
        status = 405;
        reply = error(status, "Only POST is served");
      } else if (query == null || !query.matches("(.*&)?key=[^&]+.*")) {
        status = 400;
        reply = error(status, "API key not valid. Please pass a valid API key.");
      } else {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray responses = new JSONArray();
        JSONArray requests = body.getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
          responses.put(annotate(requests.getJSONObject(i)));
        }
        reply = new JSONObject().put("responses", responses);
      }
    } catch (IOException e) {
      // An image that tesseract cannot read fails the whole call with 500 here, where the cloud
      // service answers the other images and puts the error in that image's own entry of
      // responses.
      status = 500;
      reply = error(status, "Text detection failed: " + e.getMessage());
    } catch (Exception e) {
      status = 400;
      reply = error(status, "Invalid request: " + e.getMessage());
    }
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The answer to one request: the text of its image when it asks for text detection. */
  private static JSONObject annotate(JSONObject request) throws IOException, InterruptedException {
    JSONObject response = new JSONObject();
    JSONArray features = request.optJSONArray("features");
    boolean textDetection = false;
    for (int i = 0; features != null && i < features.length(); i++) {
      textDetection |= "TEXT_DETECTION".equals(features.getJSONObject(i).optString("type"));
    }
    // Any feature other than TEXT_DETECTION, DOCUMENT_TEXT_DETECTION included, gets an empty entry
    // in this stub; the cloud service runs it.
    if (!textDetection) {
      return response;
    }
    String text = readText(Base64.getMimeDecoder().decode(request.getJSONObject("image").getString("content")));
    if (!text.isEmpty()) {
      // The locale is always "en" and only the whole-text annotation is given, with no per-word
      // annotations or bounding boxes, and fullTextAnnotation holds only the text, without pages
      // or blocks.
      response.put("textAnnotations", new JSONArray().put(new JSONObject().put("locale", "en").put("description", text)));
      response.put("fullTextAnnotation", new JSONObject().put("text", text));
    }
    return response;
  }

  /** Runs tesseract on an image; its lines of text, blank lines left out. */
  static String readText(byte[] image) throws IOException, InterruptedException {
    File file = File.createTempFile("vision", ".img");
    try {
      Files.write(file.toPath(), image);
      Process process;
      try {
        process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "eng")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      } catch (IOException e) {
        throw new IOException("the tesseract command (Debian's tesseract-ocr) cannot be run: " + e.getMessage(), e);
      }
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
        process.destroy();
        throw new IOException("tesseract could not read the image");
      }
      StringBuilder text = new StringBuilder();
      for (String line : output.split("\\R")) {
        if (!line.replace("\f", "").trim().isEmpty()) {
          text.append(line.replace("\f", "").trim()).append('\n');
        }
      }
      return text.toString();
    } finally {
      file.delete();
    }
  }

  private static JSONObject error(int code, String message) {
    return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
  }

  /** Runs the server alone: VisionServer [--port n]. */
  public static void main(String[] args) throws Exception {
    int port = args.length == 2 && "--port".equals(args[0]) ? Integer.parseInt(args[1]) : 0;
    VisionServer server = new VisionServer().start(port);
    System.out.println("vision service on " + server.getUrl());
  }
}
