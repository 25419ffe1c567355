package com.dalvomex.map.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalvomex.map.compass.sensor.CompassView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher opens the compass on a device with both sensors, and the
 * screen shows what the readings give. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launcherStartShowsCompassReadouts() throws Exception {
    AppDriver driver = new AppDriver().withSensors(true, true);
    MainFragmentActivity activity = driver.launch().get();

    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT") instanceof CompassFragment);
    assertEquals(1, driver.app.getSharedPreferences("RATINGDATA", 0).getInt("APPCOUNT", 0));

    // Lying flat, the phone's top pointing 123.4° from magnetic north in a 50 µT field.
    double heading = Math.toRadians(123.4);
    driver.feed(new float[] {0, 0, 9.81f},
        new float[] {(float) (-30 * Math.sin(heading)), (float) (30 * Math.cos(heading)), -40}, 200);

    String azimuth = ((TextView) activity.findViewById(R.id.textAzimuth)).getText().toString();
    String xy = ((TextView) activity.findViewById(R.id.textXY)).getText().toString();
    String magnetic = ((TextView) activity.findViewById(R.id.textMagnetic)).getText().toString();
    System.out.println("Compass screen:\n  azimuth: " + azimuth + "\n  " + xy.replace("\n", "\n  ")
        + "\n  " + magnetic.replace("\n", ": "));
    assertEquals("123° SE", azimuth);
    assertEquals("Magnetic field\n50 μT", magnetic);
    CompassView compassView = activity.findViewById(R.id.compass_view);
    assertEquals(123.4f, compassView.getSensorValue().getAzimuth(), 0.01f);
  }
}
