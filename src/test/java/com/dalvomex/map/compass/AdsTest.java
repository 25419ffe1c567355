/*
 * Drives MainFragmentActivity under Robolectric to check the banner row and its orange "Ad"
 * button, the native button and icon ads with their dialogs, and the exit dialog on the back key.
 * Each test picks what an ad unit returns by passing a TestAd, or null for none, to
 * AdLoader.serve, then sets the launch count through the shared AppDriver and launches. Ad
 * callbacks and timed UI changes arrive from other threads, so the tests poll with
 * AppDriver.waitFor, which idles the main looper between checks. The @After method sets all three
 * units back to null so an unused ad does not reach the next test.
 */
package com.dalvomex.map.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The banners, the native ads and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

  /** A served native ad, as the ad network would hand one over. */
  static class TestAd extends UnifiedNativeAd {
    final String headline;
    final Image icon;
    /**
     * Set by destroy, so a test can see that closing a dialog destroyed the ad it showed.
     */
    boolean destroyed;

    TestAd(String headline, final Drawable iconDrawable) {
      this.headline = headline;
      // A null drawable gives a null icon, so getIcon returns null as for an ad served without
      // one.
      this.icon = iconDrawable == null ? null : new Image() {
        @Override public Drawable getDrawable() {
          return iconDrawable;
        }
      };
    }

    @Override public String getHeadline() { return headline; }
    @Override public String getBody() { return "body of " + headline; }
    @Override public String getCallToAction() { return "Install"; }
    @Override public Image getIcon() { return icon; }
    @Override public String getPrice() { return null; }
    @Override public String getStore() { return "Store"; }
    @Override public Double getStarRating() { return 4.5; }
    /**
     * Only marks the ad, so the call stays observable after it returns.
     */
    @Override public void destroy() { destroyed = true; }
  }

  /**
   * Both sensors are present, so launch reaches the compass screen and not the missing-sensor
   * error dialog.
   */
  private final AppDriver driver = new AppDriver().withSensors(true, true);

  @After
  public void takeBackServedAds() {
    for (String unit : new String[] {"YOUR_BUTTON_AD_UNIT_ID", "YOUR_ICON_AD_UNIT_ID", "YOUR_EXIT_AD_UNIT_ID"}) {
      AdLoader.serve(unit, null);
    }
  }

  private static String headlineIn(Dialog dialog) {
    // The same id serves the button ad, icon ad and exit dialogs, so one helper reads the headline
    // from each.
    return ((TextView) dialog.findViewById(R.id.appinstall_headline)).getText().toString();
  }

  @Test
  public void bannersFromThirdLaunchFallBackToHouseBanner() throws Exception {
    // Stores APPCOUNT 3 directly, the count from which banners run, with SHOWFLAG false so no
    // rating prompt comes up over the screen.
    driver.prefs(3, false, false);
    MainFragmentActivity activity = driver.launch().get();
    int hide = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    // Masks the decor flags so only these three bits are compared; other flags that happen to be
    // set do not fail the check.
    assertEquals(hide, activity.getWindow().getDecorView().getSystemUiVisibility() & hide);
    LinearLayout banner = activity.findViewById(R.id.lLayout);
    // Right after launch the row is empty; the banner and button come only after the delay noted
    // below.
    assertEquals(0, banner.getChildCount());

    // After 1 s the banner and its orange "Ad" button; the banner fails with no fill.
    assertTrue(AppDriver.waitFor(() -> banner.getChildCount() == 2 && banner.getChildAt(0) instanceof AdView));
    Button adButton = (Button) banner.getChildAt(1);
    assertEquals("Ad", adButton.getText().toString());
    // The cast holds only while the button's background is a plain ColorDrawable.
    assertEquals(activity.getResources().getColor(android.R.color.holo_orange_light),
        ((ColorDrawable) adButton.getBackground()).getColor());

    // The fallback banner fails too, and the house banner takes the place.
    assertTrue(AppDriver.waitFor(() -> banner.findViewById(R.id.app_headline) != null));
    // One child means the house banner replaced both the AdView and the "Ad" button.
    assertEquals(1, banner.getChildCount());
    TextView headline = banner.findViewById(R.id.app_headline);
    assertEquals(activity.getString(R.string.text_qrultra), headline.getText().toString());
    headline.performClick();
    // getNextStartedActivity removes the intent it returns, so each click below is checked against
    // its own start.
    assertEquals("market://details?id=com.example.qrscanner",
        shadowOf(activity).getNextStartedActivity().getData().toString());
    banner.findViewById(R.id.app_icon).performClick();
    assertEquals("market://details?id=com.example.qrscanner",
        shadowOf(activity).getNextStartedActivity().getData().toString());
    // With no button ad ready, the install button opens the interstitial activity.
    banner.findViewById(R.id.app_install).performClick();
    assertEquals(InterstitialsAdBannerButton.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void adButtonShowsButtonAdAndReloadsOnClose() throws Exception {
    TestAd first = new TestAd("First ad", null);
    // Served before launch, so the button unit's first load gets this ad.
    AdLoader.serve("YOUR_BUTTON_AD_UNIT_ID", first);
    driver.prefs(3, false, false);
    MainFragmentActivity activity = driver.launch().get();
    LinearLayout banner = activity.findViewById(R.id.lLayout);
    assertTrue(AppDriver.waitFor(() -> banner.getChildCount() == 2 && banner.getChildAt(0) instanceof AdView));

    banner.getChildAt(1).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("First ad", headlineIn(dialog));
    assertEquals("body of First ad", ((TextView) dialog.findViewById(R.id.appinstall_body)).getText().toString());
    Button close = dialog.findViewById(R.id.closeBtn);
    // The close button starts hidden; the check below expects at least 1400 ms before it shows,
    // and waitFor gives up after about 5 s.
    assertEquals(View.INVISIBLE, close.getVisibility());
    long shown = System.currentTimeMillis();
    assertTrue(AppDriver.waitFor(() -> close.getVisibility() == View.VISIBLE));
    assertTrue(System.currentTimeMillis() - shown >= 1400);

    // Served before the close click, so the reload that closing starts gets this second ad.
    AdLoader.serve("YOUR_BUTTON_AD_UNIT_ID", new TestAd("Second ad", null));
    close.performClick();
    // The wait's result is not asserted here; the assertions below check the same condition.
    AppDriver.waitFor(() -> first.destroyed);
    assertFalse(dialog.isShowing());
    assertTrue(first.destroyed);

    // The house banner's install button opens the reloaded ad.
    assertTrue(AppDriver.waitFor(() -> banner.findViewById(R.id.app_install) != null));
    banner.findViewById(R.id.app_install).performClick();
    Dialog second = ShadowDialog.getLatestDialog();
    // A new dialog is built for the reloaded ad; the first one is not reused.
    assertNotEquals(dialog, second);
    assertEquals("Second ad", headlineIn(second));
  }

  @Test
  public void withoutButtonAdTheInterstitialOpensAndClosesOnNoFill() throws Exception {
    driver.prefs(3, false, false);
    MainFragmentActivity activity = driver.launch().get();
    LinearLayout banner = activity.findViewById(R.id.lLayout);
    assertTrue(AppDriver.waitFor(() -> banner.getChildCount() == 2 && banner.getChildAt(0) instanceof AdView));
    banner.getChildAt(1).performClick();
    // Nothing was served for the button unit, so the click starts the interstitial activity
    // instead of a dialog.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(InterstitialsAdBannerButton.class.getName(), started.getComponent().getClassName());

    // Built from the started intent; with nothing served its AdView fails to load, and its
    // onAdFailedToLoad calls finish.
    InterstitialsAdBannerButton interstitial =
        Robolectric.buildActivity(InterstitialsAdBannerButton.class, started).setup().get();
    AppDriver.waitFor(interstitial::isFinishing);
    assertTrue(interstitial.isFinishing());
  }

  @Test
  public void iconAdShowsScaledIconAndOpensItsDialog() throws Exception {
    // A 96 by 96 pixel icon; the button is expected to show it at 36 by 36 pixels.
    Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
    TestAd ad = new TestAd("Icon ad", new BitmapDrawable(driver.app.getResources(), icon));
    AdLoader.serve("YOUR_ICON_AD_UNIT_ID", ad);
    // No launch count is written here, so the icon ad is expected to show without the third-launch
    // setting.
    MainFragmentActivity activity = driver.launch().get();

    ImageView btnAd = activity.findViewById(R.id.btnAd);
    assertEquals(View.VISIBLE, btnAd.getVisibility());
    Bitmap shown = ((BitmapDrawable) btnAd.getDrawable()).getBitmap();
    assertEquals(36, shown.getWidth());
    assertEquals(36, shown.getHeight());

    btnAd.performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Icon ad", headlineIn(dialog));
    Button close = dialog.findViewById(R.id.closeBtn);
    assertTrue(AppDriver.waitFor(() -> close.getVisibility() == View.VISIBLE));
    close.performClick();
    AppDriver.waitFor(() -> ad.destroyed);
    // The reload finds no ad this time, so the button hides.
    assertTrue(ad.destroyed);
    assertEquals(View.INVISIBLE, btnAd.getVisibility());
  }

  @Test
  public void backKeyFromThirdLaunchShowsExitAd() throws Exception {
    // The cast holds because the test runs with FAApplication as its application.
    FAApplication app = (FAApplication) driver.app;
    AdLoader.serve("YOUR_EXIT_AD_UNIT_ID", new TestAd("Exit ad", null));
    driver.prefs(3, false, false);
    MainFragmentActivity activity = driver.launch().get();
    // needsAdLoad false means the exit ad reached SUCCESS before the back key is pressed.
    assertFalse(app.needsAdLoad());

    // Calls onKeyDown directly with a back-key down event rather than dispatching it through the
    // window.
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Showing the dialog moves the status from SUCCESS to SHOW.
    assertEquals("SHOW", app.getAdStatus());
    FrameLayout adLayout = dialog.findViewById(R.id.adLayout);
    // The dialog hosts the application's own FrameLayout, so one ad view is carried from one exit
    // dialog to the next.
    assertEquals(app.getAdView(), adLayout.getChildAt(0));
    assertEquals("Exit ad", headlineIn(dialog));
    Button previous = dialog.findViewById(R.id.previousBtn);
    Button exit = dialog.findViewById(R.id.exitBtn);
    // Both buttons start hidden; the checks below expect at least 2900 ms before Previous shows,
    // with Exit visible by then.
    assertEquals(View.INVISIBLE, previous.getVisibility());
    assertEquals(View.INVISIBLE, exit.getVisibility());
    long shown = System.currentTimeMillis();
    assertTrue(AppDriver.waitFor(() -> previous.getVisibility() == View.VISIBLE));
    assertTrue(System.currentTimeMillis() - shown >= 2900);
    assertEquals(View.VISIBLE, exit.getVisibility());

    // Previous closes the dialog and loads the next exit ad, which finds none.
    previous.performClick();
    assertFalse(dialog.isShowing());
    // RUNNING right after the click shows Previous called reloadAd, which sets RUNNING before the
    // load starts.
    assertEquals("RUNNING", app.getAdStatus());
    AppDriver.waitFor(() -> !"RUNNING".equals(app.getAdStatus()));
    // The failed load ends in FAIL through onAdFailedToLoad, which leaves needsAdLoad true.
    assertEquals("FAIL", app.getAdStatus());
    assertTrue(app.needsAdLoad());
  }
}
