/*
 * Draws the whole compass on a canvas in a virtual square of 1000 units: draw sets scale to the
 * smaller canvas side divided by 1000 and centres on the canvas, so a length of 430 becomes 430
 * times scale pixels. Each frame draws the static dial, then the face rotated by minus the azimuth
 * from the shared SensorValue, then a fixed red pointer at the top, then a level bubble placed
 * from pitch and roll. Tick paths and the one-time paint setup are kept until onSizeChanged clears
 * them. strokePaint and needlePath are shared scratch objects, so draw order matters:
 * drawMajorTicks, for one, relies on the stroke style that drawMinorTicks sets.
 */
package com.dalvomex.map.compass.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dalvomex.map.compass.R;

public class CompassRenderer {

  private Context context;

  private int foregroundColor;
  private int backgroundColor;
  private int primaryTextColor;
  private int secondaryTextColor;
  private int redColor;

  private float margin;

  /**
   * Both are recomputed at the start of every draw, and every drawing helper assumes draw has set
   * them first.
   */
  private float scale;
  private Point center;

  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bigTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final Paint secondaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint primaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Reused for the top pointer, the red north tick and the crosshair; each user resets it before
   * building its own shape.
   */
  private final Path needlePath = new Path();
  /**
   * The same instance is returned by getSensorValue, so readings written by a caller are seen by
   * the next draw.
   */
  private final SensorValue sensorValue = new SensorValue();

  /**
   * Null means the path is rebuilt on the next draw with the current scale and centre.
   */
  private Path minorTicksPath = null;
  private Path majorTicksPath = null;

  private Typeface typeface;

  /**
   * Guards the one-time half of initPaints; onSizeChanged clears it so colours, gradient and text
   * settings are redone after a resize.
   */
  private boolean initialized = false;


  public CompassRenderer(Context context) {
    this.context = context;
    typeface = ResourcesCompat.getFont(context,R.font.raleway_black);
  }

  /**
   * Eight 45° sectors centred on the compass points. Anything from 337.5 up, including 360 and
   * more, is N. Negative input matches no branch and returns "".
   */
  public static String directionName(float azimuth) {
    // For example 22.4 gives N, 22.5 gives NE, 200 gives S and 350 gives N.
    if ((azimuth >= 0 && azimuth < 22.5) || azimuth >= 337.5) {
      return "N";
    } else if (azimuth >= 22.5 && azimuth < 67.5) {
      return "NE";
    } else if (azimuth >= 67.5 && azimuth < 112.5) {
      return "E";
    } else if (azimuth >= 112.5 && azimuth < 157.5) {
      return "SE";
    } else if (azimuth >= 157.5 && azimuth < 202.5) {
      return "S";
    } else if (azimuth >= 202.5 && azimuth < 247.5) {
      return "SW";
    } else if (azimuth >= 247.5 && azimuth < 292.5) {
      return "W";
    } else if (azimuth >= 292.5 && azimuth < 337.5) {
      return "NW";
    } else {
      return "";
    }
  }

  /**
   * Angle is in canvas degrees, where 0 points right and 90 points down because y grows downward,
   * and radius is in virtual units scaled here. Rotating by angle plus 90 turns the text to face
   * outward, so at 270 (the top) it reads upright; it is drawn one line height inward from the
   * point, centred on it.
   */
  private void drawLabel(Canvas canvas, float angle, String text, float radius) {
    FontMetrics metrics = textPaint.getFontMetrics();
    // Full line height including leading, used as the inward offset of the text.
    float height = metrics.bottom - metrics.top + metrics.leading;
    float x = (float) Math.cos(Math.toRadians(angle));
    float y = (float) Math.sin(Math.toRadians(angle));

    float cx = x * scale(radius) + center.x;
    float cy = y * scale(radius) + center.y;

    canvas.save();
    canvas.translate(cx, cy);
    canvas.rotate(angle + 90f);
    canvas.drawText(text, -(textPaint.measureText(text) / 2f), height, textPaint);
    canvas.restore();
  }

  /**
   * Same placement as the overload above, but radius is already in pixels and the caller chooses
   * the paint.
   */
  private void drawLabel(Canvas canvas, float angle, String text, float radius, Paint textPaint) {
      FontMetrics metrics = textPaint.getFontMetrics();
      float height = metrics.bottom - metrics.top + metrics.leading;
      float x = (float) Math.cos(Math.toRadians(angle));
      float y = (float) Math.sin(Math.toRadians(angle));

      float cx = x * radius + center.x;
      float cy = y * radius + center.y;
      canvas.save();
      canvas.translate(cx, cy);
      canvas.rotate(angle + 90f);
      canvas.drawText(text, -(textPaint.measureText(text) / 2f), height, textPaint);
      canvas.restore();
    }

  private void drawMinorTicks(Canvas canvas, Point center) {
    strokePaint.setColor(foregroundColor);
    strokePaint.setStyle(Style.STROKE);
    strokePaint.setStrokeWidth(scale(3));

    // Built once and cached until onSizeChanged clears it. The center and scale in effect at that
    // draw are baked into the coordinates.
    if (minorTicksPath == null) {
      minorTicksPath = new Path();
      // One tick every 2.5 degrees, running radially from 350 to 380 units; the angle is
      // accumulated in float radians.
      for (float i = 0; i < 2 * Math.PI; i = (float) (i + Math.toRadians(2.5f))) {
        float x = (float) Math.cos(i);
        float y = (float) Math.sin(i);
        float s = 350;
        float e = 380;
        float sx = x * scale(s);
        float sy = y * scale(s);
        minorTicksPath.moveTo(sx + center.x, sy + center.y);
        float ex = x * scale(e);
        float ey = y * scale(e);
        minorTicksPath.lineTo(ex + center.x, ey + center.y);
      }
    }
    canvas.drawPath(minorTicksPath, strokePaint);
  }

  /**
   * For example a 1080 by 1920 canvas gives scale 1.08, so 430 units become 464.4 pixels.
   */
  private float scale(float dimension) {
    return dimension * scale;
  }

  private void initPaints() {
    // Size and colour are set on every call; on the first call primaryTextColor is not loaded yet,
    // which is why textPaint's colour is set again at the end of the one-time setup.
    textPaint.setTextSize(scale(30));
    textPaint.setColor(this.primaryTextColor);
    textPaint.setTypeface(typeface);
    if (this.initialized) return;

    bigTextPaint.setTextSize(scale(60));
    bigTextPaint.setTypeface(typeface);

    // Vertical gradient in canvas coordinates, from green to red over the first 500 units and
    // mirrored beyond that.
    ringPaint.setShader(
        new LinearGradient(0, 0, 0, scale(500), new int[] {
            Color.GREEN, Color.GREEN, Color.RED, Color.RED,
        }, null, TileMode.MIRROR));
    ringPaint.setStrokeWidth(scale(25));
    ringPaint.setStyle(Style.STROKE);
    ringPaint.setStrokeCap(Paint.Cap.ROUND);

    this.foregroundColor = ContextCompat.getColor(context,R.color.compass_foreground_color);
    this.backgroundColor = ContextCompat.getColor(context,R.color.compass_background_color);
    this.primaryTextColor = ContextCompat.getColor(context,R.color.compass_text_primary_color);
    this.secondaryTextColor = ContextCompat.getColor(context,R.color.compass_text_secondary_color);
    this.redColor = ContextCompat.getColor(context,R.color.red);

    fillPaint.setColor(backgroundColor);
    fillPaint.setStyle(Style.FILL);

    strokePaint.setStrokeCap(Paint.Cap.ROUND);

    secondaryTextPaint.setColor(secondaryTextColor);
    secondaryTextPaint.setTypeface(typeface);

    primaryTextPaint.setColor(primaryTextColor);
    primaryTextPaint.setTypeface(typeface);
    textPaint.setColor(primaryTextColor);
    initialized = true;
  }


  /**
   * The downward triangle spans from 415 to 445 units above the centre, since the tip is at 430
   * minus 15 and the base 30 units higher, so it straddles the dial rim. It is drawn after the
   * face is restored, so it stays at the top and marks the heading.
   */
  private void drawPointer(Canvas canvas) {
    float size = scale(30);
    float tipX = center.x;
    float tipY = center.y - scale(430) + size / 2;

    needlePath.reset();
    needlePath.moveTo(tipX - size / 2, tipY - size);
    needlePath.lineTo(tipX + size / 2, tipY - size);
    needlePath.lineTo(tipX, tipY);
    needlePath.lineTo(tipX - size / 2, tipY - size);

    strokePaint.setStyle(Style.FILL);
    strokePaint.setColor(redColor);
    strokePaint.setShadowLayer(scale(4), 0, 0, Color.RED);
    canvas.drawPath(needlePath, strokePaint);
    // Once the pointer is drawn, reset() clears the shadow and every other setting. Every later
    // user of strokePaint therefore sets its own style, colour and width.
    strokePaint.reset();
    // Restores the anti-aliasing and round caps that reset dropped.
    strokePaint.setAntiAlias(true);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
  }

  private void drawMajorTicks(Canvas canvas, Point center) {
    // Style is still STROKE from drawMinorTicks, which runs just before this.
    strokePaint.setStrokeWidth(scale(7));

    if (majorTicksPath == null) {
      majorTicksPath = new Path();
      // Twelve ticks, one every 30 degrees, from 330 to 380 units, longer and thicker than the
      // minor ticks.
      for (float i = 0; i < 2 * Math.PI; i = (float) (i + Math.toRadians(30))) {
        float x = (float) Math.cos(i);
        float y = (float) Math.sin(i);
        float s = 330;
        float e = 380;
        float sx = x * scale(s);
        float sy = y * scale(s);
        majorTicksPath.moveTo(sx + center.x, sy + center.y);

        float ex = x * scale(e);
        float ey = y * scale(e);
        majorTicksPath.lineTo(ex + center.x, ey + center.y);
      }
    }

    strokePaint.setColor(Color.WHITE);
    canvas.drawPath(majorTicksPath, strokePaint);

    // An extra red tick at 270 degrees, the top of the unrotated face and so its north, reaching
    // from 320 to 400 units.
    needlePath.reset();
    float x = (float) Math.cos((float) Math.toRadians(-90 + 360));
    float y = (float) Math.sin((float) Math.toRadians(-90 + 360));
    float sx = x * scale(320);
    float sy = y * scale(320);
    needlePath.moveTo(sx + this.center.x, sy + this.center.y);

    float ex = x * scale(400);
    float ey = y * scale(400);
    needlePath.lineTo(ex + this.center.x, ey + this.center.y);

    strokePaint.setColor(redColor);
    strokePaint.setStrokeWidth(scale(9));
    canvas.drawPath(needlePath, strokePaint);
  }



  /**
   * Fills a disc of 430 units and outlines it, then draws a band whose stroke width is one text
   * line plus 20 units. Its radius is chosen so that its outer edge sits at 350 units minus
   * scale(margin), just inside the tick ring, giving the degree labels a backdrop.
   */
  private void drawDial(Canvas canvas) {
    float radius = scale(430);
    canvas.drawCircle(center.x, center.y, radius, fillPaint);
    strokePaint.setColor(this.secondaryTextColor);
    strokePaint.setStyle(Style.STROKE);
    strokePaint.setStrokeWidth(scale(3));
    canvas.drawCircle(center.x, center.y, radius, strokePaint);

    strokePaint.setColor(foregroundColor);
    FontMetrics metrics = textPaint.getFontMetrics();
    float height = metrics.bottom - metrics.top + metrics.leading;
    height += scale(20);
    strokePaint.setStrokeWidth(height);
    radius = scale(350) - height / 2 - scale(margin);
    canvas.drawCircle(center.x, center.y, radius, strokePaint);
  }

  private void drawRotatingFace(Canvas canvas) {
    canvas.save();
    // Rotating by minus the azimuth brings the heading under the fixed pointer: at azimuth 90 the
    // face turns 90 degrees counter-clockwise, moving the E label from the right to the top.
    canvas.rotate(-sensorValue.getAzimuth(), center.x, center.y);
    drawMinorTicks(canvas, center);
    drawMajorTicks(canvas, center);
    drawDegreeLabels(canvas);
    drawCardinalLabels(canvas);
    canvas.restore();
  }

  /**
   * Placed inside the degree labels, one text line plus scale(margin) below 330 units. Angles are
   * canvas angles, so 270 is the top (N), 0 is right (E) and 90 is bottom (S); only N is red, and
   * the text size is reset on each call.
   */
  private void drawCardinalLabels(Canvas canvas) {
    FontMetrics metrics = textPaint.getFontMetrics();
    float tHeight = metrics.bottom - metrics.top + metrics.leading;
    float rad = scale(330) - tHeight - scale(margin);
    bigTextPaint.setColor(redColor);
    bigTextPaint.setTextSize(scale(60));
    drawLabel(canvas, 270, "N", rad, bigTextPaint);
    bigTextPaint.setColor(primaryTextColor);
    drawLabel(canvas, 0, "E", rad, bigTextPaint);
    drawLabel(canvas, 90, "S", rad, bigTextPaint);
    drawLabel(canvas, 180, "W", rad, bigTextPaint);
    drawLabel(canvas, 315, "NE", rad, bigTextPaint);
    drawLabel(canvas, 45, "SE", rad, bigTextPaint);
    drawLabel(canvas, 135, "SW", rad, bigTextPaint);
    drawLabel(canvas, 225, "NW", rad, bigTextPaint);
  }

  private void drawDegreeLabels(Canvas canvas) {
    // In virtual units, since the first drawLabel overload scales the radius itself.
    float rad = 330;
    drawLabel(canvas, 270 + 30f, "30", rad);
    drawLabel(canvas, 270 + 60f, "60", rad);
    drawLabel(canvas, 270 + 90f, "90", rad);
    // Label k sits at canvas angle 270 plus k, wrapped past 360, e.g. "120" at 30. There is no "0"
    // label, because N is drawn there by drawCardinalLabels.
    drawLabel(canvas, 60f + 90 - 120, "120", rad);
    drawLabel(canvas, 60f + 90 - 90, "150", rad);
    drawLabel(canvas, 60f + 90 - 60, "180", rad);
    drawLabel(canvas, 60f + 90 - 30, "210", rad);
    drawLabel(canvas, 60f + 90, "240", rad);
    drawLabel(canvas, 60f + 90 + 30, "270", rad);
    drawLabel(canvas, 60f + 90 + 60, "300", rad);
    drawLabel(canvas, 60f + 90 + 90, "330", rad);
  }

  /**
   * The bubble is offset from the centre by sin(pitch) times 150 units to the left and sin(roll)
   * times 150 units down, since cos(90 − a) equals sin(a); a pitch of 30 moves it 75 units left. A
   * cross of two 300-unit lines is then drawn through the centre.
   */
  private void drawNeedle(Canvas canvas) {
    float rad = scale(150);
    strokePaint.setColor(this.primaryTextColor);
    strokePaint.setStyle(Style.FILL);

    float roll = sensorValue.getRoll();
    float pitch = sensorValue.getPitch();

    float p = (float) Math.cos(Math.toRadians(90 - pitch));
    float px = p * scale(150);
    float r = (float) Math.cos(Math.toRadians(90 - roll));
    float py = r * scale(150);

    canvas.drawCircle(center.x - px, center.y + py, scale(20), strokePaint);

    needlePath.reset();
    needlePath.moveTo(center.x - rad, center.y);
    needlePath.lineTo(center.x + rad, center.y);
    needlePath.moveTo(center.x, center.y - rad);
    needlePath.lineTo(center.x, center.y + rad);

    strokePaint.setShadowLayer(scale(3), 0, 0, Color.BLACK);
    strokePaint.setColor(this.primaryTextColor);
    strokePaint.setStrokeWidth(scale(3));
    strokePaint.setStyle(Style.STROKE);
    canvas.drawPath(needlePath, strokePaint);
  }

  public SensorValue getSensorValue() {
    return sensorValue;
  }

  /**
   * The cached paths have pixel coordinates from the old size built into them, so they are
   * dropped, and the full paint setup is made to run again on the next draw.
   */
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    this.initialized = false;
    minorTicksPath = null;
    majorTicksPath = null;
  }

  /**
   * For example an 800 by 688 canvas gives scale 0.688 and centre (400, 344). Paints must be set
   * up before the dial, and the pointer comes after the rotated face so that it is drawn on top of
   * it.
   */
  public void draw(Canvas canvas) {
    scale = Math.min(canvas.getWidth(), canvas.getHeight()) / 1000f;
    center = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);
    margin = scale(5);
    initPaints();
    drawDial(canvas);
    drawRotatingFace(canvas);
    drawPointer(canvas);
    drawNeedle(canvas);
  }
}
