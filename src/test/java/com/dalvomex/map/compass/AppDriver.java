package com.dalvomex.map.compass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Test helper: a device with sensors, the launcher's start, and waits for worker threads. */
final class AppDriver {

  final Application app = RuntimeEnvironment.getApplication();
  final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

  AppDriver withSensors(boolean accelerometerPresent, boolean magnetometerPresent) {
    if (accelerometerPresent) sensors().addSensor(accelerometer);
    if (magnetometerPresent) sensors().addSensor(magnetometer);
    return this;
  }

  ShadowSensorManager sensors() {
    return shadowOf(sensorManager);
  }

  AppDriver prefs(int appCount, boolean rated, boolean showFlag) {
    app.getSharedPreferences("RATINGDATA", Context.MODE_PRIVATE).edit().putInt("APPCOUNT", appCount)
        .putBoolean("RATEFLAG", rated).putBoolean("SHOWFLAG", showFlag).commit();
    return this;
  }

  /** Starts the app's launcher activity, as the launcher would. */
  ActivityController<MainFragmentActivity> launch() {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(MainFragmentActivity.class, intent).setup();
  }

  /** Feeds the same reading of both sensors count times, each in its own millisecond. */
  void feed(float[] gravity, float[] field, int count) throws InterruptedException {
    for (int i = 0; i < count; i++) {
      Thread.sleep(2);
      sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
          .setValues(gravity.clone()).setTimestamp(i).build());
      Thread.sleep(2);
      sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
          .setValues(field.clone()).setTimestamp(i).build());
    }
  }

  /** Lets worker threads post back to the main looper until condition holds, for 5 s at most. */
  static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 250; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return true;
      Thread.sleep(20);
    }
    return false;
  }
}
