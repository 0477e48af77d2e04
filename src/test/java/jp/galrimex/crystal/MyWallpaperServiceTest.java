package jp.galrimex.crystal;

import static org.junit.Assert.*;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.time.Duration;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLContext.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {

	WallpaperService.Engine engine;

	@Before
	public void start() {
		engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 720, 1280);
		engine.onVisibilityChanged(true);
	}

	@After
	public void stop() {
		engine.onDestroy();
	}

	Frame next() throws InterruptedException {
		ShadowSystemClock.advanceBy(Duration.ofMillis(34));
		return EGLContext.AwaitFrames(EGLContext.GetFrameCount() + 2);
	}

	@Test
	public void drawsWhileVisible() throws Exception {
		Frame frame = next();
		assertNotNull(frame);
		System.out.println(frame.Draws.size());
		for (EGLContext.Draw d : frame.Draws) System.out.println(d.Mode + " " + d.Count + " " + d.Texture);
	}
}
