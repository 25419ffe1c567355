/*
 * Hosts a CompassRenderer and redraws it about every 16 ms while attached to a window, rather than
 * in response to sensor events. The renderer's SensorValue is passed through, so a caller can push
 * readings that the next frame picks up. Its size is measured from the available width, and size
 * changes are forwarded so the renderer rebuilds its cached geometry.
 */
package com.dalvomex.map.compass.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class CompassView extends View {
  /**
   * A no-argument Handler posts to the looper of the thread that builds the view, which for views
   * is the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Each run removes any pending copy before posting again, so there is at most one queued redraw;
   * 16 ms is about 60 frames per second.
   */
  private final Runnable redrawTask = new Runnable() {
    @Override public void run() {
      invalidate();
      handler.removeCallbacks(this);
      handler.postDelayed(this, 16);
    }
  };
  private CompassRenderer renderer;
  private boolean tallScreen;

  public CompassView(Context context) {
    super(context);

    setup(context);
  }

  public CompassView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    setup(context);
  }

  public CompassView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    setup(context);
  }

  private void setup(Context context) {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Read once at construction, e.g. 1920/1080 ≈ 1.78 is tall while 1280/1024 = 1.25 is not; with
    // the screen held sideways the ratio drops below 1.4.
    tallScreen = ((float) metrics.heightPixels / metrics.widthPixels) > 1.4;
    renderer = new CompassRenderer(context);
  }

  public SensorValue getSensorValue() {
    return renderer.getSensorValue();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Starts the redraw loop; it is removed again on detach so the handler does not keep
    // invalidating a view that is off screen.
    handler.post(redrawTask);
  }

  @Override protected void onDetachedFromWindow() {
    handler.removeCallbacks(redrawTask);
    super.onDetachedFromWindow();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    renderer.draw(canvas);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // The preferred width is all or 80 % of the offered width, and the preferred height is 0.86 of
    // the offered width even for the height spec. For example AT_MOST 1000 wide on a screen that
    // is not tall gives 800, and an UNSPECIFIED height gives 860.
    float relativeWidth = tallScreen ? 1.0f : 0.8f;
    int preferredWidth = (int) (widthSize * relativeWidth);
    int preferredHeight = (int) (widthSize * 0.86f);

    int chosenWidth;
    int chosenHeight;
    if (widthMode != MeasureSpec.EXACTLY) {
      if (widthMode == MeasureSpec.AT_MOST) {
        chosenWidth = Math.min(preferredWidth, widthSize);
      } else {
        chosenWidth = preferredWidth;
      }
    } else {
      chosenWidth = widthSize;
    }

    if (heightMode != MeasureSpec.EXACTLY) {
      if (heightMode == MeasureSpec.AT_MOST) {
        chosenHeight = Math.min(preferredHeight, heightSize);
      } else {
        chosenHeight = preferredHeight;
      }
    } else {
      chosenHeight = heightSize;
    }

    setMeasuredDimension(chosenWidth, chosenHeight);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Makes the renderer redo its one-time paint setup and tick paths on the next draw.
    renderer.onSizeChanged(w, h, oldw, oldh);
  }
}
