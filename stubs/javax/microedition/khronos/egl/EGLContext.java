package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's EGL and OpenGL ES, which are not rebuilt here. On the test class path
 * it takes the place of the platform's EGLContext, whose getEGL() needs native code. Its EGL hands
 * out display, config, context and surface handles; a context's GL10 accepts every call, hands out
 * texture names and keeps what each frame drew for a test to read. eglSwapBuffers ends a frame and
 * waits 16 ms, as a 60 Hz display does.
 */
public abstract class EGLContext {

	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, EGLContext::Egl);

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	/** One glDrawArrays call: what was bound and the arrays it drew from. */
	public static class Draw {
		public int Mode, Count, Texture;
		public float[] Vertices, ST;
		public byte[] Colors;
	}

	public static class Frame {
		public final List<Draw> Draws = new ArrayList<>();
		public float[] ClearColor;
	}

	private static Frame Current = new Frame(), Last;
	private static int FrameCount, TextureNames;

	public static synchronized int GetFrameCount() {
		return FrameCount;
	}

	/** Waits up to 10 s until count frames have been swapped; the last of them, or null. */
	public static synchronized Frame AwaitFrames(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (FrameCount < count && System.currentTimeMillis() < end) {
			EGLContext.class.wait(100);
		}
		return FrameCount < count ? null : Last;
	}

	private static Object Egl(Object proxy, Method method, Object[] args) throws InterruptedException {
		switch (method.getName()) {
		case "eglGetDisplay":
			return new EGLDisplay() { };
		case "eglChooseConfig":
			if (args[2] != null) ((EGLConfig[]) args[2])[0] = new EGLConfig() { };
			((int[]) args[4])[0] = 1;
			return true;
		case "eglCreateContext":
			return new Context();
		case "eglCreateWindowSurface":
			return new EGLSurface() { };
		case "eglSwapBuffers":
			synchronized (EGLContext.class) {
				Last = Current;
				Current = new Frame();
				FrameCount++;
				EGLContext.class.notifyAll();
			}
			Thread.sleep(16);
			return true;
		case "eglGetError":
			return EGL10.EGL_SUCCESS;
		default:
			return method.getReturnType() == boolean.class ? true : Zero(proxy, method, args);
		}
	}

	private static Object Zero(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "equals": return proxy == args[0];
		case "hashCode": return System.identityHashCode(proxy);
		case "toString": return "stub " + method.getDeclaringClass().getSimpleName();
		}
		Class<?> type = method.getReturnType();
		return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
	}

	/** A context whose GL records into the frame under way. */
	static class Context extends EGLContext implements InvocationHandler {
		private final GL Gl = (GL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
				new Class<?>[] { GL10.class }, this);
		private final Set<Integer> Enabled = new HashSet<>();
		private Buffer VertexPointer, TexCoordPointer, ColorPointer;
		private int VertexSize, Texture;

		@Override
		public GL getGL() {
			return Gl;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			switch (method.getName()) {
			case "glGenTextures":
				synchronized (EGLContext.class) {
					for (int i = 0; i < (Integer) args[0]; i++) ((int[]) args[1])[(Integer) args[2] + i] = ++TextureNames;
				}
				return null;
			case "glBindTexture": Texture = (Integer) args[1]; return null;
			case "glEnable": case "glEnableClientState": Enabled.add((Integer) args[0]); return null;
			case "glDisable": case "glDisableClientState": Enabled.remove(args[0]); return null;
			case "glVertexPointer": VertexSize = (Integer) args[0]; VertexPointer = (Buffer) args[3]; return null;
			case "glTexCoordPointer": TexCoordPointer = (Buffer) args[3]; return null;
			case "glColorPointer": ColorPointer = (Buffer) args[3]; return null;
			case "glClearColor":
				synchronized (EGLContext.class) {
					Current.ClearColor = new float[] { (Float) args[0], (Float) args[1], (Float) args[2], (Float) args[3] };
				}
				return null;
			case "glDrawArrays":
				Draw draw = new Draw();
				draw.Mode = (Integer) args[0];
				draw.Count = (Integer) args[2];
				draw.Vertices = Floats(VertexPointer, draw.Count * VertexSize);
				if (Enabled.contains(GL10.GL_TEXTURE_2D)) draw.Texture = Texture;
				if (Enabled.contains(GL10.GL_TEXTURE_COORD_ARRAY)) draw.ST = Floats(TexCoordPointer, draw.Count * 2);
				if (Enabled.contains(GL10.GL_COLOR_ARRAY)) {
					ByteBuffer colors = ((ByteBuffer) ColorPointer).duplicate();
					draw.Colors = new byte[Math.min(draw.Count * 4, colors.remaining())];
					colors.get(draw.Colors);
				}
				synchronized (EGLContext.class) {
					Current.Draws.add(draw);
				}
				return null;
			default:
				return Zero(proxy, method, args);
			}
		}

		private static float[] Floats(Buffer pointer, int count) {
			FloatBuffer floats = ((FloatBuffer) pointer).duplicate();
			float[] copy = new float[Math.min(count, floats.remaining())];
			floats.get(copy);
			return copy;
		}
	}
}
