/*
 * Runs each wallpaper engine's drawing on its own GLThread. The engine's lifecycle callbacks
 * mostly just set flags under the thread's monitor and notify it. The thread waits until it has a
 * surface, is not paused, has a nonzero size, and has either a render request or continuous mode.
 * It then creates EGL state lazily, calls the Renderer's onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame, and swaps buffers. setRenderer must be called first, because it creates and starts
 * the thread that every other engine callback uses. Pausing and losing the surface block the
 * caller until the thread has finished its frame or released the surface.
 */
package jp.galrimex.crystal;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper whose engines draw with OpenGL ES on a thread of their own, as GLSurfaceView does
 * for a view.
 */
public abstract class GLWallpaperService extends WallpaperService
{
	/**
	 * In this mode a frame is drawn only after onWindowResize or setPaused sets mRequestRender;
	 * setRenderMode only wakes the thread.
	 */
	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;

	/**
	 * Called on the GL thread, except SetOffsetsChanged, which comes on the engine's thread.
	 */
	public interface Renderer
	{
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
		void SetOffsetsChanged(float xOffset, float yOffset, int xPixels, int yPixels);
	}

	public class GLEngine extends Engine
	{
		private Renderer mRenderer;
		/**
		 * Null until setRenderer; before that, any engine callback that reaches the thread throws
		 * NullPointerException.
		 */
		private GLThread mGLThread;
		private GLWrapper mGLWrapper;
		private final EGLConfigChooser mEGLConfigChooser = new DefaultConfigChooser();
		private final EGLContextFactory mEGLContextFactory = new DefaultContextFactory();
		private final EGLWindowSurfaceFactory mEGLWindowSurfaceFactory = new DefaultWindowSurfaceFactory();

		/**
		 * Wraps the GL that the renderer gets; to take effect, call it before setRenderer.
		 */
		public void setGLWrapper(GLWrapper glWrapper)
		{
			mGLWrapper = glWrapper;
		}

		/**
		 * Starts the GL thread, which draws once the surface has a size.
		 */
		public void setRenderer(Renderer renderer)
		{
			mRenderer = renderer;
			mGLThread = new GLThread();
			mGLThread.start();
		}

		public void setRenderMode(int renderMode)
		{
			mGLThread.setRenderMode(renderMode);
		}

		public void onResume()
		{
			// Resuming also sets a render request, so a when-dirty engine draws one frame as it
			// comes back into view.
			mGLThread.setPaused(false);
		}

		public void onPause()
		{
			mGLThread.setPaused(true);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			if( visible )
			{
				onResume();
			}else
			{
				onPause();
			}
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			// Only records the holder; the EGL surface is built later on the GL thread, once a
			// nonzero size has arrived.
			mGLThread.surfaceCreated(holder);
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// Sets mSizeChanged, so the next frame calls onSurfaceChanged with these values first;
			// the pixel format is not used.
			mGLThread.onWindowResize(width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			// Blocks until the GL thread has released its EGL surface, so nothing draws to the
			// window after this callback returns.
			mGLThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixels, int yPixels)
		{
			// Runs on the engine's thread, not the GL thread, so any renderer state it shares with
			// onDrawFrame is touched by two threads; the offset steps are dropped.
			mRenderer.SetOffsetsChanged(xOffset, yOffset, xPixels, yPixels);
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			// Sets mExit and joins, so the GL thread has destroyed its surface and context before
			// onDestroy returns.
			mGLThread.requestExitAndWait();
		}

		/**
		 * Owns the EGL display, context and window surface. The context is kept while paused and
		 * while the surface is away, so the renderer's textures stay valid; it ends with the thread.
		 */
		class GLThread extends Thread
		{
			// Guarded by this: set by the engine's thread, read by the GL thread.
			private boolean mExit, mPaused, mHasSurface, mSizeChanged, mRequestRender, mBusy;
			/**
			 * While either size is 0 the thread keeps waiting, so nothing is drawn before the
			 * first onWindowResize.
			 */
			private int mWidth, mHeight, mRenderMode = RENDERMODE_CONTINUOUSLY;
			private SurfaceHolder mHolder;

			private EGL10 mEgl;
			private EGLDisplay mEglDisplay;
			private EGLConfig mEglConfig;
			private EGLContext mEglContext;
			private EGLSurface mEglSurface;

			@Override
			public void run()
			{
				setName("GLThread " + getId());
				try
				{
					guardedRun();
				} catch (InterruptedException e)
				{
				} finally
				{
					synchronized (this)
					{
						destroySurface();
						finishEgl();
						mBusy = false;
						notifyAll();
					}
				}
			}

			private void guardedRun() throws InterruptedException
			{
				GL10 gl = null;
				while( true )
				{
					int width, height;
					boolean sizeChanged;
					synchronized (this)
					{
						// Cleared while waiting, so callers blocked in awaitGLThread can return
						// while the thread sleeps.
						mBusy = false;
						while( true )
						{
							if( mExit )
							{
								return;
							}
							if( !mHasSurface )
							{
								// Releases only the EGL surface once the holder is gone and keeps
								// the context; surfaceDestroyed waits for this step.
								destroySurface();
							}
							notifyAll();
							// Example: after onSurfaceCreated but before onSurfaceChanged, mWidth
							// is 0, so the thread waits. In when-dirty mode it also waits until a
							// resize or a resume sets mRequestRender.
							if( mHasSurface && !mPaused && mWidth > 0 && mHeight > 0
									&& ( mRequestRender || mRenderMode == RENDERMODE_CONTINUOUSLY ) )
							{
								break;
							}
							wait();
						}
						// Set before the lock is released, so a pause that arrives during the
						// frame waits for the frame to end.
						mBusy = true;
						width = mWidth;
						height = mHeight;
						// The size and flags are copied under the lock, so the frame uses one
						// consistent snapshot while the engine changes them.
						sizeChanged = mSizeChanged;
						mSizeChanged = false;
						mRequestRender = false;
					}
					if( mEglContext == null )
					{
						startEgl();
					}
					if( mEglSurface == null )
					{
						// A new surface brings a fresh GL object and renderer setup; sizeChanged
						// is forced so onSurfaceChanged always follows onSurfaceCreated.
						gl = createSurface();
						mRenderer.onSurfaceCreated(gl, mEglConfig);
						sizeChanged = true;
					}
					if( sizeChanged )
					{
						mRenderer.onSurfaceChanged(gl, width, height);
					}
					mRenderer.onDrawFrame(gl);
					// Drawing and swapping happen outside the lock, so the engine thread is not
					// held up; mBusy keeps pause and surface loss waiting meanwhile.
					mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
				}
			}

			private void startEgl()
			{
				mEgl = (EGL10) EGLContext.getEGL();
				mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				mEgl.eglInitialize(mEglDisplay, new int[2]);
				// DefaultConfigChooser throws when nothing matches; the exception leaves
				// guardedRun, and run's finally block still releases whatever was made.
				mEglConfig = mEGLConfigChooser.chooseConfig(mEgl, mEglDisplay);
				mEglContext = mEGLContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
			}

			private GL10 createSurface()
			{
				mEglSurface = mEGLWindowSurfaceFactory.createWindowSurface(mEgl, mEglDisplay, mEglConfig, mHolder);
				// Binds the context to the new surface on this thread; every GL call the renderer
				// makes depends on this binding.
				mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
				GL gl = mEglContext.getGL();
				if( mGLWrapper != null )
				{
					gl = mGLWrapper.wrap(gl);
				}
				return (GL10) gl;
			}

			private void destroySurface()
			{
				if( mEglSurface != null )
				{
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					mEGLWindowSurfaceFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
					mEglSurface = null;
				}
			}

			private void finishEgl()
			{
				// The check lets run's finally block call this even when EGL never started, for
				// example on an exit before the first frame.
				if( mEglContext != null )
				{
					mEGLContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
					mEgl.eglTerminate(mEglDisplay);
					mEglContext = null;
				}
			}

			synchronized void setRenderMode(int renderMode)
			{
				mRenderMode = renderMode;
				notifyAll();
			}

			/**
			 * A pause returns once no frame is being drawn, so none is drawn after it.
			 */
			synchronized void setPaused(boolean paused)
			{
				mPaused = paused;
				mRequestRender = true;
				notifyAll();
				if( paused )
				{
					// The caller holds the lock here, but wait inside awaitGLThread releases it,
					// so the GL thread can finish its frame.
					awaitGLThread();
				}
			}

			synchronized void surfaceCreated(SurfaceHolder holder)
			{
				mHolder = holder;
				mHasSurface = true;
				notifyAll();
			}

			synchronized void onWindowResize(int width, int height)
			{
				mWidth = width;
				mHeight = height;
				// Both flags are needed: mSizeChanged makes the next frame call onSurfaceChanged,
				// and mRequestRender makes a when-dirty thread draw that frame.
				mSizeChanged = true;
				mRequestRender = true;
				notifyAll();
			}

			/**
			 * Returns once the GL thread has let go of the window surface.
			 */
			synchronized void surfaceDestroyed()
			{
				mHasSurface = false;
				notifyAll();
				// Returns after the GL thread has run destroySurface, which happens on its next
				// pass through the wait loop.
				awaitGLThread();
			}

			void requestExitAndWait()
			{
				synchronized (this)
				{
					mExit = true;
					notifyAll();
				}
				try
				{
					join();
				} catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}

			private void awaitGLThread()
			{
				// The caller must hold the lock. A pause during a frame sees mBusy true and waits.
				// A surface loss also waits while mEglSurface is still set. isAlive ends the wait
				// if the thread has died.
				while( isAlive() && ( mBusy || !mHasSurface && mEglSurface != null ) )
				{
					try
					{
						wait();
					} catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						// On interrupt the caller returns with no guarantee that the GL thread is
						// idle.
						return;
					}
				}
			}
		}
	}
}
