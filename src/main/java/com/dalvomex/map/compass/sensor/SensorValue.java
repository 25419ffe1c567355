package com.dalvomex.map.compass.sensor;

/**
 * The latest orientation in degrees and magnetic field strength, written by the sensor callbacks
 * and read by the renderer on every draw.
 */
public class SensorValue {

  private float azimuth;
  private float pitch;
  private float roll;
  private float magneticField;

  public void setOrientation(float azimuth, float pitch, float roll) {
    this.azimuth = azimuth;
    this.pitch = pitch;
    this.roll = roll;
  }

  public void setMagneticField(float strength) {
    this.magneticField = strength;
  }

  public float getAzimuth() {
    return azimuth;
  }

  public float getPitch() {
    return pitch;
  }

  public float getRoll() {
    return roll;
  }
}
