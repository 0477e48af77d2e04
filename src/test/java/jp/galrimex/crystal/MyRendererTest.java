/*
 * Tests MyRenderer directly, without an engine or GL thread. Each frame advances the Robolectric
 * clock, calls onDrawFrame, swaps, and reads back the recorded Frame of draw calls. The helpers
 * pick out the crystal draw and measure quads from its vertex array. Each quad has six vertices of
 * three floats, so quad q starts at float q * 18. The tests cover shattering by touch, photo
 * placement by EXIF orientation, and per-frame atlas coordinates and colours.
 */
package jp.galrimex.crystal;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLContext.Draw;
import javax.microedition.khronos.egl.EGLContext.Frame;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The renderer's rules, one frame at a time on the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyRendererTest {

	EGL10 egl = (EGL10) EGLContext.getEGL();
	GL10 gl = (GL10) egl.eglCreateContext(null, null, null, null).getGL();
	MyRenderer renderer = new MyRenderer(RuntimeEnvironment.getApplication().getResources(),
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));

	Frame frame(int steps) throws InterruptedException {
		// Ten steps give 10 * 1000 / 30 + 1 = 334 ms; the extra millisecond makes up for the
		// integer division rounding down.
		ShadowSystemClock.advanceBy(Duration.ofMillis(steps * 1000 / 30 + 1));
		renderer.onDrawFrame(gl);
		egl.eglSwapBuffers(null, null);
		return EGLContext.AwaitFrames(EGLContext.GetFrameCount());
	}

	/** The crystals: triangles with a texture and no colours. */
	static Draw crystals(Frame frame) {
		// Returns the first textured triangle draw that has no colour array, which skips the
		// glitter draw because it has colours.
		for (Draw draw : frame.Draws)
			if (draw.Mode == GL10.GL_TRIANGLES && draw.Colors == null) return draw;
		return null;
	}

	static float size(Draw draw, int quad) {
		float[] v = draw.Vertices;
		// Length of a quad's bottom edge, from the first vertex to the second, which is twice the
		// half width given to SetVertexRotRect; 0 means a collapsed quad.
		return (float) Math.hypot(v[quad * 18 + 3] - v[quad * 18], v[quad * 18 + 4] - v[quad * 18 + 1]);
	}

	static float centre(Draw draw, int quad, int axis) {
		// Averages the first vertex and the fifth (float 12, top-right); these are opposite
		// corners, so the midpoint is the centre even when the quad is turned.
		return (draw.Vertices[quad * 18 + axis] + draw.Vertices[quad * 18 + 12 + axis]) / 2;
	}

	@Test
	public void touchShattersOnlyTheCrystalUnderItAndItsChipsFlyOffWhileCrystalsComeBack() throws Exception {
		renderer.SetElementCount(5);
		renderer.SetElementScale(50);
		renderer.onSurfaceChanged(gl, 400, 400);
		Draw before = crystals(frame(0));
		int x = 0, y = 0;
		// Scans a 10-pixel grid for a point that lies more than 10 pixels plus each crystal's edge
		// length from every centre, so the touch lands on empty space.
		search:
		for (x = 0; x < 400; x += 10)
			for (y = 0; y < 400; y += 10) {
				int clear = 0;
				for (int q = 0; q < 5; q++)
					if (Math.hypot(x - centre(before, q, 0), y - centre(before, q, 1)) > size(before, q) + 10) clear++;
				if (clear == 5) break search;
			}
		// The y is flipped as 400 - y because the crystal vertices are measured from the bottom.
		renderer.TouchEvent(0, x, 400 - y);
		renderer.TouchEvent(1, x, 400 - y);
		before = crystals(frame(1));
		// Five crystals of six vertices each means no quad was added.
		assertEquals("a touch on empty space breaks nothing", 5 * 6, before.Count);
		int largest = 0;
		for (int q = 1; q < 5; q++)
			if (size(before, q) > size(before, largest)) largest = q;
		// Touching the largest crystal's centre makes the hit unambiguous.
		renderer.TouchEvent(0, (int) centre(before, largest, 0), 400 - (int) centre(before, largest, 1));
		Draw after = crystals(frame(1));
		// The shattered crystal keeps its slot in the draw but collapses to zero size.
		assertEquals(0, size(after, largest), 0);
		assertTrue(after.Count > 5 * 6);
		float chips = 0;
		// Every quad after the first five is a chip.
		for (int q = 5; q < after.Count / 6; q++)
			chips += size(after, q);
		// The chips' summed edge lengths must not exceed 2.5 times the original edge, plus 0.01
		// for float error.
		assertTrue(chips <= 2.5f * size(before, largest) + 0.01f);
		// A hundred frames of 334 ms each, about 33 seconds of clock, lets the chips leave and the
		// crystals come back.
		for (int i = 0; i < 100; i++)
			after = crystals(frame(10));
		assertEquals(5 * 6, after.Count);
		for (int q = 0; q < 5; q++)
			assertTrue(size(after, q) > 0);
	}

	@Test
	public void photoCoversTheScreenTurnedByItsExif() throws Exception {
		renderer.SetBGImage(MyWallpaperServiceTest.photo());
		renderer.SetBgMode(MyWallpaperService.BG_MODE_IMAGE);
		renderer.onSurfaceChanged(gl, 720, 1280);
		frame(0);
		// upright 300x400, fitted to the height: 960x1280, centred and cropped at the sides
		float[] v = MyWallpaperServiceTest.drawOf(frame(0), GL10.GL_TRIANGLE_STRIP, true).Vertices;
		// Example: 3.2 is 1280 / 400; centring the 960-wide image on 720 puts its left edge at
		// (720 - 960) / 2 = -120.
		assertArrayEquals(new float[] { -120, 0, 0, 840, 0, 0, -120, 1280, 0, 840, 1280, 0 }, v, 0.5f);
	}

	@Test
	public void frameWritesAtlasCellsAndOneColourPerQuad() throws Exception {
		renderer.SetGradation0(0x0000FF);
		renderer.SetGradation1(0xFF0000);
		renderer.SetElementGlitterRate(100);
		renderer.onSurfaceChanged(gl, 720, 1280);
		List<Draw> draws = frame(10).Draws;
		byte[] strip = draws.get(0).Colors;
		// The strip's first two vertex colours, four bytes each in the order SetColor writes them.
		assertArrayEquals(new byte[] { -1, 0, 0, -1, 0, 0, -1, -1 }, Arrays.copyOf(strip, 8));
		Draw crystals = crystals(frame(0)), glitter = draws.get(draws.size() - 1);
		for (int q = 0; q < crystals.Count / 6; q++) {
			float[] st = Arrays.copyOfRange(crystals.ST, q * 12, q * 12 + 12);
			// In SetST order, st[1] is the cell's bottom and st[5] its top, so each cell is one
			// eighth tall and starts on an eighth boundary.
			assertEquals(0, st[1] * 8 % 1, 1e-4);
			assertEquals(0.125f, st[1] - st[5], 1e-4);
			// st[2] - st[0] is right minus left; odd quads are mirrored, as SetSTRectReversal
			// writes them.
			assertEquals(q % 2 == 0 ? 0.125f : -0.125f, st[2] - st[0], 1e-4);
		}
		assertTrue(glitter.Count > 0);
		for (int q = 0; q < glitter.Count / 6; q++)
			for (int i = 1; i < 6; i++)
				assertEquals(glitter.Colors[q * 24 + 3], glitter.Colors[q * 24 + i * 4 + 3]);
	}
}
