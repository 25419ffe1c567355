/*
 * Turns accelerometer and magnetometer events into heading, pitch and roll in degrees for a single
 * OrientationListener. Each event updates a low-pass filtered copy of its sensor's vector, and
 * then the two filtered vectors are combined through SensorManager.getRotationMatrix and
 * getOrientation. start registers for both sensors at the fastest rate and stop unregisters them.
 * Events are ignored while no listener is set, so setListener should come first; magnetic-field
 * events also report the magnitude of the filtered field.
 */
package com.dalvomex.map.compass.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

public class OrientationSensor implements SensorEventListener {

  public interface OrientationListener {
    void onMagneticFieldChanged(float strength);

    void onOrientationChanged(float azimuth, float pitch, float roll);
  }

  private final float[] orientation = new float[3];
  private float[] accelerometerValues = new float[3];
  private float[] magnetometerValues = new float[3];
  private SensorManager sensorManager;
  private OrientationListener listener;
  private Sensor accelerometer;
  private Sensor magnetometer;
  /**
   * With 0, any event at least 1 ms after the last processed one passes, and events within the
   * same millisecond are dropped.
   */
  private int throttleMs = 0;
  private long lastUpdateMs = 0;
  private float[] rotationMatrix = new float[9];
  private float[] inclinationMatrix = new float[9];



  public OrientationSensor(Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    display.getRotation();
  }

  public void start() {
    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST);
  }

  public void setListener(OrientationListener listener) {
    this.listener = listener;
  }

  public void stop() {
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Without a listener the filters are not updated either.
    if (listener == null) return;

    long currentTimeMillis = System.currentTimeMillis();
    if (currentTimeMillis - lastUpdateMs > throttleMs) {
      // Guards the filtered vectors and the matrices, which each event reads and writes.
      synchronized (this) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
          // Exponential smoothing: the new value is 0.97 times the old value plus about 0.03 times
          // the sample. Starting from zero, a steady reading reaches about half its value after 23
          // samples, since 0.97^23 ≈ 0.50.
          accelerometerValues[0] = accelerometerValues[0] * 0.97F + event.values[0] * 0.029999971F;
          accelerometerValues[1] = accelerometerValues[1] * 0.97F + event.values[1] * 0.029999971F;
          accelerometerValues[2] = accelerometerValues[2] * 0.97F + event.values[2] * 0.029999971F;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
          magnetometerValues[0] = magnetometerValues[0] * 0.97F + event.values[0] * 0.029999971F;
          magnetometerValues[1] = magnetometerValues[1] * 0.97F + event.values[1] * 0.029999971F;
          magnetometerValues[2] = magnetometerValues[2] * 0.97F + event.values[2] * 0.029999971F;

          // Length of the filtered vector, in the microtesla units that the magnetic field sensor
          // reports.
          float strength = (float) Math.sqrt(magnetometerValues[0] * magnetometerValues[0]
              + magnetometerValues[1] * magnetometerValues[1] + magnetometerValues[2] * magnetometerValues[2]);

          listener.onMagneticFieldChanged(strength);
        }

        // Runs after an event of either type. It returns false for unusable input, such as the
        // all-zero vectors held before any events arrive, and then no orientation is sent.
        boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues);
        if (success) {
          SensorManager.getOrientation(rotationMatrix, orientation);
          float azimuth = (float) Math.toDegrees(orientation[0]);
          float pitch = (float) Math.toDegrees(orientation[1]);
          float roll = (float) Math.toDegrees(orientation[2]);

          // getOrientation gives azimuth in radians from −π to π; this maps it to 0 up to 360,
          // e.g. −90 becomes 270 and 45 stays 45. Pitch and roll are passed on in degrees without
          // change.
          azimuth = (azimuth + 360) % 360;

          listener.onOrientationChanged(azimuth, pitch, roll);
        }
      }
      // Set only when an event was processed, so dropped events do not push the window forward.
      lastUpdateMs = currentTimeMillis;
    }
  }
}
