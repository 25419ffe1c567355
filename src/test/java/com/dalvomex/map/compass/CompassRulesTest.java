package com.dalvomex.map.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View.MeasureSpec;

import com.dalvomex.map.compass.sensor.CompassRenderer;
import com.dalvomex.map.compass.sensor.CompassView;
import com.dalvomex.map.compass.sensor.OrientationSensor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the compass readout and dial rest on. */
@RunWith(RobolectricTestRunner.class)
public class CompassRulesTest {

  @Test
  public void directionNameSectorEdges() {
    float[] azimuths = {0f, 22.49f, 22.5f, 67.5f, 112.5f, 157.5f, 202.5f, 247.5f, 292.5f, 337.49f, 337.5f, 359.9f, 360f, -1f};
    String[] names = {"N", "N", "NE", "E", "SE", "S", "SW", "W", "NW", "NW", "N", "N", "N", ""};
    for (int i = 0; i < azimuths.length; i++) {
      assertEquals("at " + azimuths[i], names[i], CompassRenderer.directionName(azimuths[i]));
    }
  }

  /** The last azimuth that a new OrientationSensor reports for a phone lying flat in field. */
  private static float flatAzimuth(AppDriver driver, float[] field) throws InterruptedException {
    OrientationSensor sensor = new OrientationSensor(driver.app);
    final List<Float> azimuths = new ArrayList<>();
    sensor.setListener(new OrientationSensor.OrientationListener() {
      @Override public void onMagneticFieldChanged(float strength) {
      }

      @Override public void onOrientationChanged(float azimuth, float pitch, float roll) {
        azimuths.add(azimuth);
      }
    });
    sensor.start();
    driver.feed(new float[] {0, 0, 9.81f}, field, 20);
    sensor.stop();
    return azimuths.get(azimuths.size() - 1);
  }

  @Test
  public void orientationSensorMapsAzimuthToZeroTo360() throws Exception {
    AppDriver driver = new AppDriver().withSensors(true, true);
    // North to the phone's right: the top points west, -90° from getOrientation.
    assertEquals(270f, flatAzimuth(driver, new float[] {30, 0, -40}), 0.01f);
    // North to the phone's left: east, +90°, stays as it is.
    assertEquals(90f, flatAzimuth(driver, new float[] {-30, 0, -40}), 0.01f);
  }

  private static int[] measure(CompassView view, int widthSpec, int heightSpec) {
    view.measure(widthSpec, heightSpec);
    return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
  }

  @Test
  public void compassViewMeasureModes() {
    int exactly = MeasureSpec.EXACTLY;
    int atMost = MeasureSpec.AT_MOST;
    int unspecified = MeasureSpec.UNSPECIFIED;
    // A screen 470 high and 320 wide is tall: the preferred width is the whole width.
    CompassView tall = new CompassView(RuntimeEnvironment.getApplication());
    assertEquals(1000, measure(tall, MeasureSpec.makeMeasureSpec(1000, atMost), MeasureSpec.makeMeasureSpec(2000, atMost))[0]);

    RuntimeEnvironment.setQualifiers("w500dp-h600dp");
    CompassView view = new CompassView(RuntimeEnvironment.getApplication());
    int[] size = measure(view, MeasureSpec.makeMeasureSpec(1000, exactly), MeasureSpec.makeMeasureSpec(700, exactly));
    assertEquals(1000, size[0]);
    assertEquals(700, size[1]);
    size = measure(view, MeasureSpec.makeMeasureSpec(1000, atMost), MeasureSpec.makeMeasureSpec(500, atMost));
    assertEquals(800, size[0]);
    assertEquals(500, size[1]);
    size = measure(view, MeasureSpec.makeMeasureSpec(1000, unspecified), MeasureSpec.makeMeasureSpec(500, unspecified));
    assertEquals(800, size[0]);
    assertEquals(860, size[1]);
  }

  private static boolean isRed(int color) {
    return Color.red(color) > 200 && Color.green(color) < 100 && Color.blue(color) < 100;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void dialTurnsAgainstAzimuthUnderFixedRedPointer() {
    CompassView view = new CompassView(RuntimeEnvironment.getApplication());
    view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
    view.layout(0, 0, 1000, 1000);
    for (float azimuth : new float[] {0f, 90f}) {
      view.getSensorValue().setOrientation(azimuth, 0, 0);
      Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      // The pointer sits above the dial's top edge whatever the heading.
      assertTrue(isRed(bitmap.getPixel(500, 60)));
      // The red north mark, 360 units out, turns left as the phone turns east.
      assertEquals(azimuth == 0f, isRed(bitmap.getPixel(500, 140)));
      assertEquals(azimuth == 90f, isRed(bitmap.getPixel(140, 500)));
    }
    // Resized to half, the ticks follow the new centre and scale: the white tick 330 to 380 units
    // below the centre.
    view.layout(0, 0, 500, 500);
    Bitmap half = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(half));
    assertEquals(Color.WHITE, half.getPixel(250, 428));
  }
}
