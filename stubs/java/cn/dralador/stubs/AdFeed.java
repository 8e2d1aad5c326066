// Stands in for the ad feed the 我的 tab reads: https://www.adfeed.example/dsad.json and the
// pictures on https://img.adfeed.example/, served to the app's own HttpURLConnection from the
// files in stubs/resources/adfeed/ (on the class path as adfeed/...). Any other https host goes to
// the JDK's normal handler. Installed once per JVM: URL.setURLStreamHandlerFactory can be set
// only once.
package cn.dralador.stubs;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class AdFeed {
  static final String FEED_HOST = "www.adfeed.example";
  static final String PICTURE_HOST = "img.adfeed.example";
  private static final String INSTALLED = "cn.dralador.stubs.adfeed.installed";

  private AdFeed() {}

  @SuppressWarnings("deprecation")
  static synchronized void install() {
    // A system property, not a static field: each Robolectric sandbox loads this class again, but
    // the factory belongs to the JVM.
    if (System.getProperty(INSTALLED) != null) return;
    System.setProperty(INSTALLED, "true");
    final URL fallback;
    try {
      // Made before the factory is set, so it holds the JDK's own https handler; a URL made with
      // it as context inherits that handler.
      fallback = new URL("https://fallback.invalid/");
    } catch (IOException err) {
      throw new IllegalStateException(err);
    }
    try {
      URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(fallback) : null);
    } catch (Error alreadySet) {
      System.err.println("[adfeed] another URLStreamHandlerFactory is set; the ad feed is not served: " + alreadySet);
    }
  }

  /** The resource a URL maps to, or null when its host is not the ad feed's. */
  static String resourceFor(URL url) {
    String host = url.getHost() == null ? "" : url.getHost().toLowerCase(java.util.Locale.ROOT);
    String path = url.getPath() == null ? "" : url.getPath();
    if (FEED_HOST.equals(host)) return "/dsad.json".equals(path) ? "adfeed/dsad.json" : "";
    if (PICTURE_HOST.equals(host)) {
      String name = path.substring(path.lastIndexOf('/') + 1);
      return name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".") ? "adfeed/" + name : "";
    }
    return null;
  }

  private static final class Handler extends URLStreamHandler {
    private final URL fallback;

    Handler(URL fallback) {
      this.fallback = fallback;
    }

    @SuppressWarnings("deprecation")
    @Override protected URLConnection openConnection(URL url) throws IOException {
      String resource = resourceFor(url);
      if (resource == null) return new URL(fallback, url.toExternalForm()).openConnection();
      return new Served(url, resource);
    }

    @SuppressWarnings("deprecation")
    @Override protected URLConnection openConnection(URL url, java.net.Proxy proxy) throws IOException {
      String resource = resourceFor(url);
      if (resource == null) return new URL(fallback, url.toExternalForm()).openConnection(proxy);
      return new Served(url, resource);
    }
  }

  /** A GET answered from a class path resource: 200 with its bytes, or 404. */
  private static final class Served extends HttpURLConnection {
    private final String resource;
    private byte[] body;

    Served(URL url, String resource) {
      super(url);
      this.resource = resource;
    }

    @Override public void connect() throws IOException {
      if (connected) return;
      connected = true;
      if (resource.isEmpty()) {
        responseCode = HTTP_NOT_FOUND;
        responseMessage = "Not Found";
        return;
      }
      try (InputStream in = AdFeed.class.getClassLoader().getResourceAsStream(resource)) {
        if (in == null) {
          responseCode = HTTP_NOT_FOUND;
          responseMessage = "Not Found";
          return;
        }
        body = in.readAllBytes();
      }
      responseCode = HTTP_OK;
      responseMessage = "OK";
    }

    @Override public int getResponseCode() throws IOException {
      connect();
      return responseCode;
    }

    @Override public InputStream getInputStream() throws IOException {
      connect();
      if (body == null) throw new FileNotFoundException(url.toString());
      return new ByteArrayInputStream(body);
    }

    @Override public String getContentType() {
      return resource.endsWith(".json") ? "application/json; charset=utf-8"
          : resource.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    @Override public long getContentLengthLong() {
      try {
        connect();
      } catch (IOException err) {
        return -1;
      }
      return body == null ? -1 : body.length;
    }

    @Override public int getContentLength() {
      return (int) getContentLengthLong();
    }

    @Override public String getHeaderField(String name) {
      if ("Content-Type".equalsIgnoreCase(name)) return getContentType();
      if ("Content-Length".equalsIgnoreCase(name)) return String.valueOf(getContentLengthLong());
      return null;
    }

    @Override public void disconnect() {}

    @Override public boolean usingProxy() {
      return false;
    }
  }
}
