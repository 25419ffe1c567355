/*
 * Checks the flashlight button against Robolectric's camera shadow: the CAMERA permission request,
 * the torch turning on and off on taps, its release when the activity pauses, and the messages for
 * a camera without a torch and for a denied permission. cameraOffering sets the flash modes the
 * camera reports before launch, and the Parameters it returns are read later to see the mode the
 * app set. Icons are compared by the resource id their drawable was made from. Torch changes
 * arrive from worker threads, so icon checks poll with AppDriver.waitFor.
 */
package com.dalvomex.map.compass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The flashlight button, its permission and the device's torch. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

  private final AppDriver driver = new AppDriver().withSensors(true, true);

  /** The device's camera, with the flash modes that it offers; the app opens the same one. */
  private static Camera.Parameters cameraOffering(String... flashModes) {
    Camera camera = Camera.open();
    Camera.Parameters parameters = camera.getParameters();
    shadowOf(parameters).setSupportedFlashModes(flashModes);
    // Released before the app opens the camera; the tests read the returned Parameters afterwards
    // to see the flash mode the app set.
    camera.release();
    return parameters;
  }

  private static int iconOf(ImageView button) {
    return shadowOf(button.getDrawable()).getCreatedFromResId();
  }

  private static boolean messageShown(String message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // False until a dialog exists, so waitFor can poll this before any dialog appears.
    return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
  }

  @Test
  public void grantedTapTurnsTorchOnAndSecondTapOff() throws Exception {
    Camera.Parameters camera = cameraOffering(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
    ActivityController<MainFragmentActivity> controller = driver.launch();
    MainFragmentActivity activity = controller.get();
    ImageView button = activity.findViewById(R.id.btnFlashlight);
    assertEquals(R.drawable.menu_flashlight_off, iconOf(button));

    button.performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // 6000 is the code the result below is delivered with.
    assertEquals(6000, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

    // Granted in the shadow before the result is delivered, so opening the camera afterwards sees
    // the permission.
    shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
    activity.onRequestPermissionsResult(6000, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // The torch turns on off the main thread, so the icon is polled.
    assertTrue(AppDriver.waitFor(() -> iconOf(button) == R.drawable.menu_flashlight_on));
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getFlashMode());
    // The button ad opens with it; with none loaded, that is the interstitial activity.
    assertEquals(InterstitialsAdBannerButton.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    button.performClick();
    assertTrue(AppDriver.waitFor(() -> iconOf(button) == R.drawable.menu_flashlight_off));
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getFlashMode());

    // On again, then leaving the app releases the torch and coming back shows "off".
    button.performClick();
    assertTrue(AppDriver.waitFor(() -> iconOf(button) == R.drawable.menu_flashlight_on));
    controller.pause();
    // Pausing turns the flash off without a tap; resume then shows the off icon.
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getFlashMode());
    controller.resume();
    assertEquals(R.drawable.menu_flashlight_off, iconOf(button));
  }

  @Test
  public void cameraWithoutTorchSaysNotSupported() throws Exception {
    // The camera offers only OFF, so enabling the torch finds no torch mode and releases the
    // camera.
    cameraOffering(Camera.Parameters.FLASH_MODE_OFF);
    // Granted before launch, so the tap goes to the camera with no permission request.
    shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
    MainFragmentActivity activity = driver.launch().get();
    ImageView button = activity.findViewById(R.id.btnFlashlight);

    button.performClick();
    assertTrue(AppDriver.waitFor(() -> messageShown(activity.getString(R.string.msg_camera_not_support_flashlight))));
    assertEquals(R.drawable.menu_flashlight_off, iconOf(button));
  }

  @Test
  public void deniedPermissionSaysSo() {
    MainFragmentActivity activity = driver.launch().get();
    activity.findViewById(R.id.btnFlashlight).performClick();
    // The denial is delivered directly, with the request code that the button's request used.
    activity.onRequestPermissionsResult(6000, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(messageShown(activity.getString(R.string.msg_no_camera_permission)));
  }
}
