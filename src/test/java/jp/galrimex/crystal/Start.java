package jp.galrimex.crystal;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.time.Duration;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLContext.Draw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the app under Robolectric, its host here: the wallpaper service as a home screen runs it
 * (engine, GL thread, the GL stand-in of stubs/), with a touch, then the settings screen.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		WallpaperService.Engine engine = MyWallpaperServiceTest.shown();
		for (int second = 1; second <= 3; second++) {
			if (second == 2) { // a finger on the first crystal
				Draw crystals = MyRendererTest.crystals(EGLContext.AwaitFrames(EGLContext.GetFrameCount()));
				engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, MyRendererTest.centre(crystals, 0, 0), 1280 - MyRendererTest.centre(crystals, 0, 1), 0));
			}
			int first = EGLContext.GetFrameCount();
			for (int i = 0; i < 30; i++) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(34));
				Thread.sleep(34);
			}
			StringBuilder line = new StringBuilder("wallpaper, second " + second + ": "
					+ (EGLContext.GetFrameCount() - first) + " frames; the last drew");
			for (Draw draw : EGLContext.AwaitFrames(EGLContext.GetFrameCount()).Draws)
				line.append(draw.Mode == 5 ? " a gradation strip," : " " + draw.Count / 6 + " quads of texture " + draw.Texture + ",");
			System.out.println(line);
		}
		engine.onDestroy();
		System.out.println("settings screen:");
		print(Robolectric.buildActivity(MyWallpaperSetting.class).setup().get().getPreferenceScreen(), "  ");
	}

	static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			System.out.println(indent + pref.getTitle() + (pref.getSummary() != null ? ": " + pref.getSummary() : ""));
			if (pref instanceof PreferenceGroup) print((PreferenceGroup) pref, indent + "  ");
		}
	}
}
