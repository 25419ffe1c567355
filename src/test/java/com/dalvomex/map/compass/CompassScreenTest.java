/*
 * Launches MainFragmentActivity through AppDriver and checks the compass screen: sensor readings
 * reaching the tilt and magnetic-field text and the CompassView's SensorValue, listeners dropped
 * while paused, the error dialog when a sensor is missing, and the rating prompt's launch count,
 * flags, buttons and store link. Readings go in synchronously through AppDriver.feed, and dialogs
 * are read with ShadowAlertDialog. After a dialog button click the main looper is idled, so the
 * work the click posts runs before the checks.
 */
package com.dalvomex.map.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dalvomex.map.compass.sensor.CompassView;
import com.dalvomex.map.compass.sensor.SensorValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The compass screen, its sensors and the rating prompts. */
@RunWith(RobolectricTestRunner.class)
public class CompassScreenTest {

  /**
   * No sensors are added here; each test adds the ones its device should have.
   */
  private final AppDriver driver = new AppDriver();

  private static String text(MainFragmentActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void tiltAndFieldReachReadoutsAndSensorStopsWhilePaused() throws Exception {
    driver.withSensors(true, true);
    ActivityController<MainFragmentActivity> controller = driver.launch();
    MainFragmentActivity activity = controller.get();
    assertFalse(driver.sensors().getListeners().isEmpty());

    // Rolled 20° and pitched 10°, in a 45 µT field.
    double roll = Math.toRadians(20);
    double pitch = Math.toRadians(10);
    // The gravity a phone rolled 20° and pitched 10° measures, about (-3.30, 1.70, 9.08) m/s².
    float[] gravity = {(float) (-9.81 * Math.sin(roll) * Math.cos(pitch)), (float) (9.81 * Math.sin(pitch)),
        (float) (9.81 * Math.cos(roll) * Math.cos(pitch))};
    // The field (0, 27, -36) has strength sqrt(27² + 36²) = sqrt(2025) = 45 µT, the value the
    // readout is expected to show; 250 pairs are fed, each event about 2 ms after the last.
    driver.feed(gravity, new float[] {0, 27, -36}, 250);

    assertEquals("X : 20.0°\nY : 10.0°", text(activity, R.id.textXY));
    assertEquals("Magnetic field\n45 μT", text(activity, R.id.textMagnetic));
    SensorValue value = ((CompassView) activity.findViewById(R.id.compass_view)).getSensorValue();
    assertEquals(20f, value.getRoll(), 0.01f);
    // The stored pitch has the opposite sign to the Y readout of 10°.
    assertEquals(-10f, value.getPitch(), 0.01f);

    controller.pause();
    // Pausing unregisters every listener; resume registers them again.
    assertTrue(driver.sensors().getListeners().isEmpty());
    controller.resume();
    assertFalse(driver.sensors().getListeners().isEmpty());
  }

  @Test
  public void missingEitherSensorShowsErrorWhoseCloseFinishes() {
    for (boolean hasAccelerometer : new boolean[] {true, false}) {
      // The first device has only the accelerometer, the second only the magnetometer.
      AppDriver device = new AppDriver().withSensors(hasAccelerometer, !hasAccelerometer);
      MainFragmentActivity activity = device.launch().get();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(activity.getString(R.string.msg_sensor_notsupport), shadowOf(dialog).getMessage().toString());
      // No listener is registered when either sensor is missing.
      assertTrue(device.sensors().getListeners().isEmpty());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(activity.isFinishing());
      // Both devices use the same application and so the same sensor manager, so this pass's
      // sensor is removed before the next pass adds the other.
      device.sensors().removeSensor(hasAccelerometer ? device.accelerometer : device.magnetometer);
    }
  }

  @Test
  public void thirdLaunchAsksForRatingOnceAndLaterCloses() {
    driver.withSensors(true, true).prefs(2, false, false);
    // Runs the application's onCreate again to count one more launch: 2 + 1 = 3, which sets
    // SHOWFLAG.
    driver.app.onCreate();
    SharedPreferences prefs = driver.app.getSharedPreferences("RATINGDATA", 0);
    assertEquals(3, prefs.getInt("APPCOUNT", 0));
    assertTrue(prefs.getBoolean("SHOWFLAG", false));

    MainFragmentActivity activity = driver.launch().get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.rating_desc), shadowOf(dialog).getMessage().toString());
    // Showing the prompt clears SHOWFLAG, which keeps it to one showing.
    assertFalse(prefs.getBoolean("SHOWFLAG", true));
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    // Later closes the dialog and leaves RATEFLAG false.
    assertFalse(prefs.getBoolean("RATEFLAG", false));

    ShadowAlertDialog.reset();
    driver.launch();
    // The next launch finds SHOWFLAG false and shows no dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void ratingYesStoresRatedAndOpensStoreOrItsWebPage() {
    driver.withSensors(true, true);
    String market = "market://details?id=com.dalvomex.map.compass";
    String web = "http://play.google.com/store/apps/details?id=com.dalvomex.map.compass";
    for (String handled : new String[] {market, web}) {
      // SHOWFLAG true with APPCOUNT 5 brings the prompt up after the third launch as well.
      driver.prefs(5, false, true);
      // Only the store link that something handles opens.
      shadowOf(driver.app).checkActivities(true);
      // With checkActivities on, Robolectric throws when an intent that nothing resolves is
      // started, so the app must pick the link that has a handler.
      ResolveInfo info = new ResolveInfo();
      info.activityInfo = new ActivityInfo();
      info.activityInfo.packageName = "store";
      info.activityInfo.name = "store.Details";
      shadowOf(driver.app.getPackageManager())
          .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(handled)), info);

      MainFragmentActivity activity = driver.launch().get();
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(driver.app.getSharedPreferences("RATINGDATA", 0).getBoolean("RATEFLAG", false));
      assertEquals(handled, shadowOf(activity).getNextStartedActivity().getData().toString());
      // Removed at the end of the first pass, so in the second pass only the web link has a
      // handler.
      shadowOf(driver.app.getPackageManager()).removeResolveInfosForIntent(
          new Intent(Intent.ACTION_VIEW, Uri.parse(handled)), "store");
    }
  }

  @Test
  public void backKeyBeforeThirdLaunchAsksForRating() {
    driver.withSensors(true, true);
    MainFragmentActivity activity = driver.launch().get();
    // True means the activity consumed the key.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.rating_desc), shadowOf(dialog).getMessage().toString());
    // Later is the negative button and Yes the neutral one, matching the clicks in the tests
    // above.
    assertEquals(activity.getString(R.string.btn_later), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    assertEquals(activity.getString(R.string.btn_yes), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
  }
}
