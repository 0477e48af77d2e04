/*
 * Drives the wallpaper settings activity under Robolectric and checks what it writes to the
 * default shared preferences. Each test opens the activity through open(). It then works the
 * preferences with find() and click(), and feeds picker results back through the shadow activity.
 * FreeSetting and free() report a package name ending in crystalfree. Tests seed the "first_run"
 * time before opening, so the activity sees a trial either one hour or 25 hours old.
 */
package jp.galrimex.crystal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWallpaperSettingTest {

	/**
	 * Package name reported by FreeSetting and free(). Because getDefaultSharedPreferences names
	 * its file after the package, both of them share one preference store, and it is not the store
	 * that the plain activity uses.
	 */
	static final String FREE = "jp.galrimex.crystalfree";

	/** The settings screen as a package whose name ends in free runs it. */
	public static class FreeSetting extends MyWallpaperSetting {
		@Override
		public String getPackageName() {
			return FREE;
		}
	}

	/**
	 * Wraps the application with the free package name, so a test can seed or read the free copy's
	 * preferences without opening FreeSetting.
	 */
	static Context free() {
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return FREE;
			}
		};
	}

	static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	static Preference find(MyWallpaperSetting setting, String key) {
		return setting.getPreferenceScreen().findPreference(key);
	}

	/**
	 * Clicks the preference and returns the intent the activity then started for a result, so the
	 * test can answer it with receiveResult. If the click started nothing, this throws a
	 * NullPointerException.
	 */
	static Intent click(MyWallpaperSetting setting, String key) {
		find(setting, key).performClick(setting.getPreferenceScreen());
		return shadowOf(setting).getNextStartedActivityForResult().intent;
	}

	/**
	 * Counts the children of the layout view. The tests treat that count as the number of ads
	 * shown.
	 */
	static int adCount(MyWallpaperSetting setting) {
		return ((LinearLayout) setting.findViewById(R.id.layout)).getChildCount();
	}

	/**
	 * Robolectric builds only activities listed in the manifest. This copies the
	 * MyWallpaperSetting entry, with its meta-data, and registers that copy under the subclass's
	 * name before building and starting the activity.
	 */
	static MyWallpaperSetting open(Class<? extends MyWallpaperSetting> type) throws Exception {
		// the subclass stands in the manifest as MyWallpaperSetting does, with its ad id
		PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo info = manager.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), MyWallpaperSetting.class), PackageManager.GET_META_DATA);
		info.name = type.getName();
		shadowOf(manager).addOrUpdateActivity(info);
		return Robolectric.buildActivity(type).setup().get();
	}

	@Test
	public void opensWithTheBackgroundModeAsSummaryAndNoAd() throws Exception {
		MyWallpaperSetting setting = open(MyWallpaperSetting.class);
		// With an empty store the mode summary reads as gradation and no ad is added.
		assertEquals("Gradation", find(setting, "bg_mode").getSummary().toString());
		assertEquals(0, adCount(setting));
	}

	@Test
	public void imageModeWithoutImageOpensThePickerAndItsPathSwitchesToImage() throws Exception {
		MyWallpaperSetting setting = open(MyWallpaperSetting.class);
		((ListPreference) find(setting, "bg_mode")).setValue("image_scroll");
		// Picking an image mode while no image_path is stored starts the file manager straight
		// away.
		ShadowActivity.IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals("jp.galrimex.lwlib.FileManager", started.intent.getComponent().getClassName());
		((ListPreference) find(setting, "bg_mode")).setValue("gradation");
		Intent picker = click(setting, "image_path");
		// A cancelled result must leave image_path unset.
		shadowOf(setting).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertFalse(prefs(setting).contains("image_path"));
		shadowOf(setting).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("Path", "/sdcard/a.jpg"));
		assertEquals("/sdcard/a.jpg", prefs(setting).getString("image_path", ""));
		assertEquals("image", prefs(setting).getString("bg_mode", ""));
		assertEquals("Image", find(setting, "bg_mode").getSummary().toString());
	}

	@Test
	public void colourPickIsStoredSwappedSetsTheIconAndSwitchesToGradation() throws Exception {
		// The stored 0x00332211 reaches the picker as 0x112233, with its outer bytes swapped. A
		// picked 0xFF445566 is stored as 0x00665544, swapped and without alpha, while the
		// preference icon is painted with the full 0xFF445566.
		prefs(RuntimeEnvironment.getApplication()).edit().putInt("gradation0", 0x00332211)
				.putString("bg_mode", "image").putString("image_path", "/sdcard/a.jpg").commit();
		MyWallpaperSetting setting = open(MyWallpaperSetting.class);
		Intent picker = click(setting, "gradation0");
		assertEquals("jp.galrimex.lwlib.ColorPickerDialog", picker.getComponent().getClassName());
		assertEquals(0x112233, picker.getIntExtra("SelectedColor", 0));
		shadowOf(setting).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(0x00332211, prefs(setting).getInt("gradation0", 0));
		shadowOf(setting).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("SelectedColor", 0xFF445566));
		assertEquals(0x00665544, prefs(setting).getInt("gradation0", 0));
		assertEquals("gradation", prefs(setting).getString("bg_mode", ""));
		BitmapDrawable icon = (BitmapDrawable) find(setting, "gradation0").getIcon();
		assertEquals(0xFF445566, icon.getBitmap().getPixel(0, 0));
	}

	@Test
	public void sliderStoresAnIntWithinTheRangeOfTheSettings() throws Exception {
		MyWallpaperSetting setting = open(MyWallpaperSetting.class);
		// Both values lie outside the slider range. 1000 is stored as 200 and -5 as 1, the two
		// ends of element_count.
		for (int progress : new int[] { 1000, -5 }) {
			find(setting, "element_count").performClick(setting.getPreferenceScreen());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((SeekBar) shadowOf(dialog).getView()).setProgress(progress);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the click handling the button posted, so the value is
			// stored before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(progress > 0 ? 200 : 1, prefs(setting).getInt("element_count", 0));
		}
	}

	@Test
	public void trialShowsTheAdAndItsColourClickOffersThePurchase() throws Exception {
		// One hour after the first run the trial is still on. The ad shows and titles stay plain,
		// but a colour click opens a purchase dialog instead of the picker.
		prefs(free()).edit().putLong("first_run", System.currentTimeMillis() - 3600000).commit();
		MyWallpaperSetting setting = open(FreeSetting.class);
		assertEquals(1, adCount(setting));
		assertFalse(find(setting, "element_count").getTitle() instanceof Spanned);
		find(setting, "gradation0").performClick(setting.getPreferenceScreen());
		assertNull(shadowOf(setting).getNextStartedActivityForResult());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void afterTheTrialEverySettingIsGreyAndOffersThePurchase() throws Exception {
		// At 25 hours the trial is over. Each listed setting gets exactly one foreground colour
		// span, glare_circle stays plain, and the dialog's positive button opens the market page
		// of the paid package.
		prefs(free()).edit().putLong("first_run", System.currentTimeMillis() - 25 * 3600000L).commit();
		MyWallpaperSetting setting = open(FreeSetting.class);
		assertEquals(1, adCount(setting));
		for (String key : new String[] { "element_type", "element_count", "sprinkle_glitter", "bg_mode", "gradation1", "image_path" }) {
			Spanned title = (Spanned) find(setting, key).getTitle();
			assertEquals(1, title.getSpans(0, title.length(), ForegroundColorSpan.class).length);
		}
		assertFalse(find(setting, "glare_circle").getTitle() instanceof Spanned);
		find(setting, "image_path").performClick(setting.getPreferenceScreen());
		AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
		purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=jp.galrimex.crystal_paid", shadowOf(setting).getNextStartedActivity().getDataString());
	}

	@Test
	public void initPrefResetsAnExpiredFreeCopyOnly() throws Exception {
		Context context = free();
		prefs(context).edit().putLong("first_run", System.currentTimeMillis() - 3600000).putInt("element_count", 99).commit();
		// Within the trial InitPref keeps the stored element_count and fills in the missing
		// bg_mode as gradation.
		MyWallpaperService.InitPref(context);
		assertEquals(99, prefs(context).getInt("element_count", 0));
		assertEquals("gradation", prefs(context).getString("bg_mode", ""));
		prefs(context).edit().putLong("first_run", System.currentTimeMillis() - 25 * 3600000L).commit();
		// Once past 24 hours, the same call resets element_count to 20.
		MyWallpaperService.InitPref(context);
		assertEquals(20, prefs(context).getInt("element_count", 0));
		// A first_run set in the future still counts as a free copy.
		prefs(context).edit().putLong("first_run", System.currentTimeMillis() + 3600000).commit();
		assertTrue(MyWallpaperService.IsFree(context));
	}
}
