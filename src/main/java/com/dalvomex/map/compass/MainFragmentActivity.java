/*
 * Hosts the compass screen: on creation it wires the toolbar image buttons, swaps a
 * CompassFragment into the frame, reads rating values from shared preferences and starts loading
 * two native ads, showing a banner a second later once the stored count reaches 3. Flashlight
 * toggling runs off the UI thread through a FlashlightController and posts icon changes back with
 * runOnUiThread; the button's drawable itself serves as the on/off state. Banners fall back in a
 * chain: a first banner unit, then a fallback unit, then an in-house layout, each step started by
 * the previous one's load failure. Each native ad keeps a string state (RUNNING, SUCCESS, FAIL,
 * SHOW, NULL) that blocks overlapping loads and decides whether closing its dialog reloads it.
 * Pressing back either asks for a rating or shows an exit dialog built around an ad view held by
 * the application object.
 */
package com.dalvomex.map.compass;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Registered in onResume as the preview TextureView's surface listener; those callbacks only log
 * or do nothing, and the flashlight reads the texture straight from the view.
 */
public class MainFragmentActivity extends FragmentActivity implements TextureView.SurfaceTextureListener {
	/**
	 * Created lazily by whichever of onResume, the button handler or the toggle methods runs
	 * first; released in onPause and by turnFlashlightOff.
	 */
	private FlashlightController flashlightController;
	/**
	 * Native ad shown by showButtonAdDialog, paired with buttonAdView; both are set in the load
	 * callback and destroyed together before each reload and in onDestroy.
	 */
	private UnifiedNativeAd buttonAd = null;
	private UnifiedNativeAdView buttonAdView = null;
	/**
	 * Button ad state: null before the first load, then RUNNING, SUCCESS, FAIL, SHOW or NULL;
	 * RUNNING makes loadButtonAd return early so only one request is in flight.
	 */
	private String buttonAdState;

	private UnifiedNativeAd iconAd = null;
	private UnifiedNativeAdView iconAdView = null;
	/**
	 * Icon ad state, with the same values and rules as buttonAdState but driven by loadIconAd and
	 * showIconAdDialog.
	 */
	private String iconAdState;
	/**
	 * 36x36 copy of the icon ad's image made by populateIconAdView; stays null when the ad has no
	 * icon or its drawable is not a BitmapDrawable, which keeps btnAd hidden.
	 */
	private Drawable iconDrawable;

	private AdView bannerAdView;
	/**
	 * Read from preference key APPCOUNT; at 3 or more, onCreate shows banners and the back key
	 * goes straight to the exit dialog.
	 */
	private int appCount;
	/**
	 * Set when the user accepts the rating prompt and persisted as RATEFLAG; once true, back skips
	 * the prompt.
	 */
	private boolean rated;
	/**
	 * Persisted as SHOWFLAG alongside the other two rating values.
	 */
	private boolean showFlag;
	public MainFragmentActivity() {
		new Handler () {
			@Override
			public void handleMessage(Message message) {
			}
		};
	}
	/**
	 * Registers the layout's child views as the native ad's asset views, then copies headline,
	 * body, call to action, icon, price, store and star rating into them before linking the ad.
	 * Each group has its own try, so a missing or mistyped view only blanks that part; price,
	 * store and rating share one try, so a failure on price also skips store and rating. A null
	 * price, store or rating makes the view INVISIBLE, keeping its space, while a null icon uses
	 * GONE.
	 */
	private void populateAdView(UnifiedNativeAd unifiedNativeAd,
			UnifiedNativeAdView adView) {
		if (unifiedNativeAd == null)
			return;
		if (adView == null)
			return;
		try {
			// Must run before the getters below, which return the views registered here.
			adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
			adView.setBodyView(adView.findViewById(R.id.appinstall_body));
			adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
			adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
			adView.setPriceView(adView.findViewById(R.id.appinstall_price));
			adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
			adView.setStoreView(adView.findViewById(R.id.appinstall_store));
			adView.setMediaView(adView.findViewById(R.id.ad_media));
		}catch (Exception ex) {}
		try {
			((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
		}catch (Exception ex) {}
		try {
			((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
		}catch (Exception ex) {}
		try {
			((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
		}catch (Exception ex) {}
		try {
			if (unifiedNativeAd.getIcon() == null)
				adView.getIconView().setVisibility(View.GONE);
			else {
				((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
				adView.getIconView().setVisibility(View.VISIBLE);
			}
		}catch (Exception ex) {}
		try {
			if (unifiedNativeAd.getPrice() == null)
				adView.getPriceView().setVisibility(View.INVISIBLE);
			else {
				adView.getPriceView().setVisibility(View.VISIBLE);
				((TextView) adView.getPriceView()).setText(unifiedNativeAd.getPrice());
			}
			if (unifiedNativeAd.getStore() == null)
				adView.getStoreView().setVisibility(View.INVISIBLE);
			else {
				adView.getStoreView().setVisibility(View.VISIBLE);
				((TextView) adView.getStoreView()).setText(unifiedNativeAd.getStore());
			}
			if (unifiedNativeAd.getStarRating() == null)
				adView.getStarRatingView().setVisibility(View.INVISIBLE);
			else {
				((RatingBar) adView.getStarRatingView()).setRating(unifiedNativeAd.getStarRating().floatValue());
				adView.getStarRatingView().setVisibility(View.VISIBLE);
			}
		}catch (Exception ex) {}
		try {
			// Links the ad to this view so taps on the registered asset views are handled as ad
			// clicks.
			adView.setNativeAd(unifiedNativeAd);
		}catch (Exception ex) {}
	}
	/**
	 * Non-cancelable alert with a single close button; nothing is shown while the activity is
	 * finishing, so no dialog is attached to a window that is going away.
	 */
	private void showMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.btn_close, 
		new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface dialog, int which) {
				if (isFinishing())
					return;
				dialog.dismiss();
			}
		});
		if (isFinishing())
			return;
		builder.show();
	}
	/**
	 * Same asset binding as populateAdView, plus it derives iconDrawable for btnAd. iconDrawable
	 * is reset to null first so a new ad without a usable icon does not keep the previous ad's
	 * image.
	 */
	private void populateIconAdView(UnifiedNativeAd unifiedNativeAd,
			UnifiedNativeAdView adView) {
		if (unifiedNativeAd == null)
			return;
		if (adView == null)
			return;
		try {
			adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
			adView.setBodyView(adView.findViewById(R.id.appinstall_body));
			adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
			adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
			adView.setPriceView(adView.findViewById(R.id.appinstall_price));
			adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
			adView.setStoreView(adView.findViewById(R.id.appinstall_store));
			adView.setMediaView(adView.findViewById(R.id.ad_media));
			iconDrawable = null;
		}catch (Exception ex) {}
		try {
			((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
		}catch (Exception ex) {}
		try {
			((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
		}catch (Exception ex) {}
		try {
			((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
		}catch (Exception ex) {}
		try {
			if (unifiedNativeAd.getIcon() == null)
				adView.getIconView().setVisibility(View.GONE);
			else {
				((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
				adView.getIconView().setVisibility(View.VISIBLE);
				// Scaled copy of the ad icon, shown on the ad button
				Bitmap bmpOriginal = ((BitmapDrawable)unifiedNativeAd.getIcon().getDrawable()).getBitmap();
				// Scales to a fixed 36x36 pixels without filtering whatever the source size; a
				// 128x128 icon, for example, shrinks about 3.6 times on each side.
				Bitmap bmpResized = Bitmap.createScaledBitmap(bmpOriginal, 36, 36, false);
				iconDrawable = new BitmapDrawable(getResources(), bmpResized);
			}
		}catch (Exception ex) {}
		try {
			if (unifiedNativeAd.getPrice() == null)
				adView.getPriceView().setVisibility(View.INVISIBLE);
			else {
				adView.getPriceView().setVisibility(View.VISIBLE);
				((TextView) adView.getPriceView()).setText(unifiedNativeAd.getPrice());
			}
			if (unifiedNativeAd.getStore() == null)
				adView.getStoreView().setVisibility(View.INVISIBLE);
			else {
				adView.getStoreView().setVisibility(View.VISIBLE);
				((TextView) adView.getStoreView()).setText(unifiedNativeAd.getStore());
			}
			if (unifiedNativeAd.getStarRating() == null)
				adView.getStarRatingView().setVisibility(View.INVISIBLE);
			else {
				((RatingBar) adView.getStarRatingView()).setRating(unifiedNativeAd.getStarRating().floatValue());
				adView.getStarRatingView().setVisibility(View.VISIBLE);
			}
		}catch (Exception ex) {}
		try {
			adView.setNativeAd(unifiedNativeAd);
		}catch (Exception ex) {}
	}
	/**
	 * Opens the store listing through the market scheme and, when no installed app handles that
	 * scheme, retries with the web URL for the same package.
	 */
	private void openStore(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		try {
			startActivity(intent);
		}catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
	/**
	 * Releases the torch on a worker thread, then switches the button to the off icon on the UI
	 * thread; the icon only changes if release returns without throwing, keeping button and torch
	 * in step.
	 */
	private void turnFlashlightOff() {
		if (flashlightController == null)
			flashlightController = new FlashlightController(this);
		new Thread(
		new Runnable() {
			public void run() {
				try {
					flashlightController.release();
					runOnUiThread(
					new Runnable() {
						public void run() {
							ImageView imgBtn = findViewById(R.id.btnFlashlight);
							if (imgBtn != null)
								imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.menu_flashlight_off)); 
						}
					});
				}catch (Exception ex) {}
			}
		}).start();
	}
	private void turnFlashlightOn() {
		// The view and its SurfaceTexture are read on the UI thread before the worker starts;
		// getSurfaceTexture returns null while the surface is not yet available, and that value is
		// passed on as is.
		final TextureView textureView = findViewById(R.id.preview_view);
		final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();

		if (flashlightController == null)flashlightController = new FlashlightController(this);
		new Thread(
		new Runnable() {
			public void run() {
				try {
					// A true result sets the on icon, which the click handler later reads as the
					// current state; false and any exception both show the unsupported-flashlight
					// message.
					if (flashlightController.enableTorch(surfaceTexture)) {
						runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								ImageView imgBtn = findViewById(R.id.btnFlashlight);
								if (imgBtn != null)
									imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.menu_flashlight_on)); 
							}
						});
					}else{
						runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									showMessageDialog(getString(R.string.msg_camera_not_support_flashlight));
								}
							});
					}
				}catch (Exception ex) {
					runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								showMessageDialog(getString(R.string.msg_camera_not_support_flashlight));
							}
						});
				 }
			}
		}).start();
	}
	/**
	 * Immersive sticky mode needs API 19, so older devices keep the system bars. The listener
	 * re-applies the flags whenever the FULLSCREEN bit is cleared, for example after the user
	 * swipes the bars back in.
	 */
	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return;
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); 		
		final View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(
		new View.OnSystemUiVisibilityChangeListener () {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); 		
				}
			}
		});
	}
	/**
	 * Sets each toolbar button's first look and click handler, skipping any button missing from
	 * the layout. btnAd, btnMap and btnGps start INVISIBLE; loadIconAd reveals btnAd once an icon
	 * is ready.
	 */
	private void setupButtons() {
		final ImageView imgBtn = findViewById(R.id.btnFlashlight);
		if (imgBtn != null){
			imgBtn.setVisibility(View.VISIBLE); 
			imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.menu_flashlight_off)); 
			imgBtn.setOnClickListener(
			new View.OnClickListener () {
				public void onClick(View view) {
					// From API 23 the camera permission is requested at runtime; the click returns
					// here and onRequestPermissionsResult, matching request code 6000, switches
					// the torch on if it is granted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.CAMERA}, 6000); 
							return; 
						}
					}
					if (flashlightController == null)
						flashlightController = new FlashlightController(MainFragmentActivity.this);					
					// The icon is the only on/off state: constant states match when both drawables
					// come from menu_flashlight_on, so an on icon turns the torch off and any
					// other icon turns it on.
					if (imgBtn.getDrawable().getConstantState() == ContextCompat.getDrawable(MainFragmentActivity.this, R.drawable.menu_flashlight_on).getConstantState())
						turnFlashlightOff();
					else
						turnFlashlightOn();
				}
			});
		}
		final ImageView btnAd = findViewById(R.id.btnAd);
		if (btnAd != null) {
			btnAd.setVisibility(View.INVISIBLE); 
			btnAd.setOnClickListener(
			new View.OnClickListener () {
				public void onClick(View view) {
					showIconAdDialog();
				}
			});
		}
		final ImageView btnMap = findViewById(R.id.btnMap);
		if (btnMap != null) {
			btnMap.setVisibility(View.INVISIBLE); 
			btnMap.setOnClickListener(
			new View.OnClickListener () {
				public void onClick(View view) {
				}
			});
		}
		final ImageView btnGps = findViewById(R.id.btnGps);
		if (btnGps != null) {
			btnGps.setVisibility(View.INVISIBLE); 
			btnGps.setEnabled(true);
			btnGps.setOnClickListener(
			new View.OnClickListener () {
				public void onClick(View view) {
					if (isFinishing())
						return;
				}
			});
		}

	}
	/**
	 * Uses replace rather than add, so a second call swaps the fragment in frameLayout instead of
	 * stacking another; the commit is carried out later by the fragment manager, not inside this
	 * call.
	 */
	public void addCompassFragment() {
		CompassFragment newFragment = new CompassFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frameLayout, newFragment, "TAG_FRAGMENT");
		transaction.commit();
	}				
	/**
	 * Starts a native ad request unless one is RUNNING. The previous ad and view are destroyed
	 * first so only the newest is kept. On success the ad is inflated into native_button_content
	 * and populated, ready for showButtonAdDialog; on failure the state becomes FAIL, which the
	 * dialog's dismiss handler treats as a reason to reload.
	 */
	private void loadButtonAd() {
		if (buttonAdState != null)
		if (buttonAdState.equals("RUNNING")) {
			Log.v("CompassApp", "Button Ads load + ing");
			return;
		}
		buttonAdState = "RUNNING";
		if (buttonAd != null) {
			buttonAd.destroy();
			buttonAd = null;
		}
		if (buttonAdView != null) {
			buttonAdView.destroy();
			buttonAdView = null;
		}
			
		try {
			AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_BUTTON_AD_UNIT_ID");
			builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
				@Override
				public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
					buttonAd = unifiedNativeAd;
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					buttonAdView = (UnifiedNativeAdView)inflater.inflate(R.layout.native_button_content, null);
					populateAdView(unifiedNativeAd, buttonAdView);
					buttonAdState = "SUCCESS";
				} 
			});
			AdListener adListener = new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					Log.v("CompassApp", "BaBtn Fail:" + errorCode);
					buttonAdState = "FAIL";
				}
				@Override
				public void onAdLoaded() {}
				@Override
				public void onAdClosed() {}
			};
			// An exception while building or starting the request is swallowed and the state stays
			// RUNNING, so later calls return early.
			builder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
		}catch (Exception ex) {}
	}
	/**
	 * Same flow as loadButtonAd for the icon ad, but btnAd is also cleared and hidden before the
	 * request so the previous ad's icon cannot be tapped while the new one loads.
	 */
	private void loadIconAd() {
		if (iconAdState != null)
		if (iconAdState.equals("RUNNING")) {
			Log.v("CompassApp", "icon Ads load + ing");
			return;
		}
		iconAdState = "RUNNING";
		if (iconAd != null) {
			iconAd.destroy();
			iconAd = null;
		}
		if (iconAdView != null) {
			iconAdView.destroy();
			iconAdView = null;
		}
		final ImageView imgBtn = findViewById(R.id.btnAd);
		if (imgBtn != null) {
			imgBtn.setImageDrawable(null); 
			imgBtn.setVisibility(View.INVISIBLE);
		}
			
		try {
			AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_ICON_AD_UNIT_ID");
			builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
				@Override
				public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
					iconAd = unifiedNativeAd;
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					iconAdView = (UnifiedNativeAdView)inflater.inflate(R.layout.native_button_content, null);
					populateIconAdView(unifiedNativeAd, iconAdView);
					Log.v("CompassApp", "iconDrawable:" + iconDrawable);
					// btnAd is shown only when populateIconAdView produced a scaled icon;
					// otherwise the ad is kept but the button stays hidden, so showIconAdDialog
					// cannot be reached.
					if (iconDrawable != null) {
						imgBtn.setImageDrawable(iconDrawable);
						imgBtn.setVisibility(View.VISIBLE);
					}
					iconAdState = "SUCCESS";
				} 
			});
			AdListener adListener = new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					Log.v("CompassApp", "ICON Fail:" + errorCode);
					iconAdState = "FAIL";
				}
				@Override
				public void onAdLoaded() {}
				@Override
				public void onAdClosed() {}
			};
			builder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
		}catch (Exception ex) {}
	}
	/**
	 * With no loaded ad it opens InterstitialsAdBannerButton instead. Otherwise it shows
	 * buttonAdView in a full-screen, non-cancelable dialog whose close button appears after 1.5
	 * seconds; the state is set to SHOW before the dialog opens, so closing it, unless the
	 * activity is finishing, destroys the ad and requests a fresh one.
	 */
	private void showButtonAdDialog() {
		if (buttonAd == null || buttonAdView == null) {
			Intent intent = new Intent(this, InterstitialsAdBannerButton.class);
			startActivity(intent);
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.native_button);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(
		new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (isFinishing())
					return;
				if (buttonAdState != null)
				if (buttonAdState.equals("FAIL") || buttonAdState.equals("SHOW")) {
					runOnUiThread(
					new Runnable () {
						public void run() {
							if (buttonAd != null) {
								buttonAd.destroy();
								buttonAd = null;
							}
							if (buttonAdView != null) {
								buttonAdView.destroy();
								buttonAdView = null;
							}
							// NULL is set just before loadButtonAd, which does not block on it and
							// moves straight to RUNNING.
							buttonAdState = "NULL";
							loadButtonAd();
						}
					});
				}
			}
		});
		final FrameLayout adLayout = dialog.findViewById(R.id.adLayout);
		// Without adLayout the method returns before show, leaving the state and the loaded ad as
		// they were.
		if (adLayout == null) {
			return;
		}
		final Button closeBtn = dialog.findViewById(R.id.closeBtn);
		if (closeBtn != null) {
			closeBtn.setVisibility(View.INVISIBLE);
			closeBtn.setOnClickListener(
			new View.OnClickListener () {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
		}
		// A view can have only one parent, so the ad view is detached from any earlier dialog
		// first; adding it while still attached would throw.
		if (buttonAdView.getParent() != null)
			((ViewGroup)buttonAdView.getParent()).removeView(buttonAdView);
		if (adLayout.getChildCount() > 0)
			adLayout.removeAllViews();
		adLayout.addView(buttonAdView);
		buttonAdState = "SHOW";
		// The close button stays hidden for 1500 ms; the sleep runs on a worker thread so the UI
		// is not blocked.
		new Thread(
		new Runnable () {
			public void run() {
				try {
					Thread.sleep(1500);
					runOnUiThread(
					new Runnable () {
						public void run() {
							if (closeBtn != null)
								closeBtn.setVisibility(View.VISIBLE); 
						}
					});
				}catch (Exception ex) {}
			}
		}).start();
		dialog.show();
	}
	private void onIdleEvent() {
	}
	/**
	 * Dispatches event code 100 to onIdleEvent; every other code is ignored.
	 */
	public void handleEvent(int what) {
		switch (what) {
			case 100:
				onIdleEvent();
				break;
			default:
				break;
		}; 
	}
	/**
	 * Reads the three rating values from the private RATINGDATA preferences, defaulting to 0 and
	 * false on first launch.
	 */
	public void loadRatingData() {
		SharedPreferences prefs = getSharedPreferences("RATINGDATA", Context.MODE_PRIVATE);
		appCount = prefs.getInt("APPCOUNT", 0);
		rated = prefs.getBoolean("RATEFLAG", false);
		showFlag = prefs.getBoolean("SHOWFLAG", false);
	}
	/**
	 * commit writes synchronously, so the values are stored before the caller opens the store and
	 * calls System.exit.
	 */
	public void saveRatingData() {
		SharedPreferences prefs = getSharedPreferences("RATINGDATA", Context.MODE_PRIVATE);
		prefs.edit().putInt("APPCOUNT", appCount)
					.putBoolean("RATEFLAG", rated)
					.putBoolean("SHOWFLAG", showFlag)
					.commit();
	}
	/**
	 * Last step of the banner chain: inflates an in-house banner into lLayout, where the headline
	 * and icon open a store listing and the install button opens the button ad dialog. A failure
	 * while building it is swallowed, and if it happens before removeAllViews the layout keeps its
	 * earlier content.
	 */
	public void showCustomBanner() {
		LinearLayout bannerLayout = findViewById(R.id.lLayout);
		if (bannerLayout == null)
			return;
		try {
			LayoutInflater inflater = getLayoutInflater();
			View adView = inflater.inflate(R.layout.custom_banner_content, bannerLayout, false);
			TextView textView = adView.findViewById(R.id.app_headline);
			ImageView imageView = adView.findViewById(R.id.app_icon);
			Button btnInstall = adView.findViewById(R.id.app_install);
			if (textView != null) {
				textView.setText(getString(R.string.text_qrultra));
				textView.setOnClickListener(
				new View.OnClickListener () {
					public void onClick(View view) {
						if (isFinishing())
							return;
						openStore("com.example.qrscanner");
					}
				});
			}
			if (imageView != null) {
				imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fa_qrultra_icon));  
				imageView.setOnClickListener(
				new View.OnClickListener () {
					public void onClick(View view) {
						if (isFinishing())
							return;
						openStore("com.example.qrscanner");
					}
				});
			}
			if (btnInstall != null) {
				btnInstall.setText(getString(R.string.ad_attribution));
				btnInstall.setOnClickListener(
				new View.OnClickListener () {
					public void onClick(View view) {
						if (isFinishing())
							return;
						showButtonAdDialog();
					}
				});
			}
			if (adView.getParent() != null)
				((ViewGroup)adView.getParent()).removeView(adView);
			bannerLayout.removeAllViews();
			bannerLayout.addView(adView);
		}catch (Exception ex) {}
	}
	/**
	 * Second step of the chain, reached when showBannerAd's request fails: replaces lLayout's
	 * content with a SMART_BANNER unit, plus an Ad button for the button ad dialog on screens
	 * smaller than large. Its own failure destroys the view and, 100 ms later on the UI thread,
	 * calls showCustomBanner.
	 */
	public void showFallbackBanner() {
		Configuration cfg = getResources().getConfiguration();
		// Masks the size bits of screenLayout; LARGE and XLARGE count as large, so a device
		// reporting NORMAL gets the extra button.
		boolean isLargeDevice = ((cfg.screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

		LinearLayout bannerLayout = findViewById(R.id.lLayout);
		if (bannerLayout == null)
			return;

		bannerAdView = new AdView(this);
		bannerAdView.setAdSize(AdSize.SMART_BANNER);
		bannerAdView.setAdUnitId("YOUR_FALLBACK_BANNER_AD_UNIT_ID");
		if (bannerAdView.getParent() != null)
			((ViewGroup)bannerAdView.getParent()).removeView(bannerAdView);
			
		if (bannerLayout.getChildCount() > 0)
			bannerLayout.removeAllViews();
		bannerLayout.addView(bannerAdView);
		
		if (!isLargeDevice) {
			Button adButton = new Button(this);
			adButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			adButton.setText("Ad");
			adButton.setPadding(0, 0, 0, 0);
			adButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button));
			bannerLayout.addView(adButton);
			adButton.setOnClickListener(
			new View.OnClickListener () {
				public void onClick(View view) {
					if (isFinishing())
						return;
					showButtonAdDialog();
				}
			});
		}
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAdView.setAdListener(
		new AdListener () {
			public void onAdFailedToLoad(int errorCode) {
				Log.v("CompassApp", "B2 onAdFailedToLoad:" + errorCode);
				if (bannerAdView != null) {
					bannerAdView.destroy();
					bannerAdView = null;
				}
				// The switch to the next banner runs on the UI thread, posted from a worker 100 ms
				// after the failure callback.
				new Thread(
				new Runnable () {
					public void run() {
						try {
							Thread.sleep(100);
							runOnUiThread(
							new Runnable () {
								public void run() {
									showCustomBanner();
								}
							});
						}catch (Exception ex) {}	
					}
				}).start();
			}
		});
		bannerAdView.loadAd(adRequest);
	}
	/**
	 * First step of the chain, run from onCreate one second after launch when appCount is at least
	 * 3. Large screens get SMART_BANNER and others LARGE_BANNER, and an orange Ad button is added
	 * after it in every case; a load failure destroys the view and moves to showFallbackBanner
	 * after 100 ms.
	 */
	public void showBannerAd() {
		Configuration cfg = getResources().getConfiguration();
		boolean isLargeDevice = ((cfg.screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

		LinearLayout bannerLayout = findViewById(R.id.lLayout);
		if (bannerLayout == null)
			return;
		bannerLayout.setVisibility(View.VISIBLE);
		
		bannerAdView = new AdView(this);
		if (isLargeDevice)
			bannerAdView.setAdSize(AdSize.SMART_BANNER);
		else
			bannerAdView.setAdSize(AdSize.LARGE_BANNER);
		bannerAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		if (bannerAdView.getParent() != null)
			((ViewGroup)bannerAdView.getParent()).removeView(bannerAdView);
			
		if (bannerLayout.getChildCount() > 0)
			bannerLayout.removeAllViews();
		bannerLayout.addView(bannerAdView);
		Button adButton = new Button(this);
		adButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		adButton.setText("Ad");
		adButton.setPadding(0, 0, 0, 0);
		adButton.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_light));
		bannerLayout.addView(adButton);
		adButton.setOnClickListener(
		new View.OnClickListener () {
			public void onClick(View view) {
				if (isFinishing())
					return;
				showButtonAdDialog();
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAdView.setAdListener(
		new AdListener () {
			public void onAdFailedToLoad(int errorCode) {
				Log.v("CompassApp", "L1 onAdFailedToLoad:" + errorCode);
				if (bannerAdView != null) {
					bannerAdView.destroy();
					bannerAdView = null;
				}
				new Thread(
				new Runnable () {
					public void run() {
						try {
							Thread.sleep(100);
							runOnUiThread(
							new Runnable () {
								public void run() {
									showFallbackBanner();
								}
							});
						}catch (Exception ex) {}	
					}
				}).start();
			}
		});
		bannerAdView.loadAd(adRequest);
	}	
	/**
	 * Buttons are wired before the ads load because loadIconAd clears btnAd and its callback shows
	 * it. With appCount below 3 the banner area is hidden; if lLayout is missing in that case,
	 * onCreate returns before the two native ad loads start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main_fragment_activity);
		setupButtons();
		handleEvent(100); 
		addCompassFragment();
		loadRatingData();
		if (appCount >= 3) {
			hideSystemUi();
			// The banner request waits one second on a worker thread and then runs on the UI
			// thread, where the AdView is created.
			new Thread(
			new Runnable () {
				public void run() {
					try { 
						Thread.sleep(1000);
						runOnUiThread(
						new Runnable () {
							public void run () {
								showBannerAd();
							}
						});
					}catch (Exception ex) {}
				}
			}).start();			
		}else{
			LinearLayout bannerLayout = findViewById(R.id.lLayout);
			if (bannerLayout == null)
				return;
			bannerLayout.setVisibility(View.GONE);
		}
		// Both native loads run in parallel, each tracked by its own state field.
		loadButtonAd();					
		loadIconAd();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Like showButtonAdDialog for the icon ad, except that with no loaded ad it does nothing. Its
	 * only caller is btnAd's click handler, and that button is made visible only after a
	 * successful icon load.
	 */
	private void showIconAdDialog() {
		if (iconAd == null || iconAdView == null) {
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.native_button);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(
		new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (isFinishing())
					return;
				if (iconAdState != null)
				if (iconAdState.equals("FAIL") || iconAdState.equals("SHOW")) {
					runOnUiThread(
					new Runnable () {
						public void run() {
							if (iconAd != null) {
								iconAd.destroy();
								iconAd = null;
							}
							if (iconAdView != null) {
								iconAdView.destroy();
								iconAdView = null;
							}
							iconAdState = "NULL";
							loadIconAd();
						}
					});
				}
			}
		});
		final FrameLayout adLayout = dialog.findViewById(R.id.adLayout);
		if (adLayout == null) {
			return;
		}
		final Button closeBtn = dialog.findViewById(R.id.closeBtn);
		if (closeBtn != null) {
			closeBtn.setVisibility(View.INVISIBLE);
			closeBtn.setOnClickListener(
			new View.OnClickListener () {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
		}
		if (iconAdView.getParent() != null)
			((ViewGroup)iconAdView.getParent()).removeView(iconAdView);
		if (adLayout.getChildCount() > 0)
			adLayout.removeAllViews();
		adLayout.addView(iconAdView);
		iconAdState = "SHOW";
		new Thread(
		new Runnable () {
			public void run() {
				try {
					Thread.sleep(1500);
					runOnUiThread(
					new Runnable () {
						public void run() {
							if (closeBtn != null)
								closeBtn.setVisibility(View.VISIBLE); 
						}
					});
				}catch (Exception ex) {}
			}
		}).start();
		dialog.show();
	}
	@Override
	protected void onDestroy() {
		// Destroys the banner and both native ads with their views; the exit ad held by the
		// application object is not touched here.
		if (bannerAdView != null) {
			bannerAdView.destroy();
		}
		if (iconAd != null) {
			iconAd.destroy();
			iconAd = null;
		}
		if (iconAdView != null) {
			iconAdView.destroy();
			iconAdView = null;
		}
		if (buttonAd != null) {
			buttonAd.destroy();
			buttonAd = null;
		}
		if (buttonAdView != null) {
			buttonAdView.destroy();
			buttonAdView = null;
		}
		super.onDestroy();
	}
	/**
	 * Back is consumed: users who have rated, or whose appCount is at least 3, get the exit
	 * dialog; others get a non-cancelable rating prompt whose two buttons both end the process
	 * with finish and System.exit. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			loadRatingData();
			if (rated || appCount >= 3) {
				showExitDialog();
				return true;
			}

			// Ask for a rating before leaving
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.rating_desc);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.btn_later, 
			new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog, int which) {
					if (isFinishing())
						return;
					dialog.dismiss();
					finish();
					System.exit(0);
				}
			});
			builder.setNeutralButton(R.string.btn_yes, 
			new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog, int which) {						
					// Saved before leaving so the next back press skips the prompt.
					rated = true;
					saveRatingData();
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					}catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
					}
					finish();
					System.exit(0);
				}
			});
			builder.show();
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
	@Override
	public void onPause() {
		super.onPause();

		// Releases the torch whenever the activity leaves the foreground; onResume then resets the
		// button to the off icon to match.
		if (flashlightController != null) {
			flashlightController.release();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {		
		// Request code 6000 comes from the flashlight button. On grant the torch is switched on
		// and the button ad dialog is shown; denial or an empty result, as when the request is
		// cancelled, shows the no-permission message.
		if (requestCode == 6000) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				turnFlashlightOn();
				showButtonAdDialog();
			}else
				showMessageDialog(getString(R.string.msg_no_camera_permission)); 
		}
	}
	
	@Override
	public void onResume() {
		// Recreates the controller if needed, resets the flashlight icon to off because onPause
		// released the torch, and registers this activity again as the preview's surface listener.
		super.onResume();
		Log.v("CompassApp", "Main Fragment Activity on resume.");
		if (flashlightController == null) {
			flashlightController = new FlashlightController(this);
		}		

		final ImageView imgBtn = findViewById(R.id.btnFlashlight);
		if (imgBtn != null)
			imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.menu_flashlight_off)); 

		TextureView textureView = findViewById(R.id.preview_view);
		textureView.setSurfaceTextureListener(this);
	}
	/**
	 * Shows the application's preloaded exit ad in a full-screen, non-cancelable dialog; if the
	 * application reports needsAdLoad, or the dialog layout lacks adLayout, the process ends at
	 * once instead. The previous and exit buttons appear after 3 seconds. Previous closes the
	 * dialog and, when the shared status is SHOW or FAIL, marks it NULL and asks the application
	 * to reload; exit ends the process.
	 */
	private void showExitDialog() {
		final FAApplication app = (FAApplication)getApplication();
		if (app == null || app.needsAdLoad()) {
			finish();
			System.exit(0);
			return;
		}
		final FrameLayout adLayout = app.getAdView();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.native_exit);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		final FrameLayout dialogLayout = dialog.findViewById(R.id.adLayout);
		final Button previousButton = dialog.findViewById(R.id.previousBtn);
		final Button exitButton = dialog.findViewById(R.id.exitBtn);
		if (dialogLayout == null) {
			finish();
			System.exit(0);
			return;
		}
		// The shared ad view may still sit in an earlier exit dialog, so it is detached before
		// being added here.
		if (adLayout.getParent() != null)
			((ViewGroup)adLayout.getParent()).removeView(adLayout);
		if (dialogLayout.getChildCount() > 0)
			dialogLayout.removeAllViews();
		dialogLayout.addView(adLayout);		
		// SHOW marks the shared ad as used, which makes the previous button trigger a reload.
		app.setAdStatus("SHOW");

		dialog.show();
		if (previousButton != null) {
			previousButton.setVisibility(View.INVISIBLE);
			previousButton.setOnClickListener(
			new View.OnClickListener () {
				public void onClick(View view) {
					dialog.dismiss();
					if (app != null)
					if (app.getAdStatus() != null)
					if (app.getAdStatus().equals("SHOW") || app.getAdStatus().equals("FAIL")) {
						app.setAdStatus("NULL");
						app.reloadAd();
					}
				}
			});
		}
		if (exitButton != null) {
			exitButton.setVisibility(View.INVISIBLE);
			exitButton.setOnClickListener(
			new View.OnClickListener () {
				public void onClick(View view) {
					dialog.dismiss();
					finish();
					System.exit(0);
				}
			});
		}
		new Thread(
		new Runnable () {
			public void run() {
				try {
					Thread.sleep(3000);
					runOnUiThread(
					new Runnable () {
						public void run() {
							if (previousButton != null)
								previousButton.setVisibility(View.VISIBLE); 
							if (exitButton != null)
								exitButton.setVisibility(View.VISIBLE); 
						}
					});
				}catch (Exception ex) {}
			}
		}).start();
	}
	
	
	
	// TextureView.SurfaceTextureListener
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		Log.v("CompassApp", "onSurfaceTextureAvailable");
	}
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		Log.v("CompassApp", "onSurfaceTextureDestroyed.");
		// Returning true lets the TextureView release the SurfaceTexture itself once it is
		// destroyed.
		return true;
	}
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}	
}
