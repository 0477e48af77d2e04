package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the platform's EGLContextImpl, whose constructor builds a native GL: EGL10's
 * EGL_NO_CONTEXT is one of these, so EGL10 can't start without it under Robolectric. It holds the
 * handle and has no GL.
 */
public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return null;
	}
}
