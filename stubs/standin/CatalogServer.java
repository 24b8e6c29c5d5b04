/*
 * Stand-in for the boot animation catalog backend, which cannot be had here: the hosts
 * bootanimations.example, api.bootanims.example, dl.bootanims.example and catalog.example.
 *
 * At start it makes a few real boot animation zips (desc.txt + PNG frames of several sizes, some
 * with a background colour, one with audio.wav) and serves, computed from those files:
 *   https://bootanimations.example/api/?animations                         the list (JSON for BootAnimation)
 *   http://api.bootanims.example/api/?download&md5sum=MD5&filename=NAME    bootanimation.zip, update.zip, cyanogenmod.apk
 *   http://dl.bootanims.example/bootanimations/MD5/FILE                    thumbnail-crop-256x256.png, frame.png,
 *                                                                          animation.gif, animation_300w.gif
 *   https://catalog.example/animations?id=MD5                              one animation's JSON
 * The zips and images also answer a byte range (Range: bytes=N- gives 206, a start past the end
 * 416), so that a download cut short resumes. Anything else gets 404.
 * It listens on 127.0.0.1 ports 80 (http) and 443 (https); stubs/hosts
 * (-Djdk.net.hosts.file) points the four hosts there. The https key is target/standin/keystore.p12
 * (-Dcatalog.keystore), made by keytool at build time; the JVM trusts it through
 * -Djavax.net.ssl.trustStore=target/standin/truststore.p12 (both set in surefire's argLine, with
 * -Drobolectric.conscryptMode=OFF: Conscrypt, put first among the JVM's providers, breaks the JDK's
 * own TLS server classes).
 *
 * Usage (tests and the start command):
 *   standin.CatalogServer.ensureStarted();   // in @Before; starts it once per JVM; reuses a port
 *                                            // already served by an earlier test JVM's stand-in
 *   standin.CatalogServer.stop();            // e.g. to see the app's error state; ensureStarted() again after
 * Both work from inside Robolectric's sandbox: the calls go to the one copy of this class that the
 * JVM's system class loader holds, so every test class shares one server.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CatalogServer {

  public static final String ADDRESS = "127.0.0.1";
  public static final int HTTP_PORT = 80;
  public static final int HTTPS_PORT = 443;

  private static final long ZIP_TIME = 1483228800000L; // fixed, so every run makes the same md5s

  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "catalog-stand-in");
      thread.setDaemon(true);
      return thread;
    }
  });

  private static List<Animation> catalog;
  private static HttpServer http;
  private static HttpsServer https;

  private CatalogServer() {
  }

  /** Starts the stand-in unless it already runs (in this JVM or, on the same ports, in another). */
  public static void ensureStarted() {
    shared("start");
  }

  /** Stops the stand-in this JVM started. */
  public static void stop() {
    shared("halt");
  }

  private static void shared(String name) {
    try {
      Class<?> c = CatalogServer.class;
      try {
        c = ClassLoader.getSystemClassLoader().loadClass(CatalogServer.class.getName());
      } catch (ClassNotFoundException notThere) {
        // only this copy exists
      }
      Method method = c.getDeclaredMethod(name);
      method.setAccessible(true);
      method.invoke(null);
    } catch (Exception e) {
      throw new IllegalStateException("catalog stand-in: " + name + " failed", e);
    }
  }

  private static synchronized void start() throws Exception {
    if (catalog == null) {
      catalog = makeCatalog();
    }
    InetAddress loopback = InetAddress.getByName(ADDRESS);
    if (http == null) {
      try {
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
        http.createContext("/", new Handler());
        http.setExecutor(EXECUTOR);
        http.start();
      } catch (BindException taken) {
        http = null; // an earlier test JVM's stand-in serves this port: use it
      }
    }
    if (https == null) {
      try {
        https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", new Handler());
        https.setExecutor(EXECUTOR);
        https.start();
      } catch (BindException taken) {
        https = null;
      }
    }
  }

  private static synchronized void halt() {
    if (http != null) {
      http.stop(0);
      http = null;
    }
    if (https != null) {
      https.stop(0);
      https = null;
    }
  }

  private static SSLContext sslContext() throws Exception {
    String path = System.getProperty("catalog.keystore", "target/standin/keystore.p12");
    char[] password = System.getProperty("catalog.keystore.password", "changeit").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(path))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
    kmf.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  // ---------------------------------------------------------------------------------------------
  // the catalog

  /** One served animation: its JSON fields and the files made from its zip. */
  static final class Animation {
    final Map<String, Object> json = new LinkedHashMap<>();
    final Map<String, byte[]> downloads = new LinkedHashMap<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    String md5;
  }

  private static List<Animation> makeCatalog() throws Exception {
    List<Animation> list = new ArrayList<>();
    // name, author, category, tags, width, height, fps, colour (null: none in desc.txt), frames, sound, downloads
    list.add(make(1, "Nexus Glow", "jrummy", "Android", new String[]{"nexus", "glow", "android"},
        320, 480, 15, null, 6, false, 5200));
    list.add(make(2, "Red Sunset", "skyline", "Nature", new String[]{"sunset", "sky", "red"},
        480, 800, 12, "#ff4400", 5, false, 3100));
    list.add(make(3, "Ocean Waves", "seaside", "Nature", new String[]{"ocean", "water", "waves"},
        720, 1280, 10, "#003366", 4, true, 4700));
    list.add(make(4, "Galaxy Spin", "cosmos", "Space", new String[]{"stars", "galaxy", "space"},
        1080, 1920, 8, null, 4, false, 900));
    list.add(make(5, "Retro Pixels", "8bit", "Games", new String[]{"retro", "pixel", "arcade"},
        240, 320, 10, "#222222", 6, false, 1800));
    return list;
  }

  private static Animation make(int n, String name, String author, String category, String[] tags,
                                int width, int height, int fps, String color, int frames,
                                boolean sound, long downloads) throws Exception {
    Color background = color == null ? Color.BLACK : Color.decode(color);
    Color accent = Color.getHSBColor(n / 5f, 0.8f, 1f);

    // frames: part0 plays once, part1 loops; the last frame of each part is the largest file
    List<BufferedImage> images = new ArrayList<>();
    Map<String, byte[]> entries = new LinkedHashMap<>();
    StringBuilder desc = new StringBuilder();
    desc.append(width).append(' ').append(height).append(' ').append(fps).append('\n');
    desc.append("p 1 0 part0").append(color == null ? "" : " " + color).append('\n');
    desc.append("p 0 0 part1").append(color == null ? "" : " " + color).append('\n');
    entries.put("desc.txt", desc.toString().getBytes(StandardCharsets.US_ASCII));
    for (int i = 0; i < frames; i++) {
      BufferedImage frame = frame(width, height, background, accent, i, frames);
      images.add(frame);
      String part = i < frames / 2 ? "part0" : "part1";
      entries.put(String.format("%s/%05d.png", part, i), png(frame));
    }
    if (sound) {
      entries.put("part0/audio.wav", wav(440, 8000, 4000));
      entries.put("audio.wav", wav(440, 8000, 4000));
    }
    byte[] zip = storedZip(entries);

    Animation animation = new Animation();
    animation.md5 = md5(zip);
    animation.downloads.put("bootanimation.zip", zip);
    Map<String, byte[]> flashable = new LinkedHashMap<>();
    flashable.put("META-INF/com/google/android/updater-script", ("ui_print(\"Installing " + name + "\");\n"
        + "mount(\"ext4\", \"EMMC\", \"/dev/block/platform/msm_sdcc.1/by-name/system\", \"/system\");\n"
        + "package_extract_file(\"system/media/bootanimation.zip\", \"/system/media/bootanimation.zip\");\n"
        + "set_perm(0, 0, 0644, \"/system/media/bootanimation.zip\");\nunmount(\"/system\");\n")
        .getBytes(StandardCharsets.US_ASCII));
    flashable.put("system/media/bootanimation.zip", zip);
    animation.downloads.put("update.zip", storedZip(flashable));
    Map<String, byte[]> theme = new LinkedHashMap<>();
    theme.put("assets/bootanimation/bootanimation.zip", zip);
    animation.downloads.put("cyanogenmod.apk", storedZip(theme));

    BufferedImage largest = images.get(images.size() - 1);
    animation.images.put("frame.png", png(largest));
    animation.images.put("thumbnail-crop-256x256.png", png(thumbnail(largest, 256)));
    animation.images.put("animation.gif", gif(images, 1000 / fps, Math.min(width, 480)));
    animation.images.put("animation_300w.gif", gif(images, 1000 / fps, 300));

    Map<String, Object> json = animation.json;
    json.put("id", (long) n);
    json.put("anim_id", 100 + n);
    json.put("author", author);
    json.put("name", name);
    json.put("category", category);
    json.put("tags", tags);
    json.put("md5", animation.md5);
    json.put("size", (long) zip.length);
    json.put("image_count", frames);
    json.put("has_sound", sound);
    json.put("bg_color", color == null ? "#000000" : color);
    json.put("width", width);
    json.put("height", height);
    json.put("actual_width", largest.getWidth());
    json.put("actual_height", largest.getHeight());
    json.put("fps", fps);
    json.put("image_suffix", "png");
    json.put("download_count", downloads);
    json.put("date_added", ZIP_TIME + n * 86400000L); // milliseconds, as DateFormat reads it
    return animation;
  }

  /** A frame: the background with a growing disc and a bar that shows the frame's place. */
  private static BufferedImage frame(int width, int height, Color background, Color accent, int i, int count) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(background);
    g.fillRect(0, 0, width, height);
    int d = Math.min(width, height) * (i + 2) / (count + 2);
    g.setColor(accent);
    g.fillOval((width - d) / 2, (height - d) / 2, d, d);
    g.setColor(Color.WHITE);
    g.fillRect(0, height - height / 20, width * (i + 1) / count, height / 20);
    g.dispose();
    return image;
  }

  private static BufferedImage thumbnail(BufferedImage source, int size) {
    int side = Math.min(source.getWidth(), source.getHeight());
    BufferedImage crop = source.getSubimage((source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
    return scaled(crop, size, size);
  }

  private static BufferedImage scaled(BufferedImage source, int width, int height) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(source, 0, 0, width, height, null);
    g.dispose();
    return image;
  }

  private static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** An endlessly looping GIF of the frames, scaled to the given width. */
  private static byte[] gif(List<BufferedImage> frames, int delayMs, int width) throws IOException {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
      writer.setOutput(ios);
      writer.prepareWriteSequence(null);
      for (BufferedImage frame : frames) {
        int height = Math.max(1, frame.getHeight() * width / frame.getWidth());
        BufferedImage small = scaled(frame, width, height);
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(small), null);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "FALSE");
        control.setAttribute("delayTime", Integer.toString(Math.max(1, delayMs / 10)));
        control.setAttribute("transparentColorIndex", "0");
        root.appendChild(control);
        IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
        IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
        loop.setAttribute("applicationID", "NETSCAPE");
        loop.setAttribute("authenticationCode", "2.0");
        loop.setUserObject(new byte[]{1, 0, 0});
        extensions.appendChild(loop);
        root.appendChild(extensions);
        metadata.setFromTree(format, root);
        writer.writeToSequence(new IIOImage(small, null, metadata), null);
      }
      writer.endWriteSequence();
    } finally {
      writer.dispose();
    }
    return out.toByteArray();
  }

  /** A mono 16-bit PCM WAV with a sine tone. */
  private static byte[] wav(int hz, int rate, int samples) {
    int dataSize = samples * 2;
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
    b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
    b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
    for (int i = 0; i < samples; i++) {
      b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
    }
    return b.array();
  }

  /** Boot animations must be stored, not deflated. */
  private static byte[] storedZip(Map<String, byte[]> entries) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.setMethod(ZipOutputStream.STORED);
      for (Map.Entry<String, byte[]> e : entries.entrySet()) {
        ZipEntry entry = new ZipEntry(e.getKey());
        CRC32 crc = new CRC32();
        crc.update(e.getValue());
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(e.getValue().length);
        entry.setCompressedSize(e.getValue().length);
        entry.setCrc(crc.getValue());
        entry.setTime(ZIP_TIME);
        zip.putNextEntry(entry);
        zip.write(e.getValue());
        zip.closeEntry();
      }
    }
    return out.toByteArray();
  }

  private static String md5(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
  }

  // ---------------------------------------------------------------------------------------------
  // serving

  private static final class Handler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
      try {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Gson gson = new Gson();
        if (host.equals("bootanimations.example") && path.equals("/api/") && query.containsKey("animations")) {
          List<Map<String, Object>> list = new ArrayList<>();
          for (Animation animation : catalog) {
            list.add(animation.json);
          }
          send(exchange, 200, "application/json", gson.toJson(list).getBytes(StandardCharsets.UTF_8));
          return;
        }
        if (host.equals("catalog.example") && path.equals("/animations")) {
          Animation animation = find(query.get("id"));
          if (animation != null) {
            send(exchange, 200, "application/json", gson.toJson(animation.json).getBytes(StandardCharsets.UTF_8));
            return;
          }
        }
        if (host.equals("api.bootanims.example") && path.equals("/api/") && query.containsKey("download")) {
          Animation animation = find(query.get("md5sum"));
          byte[] file = animation == null ? null : animation.downloads.get(query.get("filename"));
          if (file != null) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + query.get("filename") + "\"");
            sendFile(exchange, query.get("filename").endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/zip", file);
            return;
          }
        }
        if (host.equals("dl.bootanims.example") && path.startsWith("/bootanimations/")) {
          String[] parts = path.substring("/bootanimations/".length()).split("/");
          Animation animation = parts.length == 2 ? find(parts[0]) : null;
          byte[] image = animation == null ? null : animation.images.get(parts[1]);
          if (image != null) {
            sendFile(exchange, parts[1].endsWith(".gif") ? "image/gif" : "image/png", image);
            return;
          }
        }
        send(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
      } finally {
        exchange.close();
      }
    }

    private static Animation find(String md5) {
      for (Iterator<Animation> it = catalog.iterator(); md5 != null && it.hasNext(); ) {
        Animation animation = it.next();
        if (animation.md5.equals(md5)) {
          return animation;
        }
      }
      return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
      Map<String, String> map = new LinkedHashMap<>();
      if (raw != null) {
        for (String pair : raw.split("&")) {
          int eq = pair.indexOf('=');
          String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
          map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
      }
      return map;
    }

    /** Sends a served file whole, or as a file server does the part that "Range: bytes=N-[M]" asks for. */
    private static void sendFile(HttpExchange exchange, String type, byte[] file) throws IOException {
      exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
      Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
      if (!range.matches()) {
        send(exchange, 200, type, file);
      } else if (Long.parseLong(range.group(1)) >= file.length) {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
        send(exchange, 416, "text/plain", "Range not satisfiable".getBytes(StandardCharsets.UTF_8));
      } else {
        int start = Integer.parseInt(range.group(1));
        int end = range.group(2).isEmpty() ? file.length - 1 : (int) Math.min(Long.parseLong(range.group(2)), file.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        send(exchange, 206, type, Arrays.copyOfRange(file, start, end + 1));
      }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }
}
