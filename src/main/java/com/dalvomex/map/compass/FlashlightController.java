package com.dalvomex.map.compass;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

/**
 * Turns the camera's torch on and off through android.hardware.Camera. MainFragmentActivity calls
 * it from worker threads, so both methods are synchronized.
 */
public class FlashlightController {

  private Camera camera;

  public FlashlightController(Context context) {
    // android.hardware.Camera needs no context.
  }

  /**
   * Opens the camera unless it is open. Returns false, with the camera released, when the camera
   * offers no torch mode. The preview texture may be null.
   */
  public synchronized boolean enableTorch(SurfaceTexture surfaceTexture) throws IOException {
    if (camera == null) camera = Camera.open();
    Camera.Parameters parameters = camera.getParameters();
    List<String> flashModes = parameters.getSupportedFlashModes();
    if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
      camera.release();
      camera = null;
      return false;
    }
    if (surfaceTexture != null) camera.setPreviewTexture(surfaceTexture);
    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    camera.setParameters(parameters);
    // Some devices light the torch only while a preview runs.
    camera.startPreview();
    return true;
  }

  /**
   * Turns the flash off and frees the camera for other apps. Does nothing when no camera is open.
   */
  public synchronized void release() {
    if (camera == null) return;
    Camera.Parameters parameters = camera.getParameters();
    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    camera.setParameters(parameters);
    camera.stopPreview();
    camera.release();
    camera = null;
  }
}
