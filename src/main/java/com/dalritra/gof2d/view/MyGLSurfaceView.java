package com.dalritra.gof2d.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import com.dalritra.gof2d.main.GofManager;

/**
 * The game's GL view: a MyRenderer draws it, and its touches go to the manager's touch queue.
 */
public class MyGLSurfaceView extends FunterSurfaceView {
	private GofManager gofManager;
	private MyRenderer mRenderer;
	
	/**
	 * With in_has_alpha the surface is RGBA and translucent, so views behind it show through
	 * where the engine draws nothing.
	 */
	public MyGLSurfaceView(Context context, GofManager in_mgr, boolean in_has_alpha) {
		super(context);
		gofManager = in_mgr;
		
		if (GofManager.USE_GLES20) {
			// GLSurfaceView requires this call before setRenderer, which is why it comes before
			// the setRenderer call below.
			setEGLContextClientVersion(2);
		}
		if (in_has_alpha) {
			// Requests RGBA 8888 with a 16-bit depth buffer and no stencil. This must also come
			// before setRenderer.
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		
		mRenderer = new MyRenderer(in_mgr);
		setRenderer(mRenderer);
	}
	
	public FunterSurfaceView.Renderer GetRenderer() {
		return mRenderer;
	}
	
	public void pauseTick() {
		mRenderer.pauseTick();
	}
	
	public void resumeTick() {
		mRenderer.resumeTick();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the touch queue. Its answer decides whether this view consumes the
		// event.
		return gofManager.getTouchManager().onTouchEvent(event);
	}
}
