package jp.galrimex.crystal;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The first configuration with a colour buffer of at least RGB 565 and no depth buffer, which the
 * 2D wallpaper does not use.
 */
class DefaultConfigChooser implements EGLConfigChooser {

	private static final int[] ATTRIBUTES = {
		EGL10.EGL_RED_SIZE, 5,
		EGL10.EGL_GREEN_SIZE, 6,
		EGL10.EGL_BLUE_SIZE, 5,
		EGL10.EGL_DEPTH_SIZE, 0,
		EGL10.EGL_NONE
	};

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if( !egl.eglChooseConfig(display, ATTRIBUTES, configs, 1, count) || count[0] == 0 )
		{
			throw new RuntimeException("eglChooseConfig found no configuration");
		}
		return configs[0];
	}
}
