/*
 * Runs the wallpaper end to end under Robolectric. Each test brings up the service's engine with a
 * shown 720x1280 surface, so its GL thread draws on its own, and waits for recorded frames after
 * moving the clock. The tests check that drawing stops when hidden or destroyed, that touches and
 * setting changes reach the renderer, that a scrolling photo follows the home-screen offset, and
 * that the settings screen pauses drawing. After each test the engine is destroyed, which joins
 * its GL thread.
 */
package jp.galrimex.crystal;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLContext.Draw;
import javax.microedition.khronos.egl.EGLContext.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The wallpaper as the host runs it: the service's engine, its GL thread and the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {

	WallpaperService.Engine engine;
	SharedPreferences pref;

	/** The service's engine as a home screen brings it up: a 720x1280 surface, shown. */
	static WallpaperService.Engine shown() {
		// Calls come in the host's order: create, surface created, sized, then visible. Drawing
		// can start as soon as the size arrives.
		WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// The tests' coordinates assume this size, for example 1280 - y to flip a touch.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 720, 1280);
		engine.onVisibilityChanged(true);
		return engine;
	}

	@Before
	public void start() {
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		engine = shown();
	}

	@After
	public void stop() {
		// In the test that destroys the engine itself this runs a second time, and the join then
		// returns at once because the thread has ended.
		engine.onDestroy();
	}

	/** A frame drawn after the clock moved one step on. */
	static Frame next() throws InterruptedException {
		// 34 ms is just over one thirtieth of a second, the step length MyRendererTest's frame
		// helper uses.
		ShadowSystemClock.advanceBy(Duration.ofMillis(34));
		// Waits two frames on, so at least one whole frame is drawn after the clock moved.
		Frame frame = EGLContext.AwaitFrames(EGLContext.GetFrameCount() + 2);
		assertNotNull("no frame drawn", frame);
		return frame;
	}

	/** A 400x300 JPEG whose EXIF orientation 6 turns it a quarter. */
	static String photo() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		// Orientation 6 is one of the quarter turns in Exif, so the photo stands upright as
		// 300x400.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		return file.getPath();
	}

	static Draw drawOf(Frame frame, int mode, boolean textured) {
		for (Draw draw : frame.Draws)
			if (draw.Mode == mode && (draw.Texture != 0) == textured) return draw;
		return null;
	}

	/** Whether a frame is drawn within 150 ms. */
	static boolean drawing() throws InterruptedException {
		int count = EGLContext.GetFrameCount();
		// A continuous GL thread draws many frames in this time, so an unchanged count means it is
		// paused or gone.
		Thread.sleep(150);
		return EGLContext.GetFrameCount() != count;
	}

	@Test
	public void drawsWhenShownAndStopsWhenHiddenOrDestroyed() throws Exception {
		Frame frame = next();
		// Mode 5 is GL_TRIANGLE_STRIP; the strip is drawn without a texture.
		assertEquals(20, drawOf(frame, 5, false).Count);        // the gradation strip
		assertEquals(20 * 6, MyRendererTest.crystals(frame).Count); // InitPref's 20 crystals
		assertEquals(0x80 / 255f, frame.ClearColor[0], 1e-6);   // gradation0's red
		engine.onVisibilityChanged(false);
		// Hiding blocks in setPaused until the current frame ends, so no frame follows it.
		assertFalse(drawing());
		engine.onVisibilityChanged(true);
		next();
		engine.onDestroy();
		// onDestroy has joined the thread, so the count can no longer change.
		assertFalse(drawing());
	}

	@Test
	public void touchShattersTheCrystalUnderTheFinger() throws Exception {
		Draw crystals = MyRendererTest.crystals(next());
		// Crystal 0's centre, with y flipped below as 1280 - y to make a touch position.
		float x = MyRendererTest.centre(crystals, 0, 0), y = MyRendererTest.centre(crystals, 0, 1);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1280 - y, 0));
		assertTrue(MyRendererTest.crystals(next()).Count > 20 * 6);
	}

	@Test
	public void changedSettingsReachTheRenderer() throws Exception {
		// commit is synchronous, so the next frame is drawn after the change is stored.
		pref.edit().putInt("element_count", 50).putInt("gradation0", 0x0000FF).commit();
		Frame frame = next();
		assertEquals(50 * 6, MyRendererTest.crystals(frame).Count);
		assertEquals(1f, frame.ClearColor[0], 1e-6);
		assertEquals(0f, frame.ClearColor[2], 1e-6);
	}

	@Test
	public void scrollingPhotoPansWithTheHomeScreen() throws Exception {
		pref.edit().putString("image_path", photo()).putString("bg_mode", "image_scroll").commit();
		next();
		// turned upright it is 300x400: twice 720 wide, so 1440x1920, centred, panned by the offset
		assertArrayEquals(new float[] { 0, -320, 0, 1440, -320, 0 }, Arrays.copyOf(drawOf(next(), 5, true).Vertices, 6), 0.5f);
		// An xPixels of -360 moves the photo's left edge from 0 to -360.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -360, 0);
		Draw background = drawOf(next(), 5, true);
		assertEquals(-360, background.Vertices[0], 0.5f);
		// Texture coordinates turned for orientation 6, the row that Exif.GetOrientationST gives
		// for it.
		assertArrayEquals(new float[] { 1, 1, 1, 0, 0, 1, 0, 0 }, background.ST, 0);
	}

	@Test
	public void settingsScreenVisibilityPausesTheWallpaper() throws Exception {
		next();
		// The test expects pausing the settings activity to pause the wallpaper, and stopping it
		// to let drawing resume.
		ActivityController<MyWallpaperSetting> setting = Robolectric.buildActivity(MyWallpaperSetting.class).setup();
		setting.pause();
		assertFalse(drawing());
		setting.stop();
		next();
	}
}
