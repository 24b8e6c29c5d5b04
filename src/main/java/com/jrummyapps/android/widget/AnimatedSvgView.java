/*
 * Builds paths from SVG path data strings and scales them uniformly into the padded view. Once
 * start() is called, it animates them in timed phases. The constructor parses the glyph strings
 * and reads the timings and colour arrays; onSizeChanged rebuilds the scaled paths and their
 * measured lengths, and onDraw reads both on each frame. Each glyph first draws a short moving
 * stroke plus the outline behind it, with the glyphs starting one after another; then all the
 * glyphs fade in their fill together. Each frame asks for the next one until the last phase ends,
 * so the redrawing stops by itself.
 */
package com.jrummyapps.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.styleable.StyleableIds.AnimatedSvgViewStyleable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws SVG path glyphs as an animation: each glyph's outline is traced, then the glyphs are
 * filled. The glyphs (path data strings) are drawn in a box of imageSizeX by imageSizeY units
 * scaled to the view. Attributes: the ids in {@link AnimatedSvgViewStyleable}; without them the
 * view draws the app's default glyphs.
 */
public class AnimatedSvgView extends View {

  /**
   * Splits path data into tokens: a single command letter, or a number with an optional sign,
   * decimal point and exponent. So "L10-5" gives L, 10 and -5 with no separator needed.
   */
  private static final Pattern TOKEN = Pattern.compile("[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

  private final Paint tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint residuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Parsed paths in glyph-box units; they are not changed after construction.
   */
  private final List<Path> glyphs = new ArrayList<>();
  /**
   * The glyphs in view pixels, rebuilt on each size change; lengths holds the measured length of
   * each glyph at the same index.
   */
  private final List<Path> scaledGlyphs = new ArrayList<>();
  private final List<Float> lengths = new ArrayList<>();
  private final int imageSizeX;
  private final int imageSizeY;
  private final int traceTime;
  private final int traceTimePerGlyph;
  private final int fillStart;
  private final int fillTime;
  private final float markerLength;
  private int[] traceColors;
  private int[] traceResidueColors;
  private int[] fillColors;
  /**
   * Uptime in ms when start() was last called; -1 means not started, and onDraw then draws
   * nothing.
   */
  private long startTime = -1;

  public AnimatedSvgView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Resources res = getResources();
    TypedArray a = context.obtainStyledAttributes(attrs, AnimatedSvgViewStyleable.AnimatedSvgView);
    imageSizeX = a.getInt(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgImageSizeX, 24);
    imageSizeY = a.getInt(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgImageSizeY, 24);
    traceTime = a.getInt(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgTraceTime, 2000);
    traceTimePerGlyph = a.getInt(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgTraceTimePerGlyph, 1000);
    fillStart = a.getInt(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgFillStart, 1200);
    fillTime = a.getInt(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgFillTime, 1000);
    // Defaults to 16 dp, in pixels, when the attribute is absent.
    markerLength = a.getDimension(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgTraceMarkerLength,
        res.getDisplayMetrics().density * 16);
    int glyphsId = a.getResourceId(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgGlyphStrings,
        R.array.animated_svg_glyphs);
    int traceId = a.getResourceId(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgTraceColors,
        R.array.animated_svg_trace_colors);
    int residueId = a.getResourceId(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgTraceResidueColors,
        R.array.animated_svg_trace_residue_colors);
    int fillId = a.getResourceId(AnimatedSvgViewStyleable.AnimatedSvgView_animatedSvgFillColors,
        R.array.animated_svg_fill_colors);
    // Every attribute is read before recycling; only resource ids are kept for the arrays loaded
    // below.
    a.recycle();

    // A glyph string with an unsupported command makes parsePath throw, so the view fails to
    // construct.
    for (String glyph : res.getStringArray(glyphsId)) {
      glyphs.add(parsePath(glyph));
    }
    traceColors = res.getIntArray(traceId);
    traceResidueColors = res.getIntArray(residueId);
    fillColors = res.getIntArray(fillId);
    tracePaint.setStyle(Paint.Style.STROKE);
    residuePaint.setStyle(Paint.Style.STROKE);
    fillPaint.setStyle(Paint.Style.FILL);
    // Both outline paints get a stroke one density-independent pixel wide.
    float stroke = res.getDisplayMetrics().density;
    tracePaint.setStrokeWidth(stroke);
    residuePaint.setStrokeWidth(stroke);
  }

  /**
   * Plays the animation from its start.
   */
  public void start() {
    // Calling this mid-animation resets the elapsed time to zero, so every phase plays again from
    // the beginning.
    startTime = SystemClock.uptimeMillis();
    postInvalidateOnAnimation();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    scaledGlyphs.clear();
    lengths.clear();
    Matrix matrix = new Matrix();
    // One uniform scale fits the glyph box inside the padded area. For example, a 240 by 480 px
    // view with no padding and a 24 by 24 box gives min(10, 20) = 10, so the glyphs span 240 by
    // 240 px from the top-left padding corner.
    float scale = Math.min((w - getPaddingLeft() - getPaddingRight()) / (float) imageSizeX,
        (h - getPaddingTop() - getPaddingBottom()) / (float) imageSizeY);
    matrix.setScale(scale, scale);
    matrix.postTranslate(getPaddingLeft(), getPaddingTop());
    for (Path glyph : glyphs) {
      Path path = new Path();
      glyph.transform(matrix, path);
      scaledGlyphs.add(path);
      // Lengths are measured once here rather than on each frame; onDraw multiplies them by the
      // trace progress.
      lengths.add(new PathMeasure(path, false).getLength());
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (startTime < 0) {
      return;
    }
    long elapsed = SystemClock.uptimeMillis() - startTime;
    // Before the first size change this is zero, so nothing is drawn even after start().
    int count = scaledGlyphs.size();
    for (int i = 0; i < count; i++) {
      Path path = scaledGlyphs.get(i);
      // Glyph starts are spread evenly so that the last glyph finishes tracing at traceTime. With
      // the defaults of 2000 and 1000 and three glyphs, they start at 0, 500 and 1000 ms, each
      // tracing for 1000 ms. A single glyph starts at 0.
      long glyphStart = count > 1 ? (traceTime - traceTimePerGlyph) * (long) i / (count - 1) : 0;
      // Trace progress from 0 to 1 for this glyph; any time before the glyph's start clamps to 0.
      float phase = clamp((elapsed - glyphStart) / (float) traceTimePerGlyph);
      float length = lengths.get(i) * phase;
      // The marker is the last markerLength pixels of the traced part, shown only while tracing is
      // under way; near the path's start its beginning is held at 0.
      if (phase > 0 && phase < 1) {
        Path segment = new Path();
        new PathMeasure(path, false).getSegment(Math.max(0, length - markerLength), length, segment, true);
        tracePaint.setColor(colorAt(traceColors, i));
        canvas.drawPath(segment, tracePaint);
      }
      // The traced part stays drawn in the residue colour, and at phase 1 it covers the full
      // measured length.
      if (phase > 0) {
        Path residue = new Path();
        new PathMeasure(path, false).getSegment(0, length, residue, true);
        residuePaint.setColor(colorAt(traceResidueColors, i));
        canvas.drawPath(residue, residuePaint);
      }
      // Fill progress is the same for every glyph; with the defaults it runs from 1200 to 2200 ms.
      float fill = clamp((elapsed - fillStart) / (float) fillTime);
      if (fill > 0) {
        int color = colorAt(fillColors, i);
        fillPaint.setColor(color);
        // Scales the colour's own alpha byte by the fill progress, replacing the alpha just set by
        // setColor. For example, alpha 255 at progress 0.5 gives 127.
        fillPaint.setAlpha((int) (fill * (color >>> 24)));
        canvas.drawPath(path, fillPaint);
      }
    }
    // Keeps asking for frames until the later of the trace end and the fill end, 2200 ms with the
    // defaults. Later redraws show the final state because both progress values clamp to 1.
    if (elapsed < Math.max(traceTime, fillStart + fillTime)) {
      postInvalidateOnAnimation();
    }
  }

  private static float clamp(float value) {
    return Math.max(0f, Math.min(1f, value));
  }

  private static int colorAt(int[] colors, int index) {
    // Glyphs past the end of a colour array reuse its last colour; an empty array gives a fixed
    // fallback colour.
    return colors.length == 0 ? 0xFFFFFFFF : colors[Math.min(index, colors.length - 1)];
  }

  /**
   * Parses SVG path data with the commands M, L, H, V, C, Q and Z, absolute and relative.
   */
  static Path parsePath(String data) {
    Path path = new Path();
    List<String> tokens = new ArrayList<>();
    Matcher m = TOKEN.matcher(data);
    while (m.find()) {
      tokens.add(m.group());
    }
    // The current point and the start of the current subpath; Z moves the current point back to
    // the subpath start.
    float x = 0, y = 0, startX = 0, startY = 0;
    // Numbers that come before any command letter are read as an absolute move.
    char command = 'M';
    int i = 0;
    // A command letter stays in effect for the number groups that follow it, so "M2 3 4 5" gives
    // moveTo(2, 3) and then lineTo(4, 5).
    while (i < tokens.size()) {
      String token = tokens.get(i);
      if (Character.isLetter(token.charAt(0))) {
        command = token.charAt(0);
        i++;
        if (command == 'Z' || command == 'z') {
          path.close();
          x = startX;
          y = startY;
        }
        // A letter with no numbers after it, other than Z, only changes the command and draws
        // nothing.
        continue;
      }
      boolean relative = Character.isLowerCase(command);
      // Relative commands add every coordinate, control points included, to the current point as
      // it was before the segment. For example, at (10, 10), "l5 0" draws to (15, 10).
      float ox = relative ? x : 0, oy = relative ? y : 0;
      switch (Character.toUpperCase(command)) {
        case 'M':
          // If a command has too few numbers after it, tokens.get throws an
          // IndexOutOfBoundsException.
          x = ox + Float.parseFloat(tokens.get(i++));
          y = oy + Float.parseFloat(tokens.get(i++));
          path.moveTo(x, y);
          startX = x;
          startY = y;
          // After a move, any extra coordinate pairs are implicit line-tos, and they are relative
          // if the move was.
          command = relative ? 'l' : 'L';
          break;
        case 'L':
          x = ox + Float.parseFloat(tokens.get(i++));
          y = oy + Float.parseFloat(tokens.get(i++));
          path.lineTo(x, y);
          break;
        case 'H':
          x = ox + Float.parseFloat(tokens.get(i++));
          path.lineTo(x, y);
          break;
        case 'V':
          y = oy + Float.parseFloat(tokens.get(i++));
          path.lineTo(x, y);
          break;
        case 'C': {
          float x1 = ox + Float.parseFloat(tokens.get(i++)), y1 = oy + Float.parseFloat(tokens.get(i++));
          float x2 = ox + Float.parseFloat(tokens.get(i++)), y2 = oy + Float.parseFloat(tokens.get(i++));
          x = ox + Float.parseFloat(tokens.get(i++));
          y = oy + Float.parseFloat(tokens.get(i++));
          path.cubicTo(x1, y1, x2, y2, x, y);
          break;
        }
        case 'Q': {
          float x1 = ox + Float.parseFloat(tokens.get(i++)), y1 = oy + Float.parseFloat(tokens.get(i++));
          x = ox + Float.parseFloat(tokens.get(i++));
          y = oy + Float.parseFloat(tokens.get(i++));
          path.quadTo(x1, y1, x, y);
          break;
        }
        default:
          // Reached only when numbers follow an unsupported letter, such as the arc command A.
          throw new IllegalArgumentException("Unsupported path command " + command + " in " + data);
      }
    }
    return path;
  }
}
