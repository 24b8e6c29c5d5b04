/*
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif): the served AAR decodes
 * with a native library built for Android, which cannot load on this JVM. This one decodes the GIF
 * for real with the JDK's image reader: every frame is composed on the logical screen (offsets,
 * transparency and disposal methods), and is handed out as an android.graphics.Bitmap.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * Unlike the library's GifDrawable, which extends android.graphics.drawable.Drawable, this class
 * extends nothing, so it cannot be set on a view or drawn.
 */
public class GifDrawable {

  private final int width;
  private final int height;
  /**
   * Every composed frame is decoded and held here at construction. The library's GifDrawable
   * instead keeps one frame buffer and renders frames on demand.
   */
  private final List<int[]> frames = new ArrayList<>();
  private final List<Integer> durations = new ArrayList<>();

  public GifDrawable(File file) throws IOException {
    ImageInputStream in = ImageIO.createImageInputStream(file);
    if (in == null) {
      throw new IOException("Cannot read " + file);
    }
    try {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
      if (!readers.hasNext()) {
        throw new IOException("Not an image: " + file);
      }
      ImageReader reader = readers.next();
      if (!"gif".equalsIgnoreCase(reader.getFormatName())) {
        throw new IOException("Not a GIF: " + file);
      }
      reader.setInput(in, false);
      try {
        Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
            "LogicalScreenDescriptor");
        int count = reader.getNumImages(true);
        if (count < 1) {
          throw new IOException("No frames in " + file);
        }
        int w = attr(screen, "logicalScreenWidth", 0);
        int h = attr(screen, "logicalScreenHeight", 0);
        if (w <= 0 || h <= 0) {
          w = reader.getWidth(0);
          h = reader.getHeight(0);
        }
        width = w;
        height = h;
        BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        for (int i = 0; i < count; i++) {
          BufferedImage image = reader.read(i);
          IIOMetadata meta = reader.getImageMetadata(i);
          Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
          Node desc = child(root, "ImageDescriptor");
          Node control = child(root, "GraphicControlExtension");
          int x = attr(desc, "imageLeftPosition", 0);
          int y = attr(desc, "imageTopPosition", 0);
          String disposal = control == null ? "none" : text(control, "disposalMethod");
          int delay = control == null ? 0 : attr(control, "delayTime", 0);

          int[] previous = "restoreToPrevious".equals(disposal)
              ? canvas.getRGB(0, 0, w, h, null, 0, w) : null;
          g.drawImage(image, x, y, null);
          frames.add(canvas.getRGB(0, 0, w, h, null, 0, w));
          // A delay of 0 is shown by viewers as 100 ms.
          durations.add(delay > 0 ? delay * 10 : 100);

          if ("restoreToBackgroundColor".equals(disposal)) {
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(x, y, image.getWidth(), image.getHeight());
            g.setComposite(AlphaComposite.SrcOver);
          } else if (previous != null) {
            canvas.setRGB(0, 0, w, h, previous, 0, w);
          }
        }
        g.dispose();
      } catch (RuntimeException e) {
        throw new IOException("Broken GIF: " + file, e);
      } finally {
        reader.dispose();
      }
    } finally {
      in.close();
    }
  }

  private static Node child(Node node, String name) {
    if (node == null) return null;
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (name.equals(c.getNodeName())) return c;
    }
    return null;
  }

  private static String text(Node node, String name) {
    NamedNodeMap attrs = node == null ? null : node.getAttributes();
    Node a = attrs == null ? null : attrs.getNamedItem(name);
    return a == null ? null : a.getNodeValue();
  }

  private static int attr(Node node, String name, int fallback) {
    String value = text(node, name);
    return value == null ? fallback : Integer.parseInt(value);
  }

  /** Milliseconds frame {@code index} stays on screen. */
  public int getFrameDuration(int index) {
    return durations.get(index);
  }

  public int getNumberOfFrames() {
    return frames.size();
  }

  public int getIntrinsicWidth() {
    return width;
  }

  public int getIntrinsicHeight() {
    return height;
  }

  /** The composed frame {@code index} as a new ARGB bitmap. */
  public Bitmap seekToFrameAndGet(int index) {
    return Bitmap.createBitmap(frames.get(index), width, height, Bitmap.Config.ARGB_8888);
  }
}
