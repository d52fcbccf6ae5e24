package com.dalritra.gof2d.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that drives a FunterSurfaceView.Renderer: the GL callbacks are handed on as they
 * come, onExit once the GL thread has exited, and the time around each buffer swap.
 */
public class FunterSurfaceView extends GLSurfaceView {
	
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EglConfigInfo config);
		void onSurfaceChanged(GL10 gl, int w, int h);
		void onDrawFrame(GL10 gl);
		void onExit();
		void logLastSwapDuration(long nanoTimeBeforeEglSwap, long nanoTimeAfterEglSwap);
	}
	
	/**
	 * The EGL config chosen for the surface.
	 */
	public static class EglConfigInfo {
		public final EGLConfig eglConfig;
		
		EglConfigInfo(EGLConfig config) {
			eglConfig = config;
		}
	}
	
	private Renderer mFunterRenderer = null;
	
	public FunterSurfaceView(Context context) {
		super(context);
	}
	
	public void setRenderer(Renderer renderer) {
		mFunterRenderer = renderer;
		// GLSurfaceView accepts setRenderer only once per view, so this method can also be called
		// only once.
		super.setRenderer(new RendererAdapter(renderer));
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The base class waits here for the GL thread to exit.
		super.onDetachedFromWindow();
		if (mFunterRenderer != null) {
			// Runs on the UI thread after the GL thread is gone, so onExit cannot make GL calls.
			mFunterRenderer.onExit();
		}
	}
	
	private static class RendererAdapter implements GLSurfaceView.Renderer {
		private final Renderer mRenderer;
		/**
		 * When the last onDrawFrame returned, 0 before the first frame of a surface.
		 */
		private long mNanoTimeBeforeSwap = 0;
		
		RendererAdapter(Renderer renderer) {
			mRenderer = renderer;
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The time is reset so the gap across a new surface is not logged as a swap.
			mNanoTimeBeforeSwap = 0;
			mRenderer.onSurfaceCreated(gl, new EglConfigInfo(config));
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			// Resized for the same reason: the gap around a surface change is not a swap.
			mNanoTimeBeforeSwap = 0;
			mRenderer.onSurfaceChanged(gl, w, h);
		}
		
		@Override
		public void onDrawFrame(GL10 gl) {
			// GLSurfaceView swaps right after onDrawFrame returns, so the swap of the last frame
			// lies between its return and this call.
			long now = System.nanoTime();
			if (mNanoTimeBeforeSwap != 0) {
				mRenderer.logLastSwapDuration(mNanoTimeBeforeSwap, now);
			}
			mRenderer.onDrawFrame(gl);
			// Taken after onDrawFrame returns. The next logged span therefore includes the swap
			// and any wait before the next frame.
			mNanoTimeBeforeSwap = System.nanoTime();
		}
	}
}
