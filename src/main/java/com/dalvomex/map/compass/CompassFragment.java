/*
 * Shows a compass screen that feeds orientation and magnetic readings into a drawn dial and text
 * views, and can ask the user once to rate the app. onAttach stores the host activity, which later
 * steps use. onCreateView inflates the layout and finds the CompassView. onResume checks for both
 * a magnetometer and an accelerometer, then lazily creates and starts an OrientationSensor with
 * this fragment as its listener, and onPause stops it. The sensor callbacks write into the
 * CompassView's SensorValue and refresh the labels, while the rating flags live in private
 * preferences that are loaded before the prompt decision and saved after each change.
 */
package com.dalvomex.map.compass;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvomex.map.compass.sensor.CompassRenderer;
import com.dalvomex.map.compass.sensor.CompassView;
import com.dalvomex.map.compass.sensor.OrientationSensor;
import com.dalvomex.map.compass.sensor.OrientationSensor.OrientationListener;

public class CompassFragment extends Fragment implements OrientationListener {

  /**
   * Copies of the preference values; loadRatingData overwrites all three on each resume that finds
   * both sensors, and saveRatingData writes all three back together.
   */
  private int appLaunchCount;
  private boolean rated;
  private boolean showRatingPrompt;

  public CompassFragment() {
    new Handler() {
      @Override public void handleMessage(Message msg) {
      }
    };
  }

  /**
   * Builds a non-cancelable alert whose only button dismisses it and finishes the activity, so the
   * user cannot stay on the screen without the needed sensors.
   */
  private void showErrorDialog(String msg) {
    // Uses the activity stored in onAttach, so this must only run while the fragment is attached.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(msg);
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {

      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
      }
    });
    // No dialog is shown on an activity that is already finishing; the builder is simply dropped.
    if (activity.isFinishing()) return;
    builder.show();
  }

  private OrientationSensor orientationSensor;
  private ImageView handsImage;
  View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
    }
  };

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Null when no resume has got past the sensor check, because the sensor is only created there.
    if (orientationSensor != null) orientationSensor.stop();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Relies on the activity captured in onAttach, which runs before any resume.
    SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

    boolean hasMagnetometer = (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
    boolean hasAccelerometer = (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
    // Orientation is computed from accelerometer and magnetometer readings together, so a missing
    // one of either kind leads to the error dialog instead of starting the sensor.
    if (!(hasMagnetometer && hasAccelerometer)) {
      showErrorDialog(activity.getString(R.string.msg_sensor_notsupport));
    } else {
      // Created once and reused on later resumes; the listener is set before start so the first
      // events already reach this fragment.
      if (orientationSensor == null) {
        orientationSensor = new OrientationSensor(getContext());
        orientationSensor.setListener(this);
      }
      if (orientationSensor != null) orientationSensor.start();
      // Refreshes the flags from preferences so the decision below reflects what was last saved.
      loadRatingData();
      // With no saved preferences both flags read as false, so no prompt is shown.
      if (!rated && showRatingPrompt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.rating_desc);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.btn_later, new DialogInterface.OnClickListener() {

          @Override public void onClick(DialogInterface dialog, int which) {
             // Later only closes the dialog; showRatingPrompt has already been cleared and saved
             // right after show, so the prompt does not return on the next resume.
             if (activity.isFinishing()) return;
              dialog.dismiss();
          }
        });
        builder.setNeutralButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

          @Override public void onClick(DialogInterface dialog, int which) {
            // Saved before leaving for the store, so a rated user is never prompted again even if
            // the store fails to open.
            rated = true;
            saveRatingData();
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Tries the store app's market URI first; if no activity handles it, the same package
            // id is opened as a store web page instead.
            try {
              startActivity(goToMarket);
            }
            catch (ActivityNotFoundException e) {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                  "http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
          }
        });
        builder.show();
        // Cleared and saved straight after show, whichever button is later pressed, so one set
        // flag gives at most one prompt.
        showRatingPrompt = false;
        saveRatingData();
      }

    }
  }

  private View rootView;
  private CompassView compassView;

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The layout must contain compass_view, because the sensor callbacks use compassView without a
    // null check; the text views and button are optional.
    rootView = inflater.inflate(R.layout.compass_draw_fragment, container, false);
    compassView =  rootView.findViewById(R.id.compass_view);
    handsImage = rootView.findViewById(R.id.main_image_hands);
    // The GPS button is hidden, and its listener does nothing.
    ImageView buttonGps = rootView.findViewById(R.id.btnGps);
    if (buttonGps != null) {
      buttonGps.setVisibility(View.GONE);
      buttonGps.setOnClickListener(clickListener);
    }
    return rootView;
  }

  /**
   * Writes the filtered strength into the SensorValue the renderer draws from, then shows it
   * rounded, e.g. 47.6 is shown as 48 followed by the unit string.
   */
  @Override public void onMagneticFieldChanged(float strength) {
    compassView.getSensorValue().setMagneticField(strength);
    TextView txt = rootView.findViewById(R.id.textMagnetic);
    if (txt != null) {
      int iStrength = Math.round(strength);
      txt.setText(activity.getString(R.string.text_magnetic) + "\n" + String.valueOf(iStrength) + " "
          + activity.getString(R.string.text_magnetic_unit));

    }
  }

  /**
   * The cast truncates while directionName gets the raw value, e.g. 359.7 is shown as "359° N";
   * the sensor delivers azimuth in the range 0 to just under 360.
   */
  @Override public void onOrientationChanged(float azimuth, float pitch, float roll) {
    int iAzimuth = (int)azimuth;
    String directionName = CompassRenderer.directionName(azimuth);
    String text = iAzimuth + "\u00b0 " + directionName;
    compassView.getSensorValue().setOrientation(azimuth, pitch, roll);
    TextView txt = rootView.findViewById(R.id.textAzimuth);
    if (txt != null) {
      txt.setText(text);
    }
    TextView txtXY = rootView.findViewById(R.id.textXY);
    if (txtXY != null) {
      // Y shows the pitch negated, e.g. a pitch of -12.34 reads "Y : 12.3"; String.format uses the
      // default locale, so the decimal separator can be a comma.
      txtXY.setText("X : " + String.format("%.1f", roll) + activity.getString(R.string.text_azimuth_unit)
          + "\nY : "+ String.format("%.1f", 0-pitch) + activity.getString(R.string.text_azimuth_unit)
      );
    }

  }

  private FragmentActivity activity;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Prefers the context passed in, falling back to getActivity when the context is not a
    // FragmentActivity.
    if (context instanceof FragmentActivity) activity = (FragmentActivity) context;
    if (activity == null) {
      if (getActivity() instanceof FragmentActivity) activity = getActivity();
    }

  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    activity.getWindow();

  }

  /**
   * Does nothing when not attached; missing keys read as 0 and false.
   */
  public void loadRatingData() {
    if (activity == null) return;
    SharedPreferences pref = activity.getSharedPreferences("RATINGDATA", Context.MODE_PRIVATE);
    appLaunchCount = pref.getInt("APPCOUNT", 0);
    rated = pref.getBoolean("RATEFLAG", false);
    showRatingPrompt = pref.getBoolean("SHOWFLAG", false);
  }

  public void saveRatingData() {
    if (activity == null) return;
    SharedPreferences pref = activity.getSharedPreferences("RATINGDATA", Context.MODE_PRIVATE);
    // commit writes synchronously on the calling thread, here the UI thread.
    pref.edit().putInt("APPCOUNT", appLaunchCount).putBoolean("RATEFLAG", rated)
        .putBoolean("SHOWFLAG", showRatingPrompt).commit();
  }
}
