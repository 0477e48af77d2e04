package jp.galrimex.crystal;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Never gives up: an exception or a null result retries every 10 ms, and interrupts are swallowed,
 * so this returns only a non-null surface.
 */
class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

	/**
	 * Keeps trying to create the window surface until it succeeds,
	 * waiting 10ms between attempts.
	 * @param egl
	 * @param display
	 * @param config
	 * @param window
	 * @return The created surface.
	 */
	@Override
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
			EGLConfig config, Object window) {
		
		EGLSurface result = null;
		while( result == null )
		{
			try
			{
				result = egl.eglCreateWindowSurface(display, config, window, null );
			}
			catch( Throwable e)
			{
			}
			if( result == null )
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) { }
			}
						
		}
		return result;
	}

	@Override
	public void destroySurface(EGL10 egl, EGLDisplay display,
			EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}

}
