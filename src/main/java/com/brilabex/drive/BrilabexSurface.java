/*
 * Bridges the engine to an Android SurfaceView. BitBlt copies int colour arrays into a locked
 * region of the surface. Holder callbacks and hide/show toggle whether drawing is allowed and tell
 * the engine whether it runs in the background. Touches go to a TouchEvents dispatcher. mHidden
 * outlives surface recreation, so a hidden view stays undrawn until show.
 */
package com.brilabex.drive;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class BrilabexSurface {
	private BrilabexMain mDrive;
	private TouchEvents mTouch;
	private boolean mCanDraw = true;
	private boolean mHidden = false;
	private SurfaceView surface;
	private android.view.SurfaceHolder.Callback callback;
	
	public BrilabexSurface(BrilabexMain drive)
	{
		mDrive = drive;
		mTouch = new TouchEvents(drive);
		callback = new android.view.SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder) 
			{
				mCanDraw = false;
				mDrive.SysSetRunningBackground(true);
			}
			public void surfaceCreated(SurfaceHolder holder) 
			{
				// A recreated surface stays undrawable while hidden.
				mCanDraw = !mHidden;
				mDrive.SysSetRunningBackground(false);
				
			}
			public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) 
			{
				if (!mHidden) 
				{
					// A zero-filled array blanks the whole new area, then SurfaceRotate receives
					// the new size.
					BitBlt(new int[width * height], 0, 0, width, height);
					mDrive.SurfaceRotate(width, height);
				}
			}
		};
	}
	
	
	void setSurface(SurfaceView s) 
	{
		// Detaching the callback from the old holder keeps its events from changing this object's
		// state.
		if (surface != null) surface.getHolder().removeCallback(callback);
		surface = s;
		if (surface != null)
		{
			s.getHolder().addCallback(callback);
		}
	}
	
	SurfaceView getSurface()
	{
		return surface;
	}
	
	
	void hide()
	{
		if (surface != null)
		{
			int sw = surface.getWidth();
			int sh = surface.getHeight();
			// Blanking must come before mCanDraw is cleared, since BitBlt draws nothing once
			// canDraw is false.
			BitBlt(new int[sw * sh], 0, 0, sw, sh);
			mCanDraw = false;
			mHidden = true;
			enableTouchListener(false);
			mDrive.SysSetRunningBackground(true);
		}
	}
	
	void show()
	{
		if (surface != null)
		{
			mCanDraw = true;
			mHidden = false;
			mDrive.SurfaceRotate(surface.getWidth(), surface.getHeight());
			enableTouchListener(true);
			mDrive.SysSetRunningBackground(false);
		}
	}
	
	private boolean canDraw() {
		return surface != null && mCanDraw;
	}
	
	void enableTouchListener(boolean enable)
	{			
		if (surface != null)
		{				
			if (enable)
			{
				// Each call installs a new listener in place of the previous one; touches are
				// consumed only while the engine and dispatcher exist.
				surface.setOnTouchListener( new View.OnTouchListener() 
				{
					public boolean onTouch(View v, MotionEvent e) 
					{
						boolean consume = false;
						if (mDrive != null && mTouch != null) {
							mTouch.onTouchEvent(e);
							consume = true;
						}
						return consume;
					}
				});
			}
			else
			{
				surface.setOnTouchListener(null);
			}
		}
	}
	
	
	
	/**
	 * Synchronized, so two calls never hold the canvas at once. The array is read with stride
	 * width, so it needs width*height entries; with no view, or while drawing is off, the frame is
	 * dropped.
	 */
	synchronized void BitBlt (int[] destBitmap, int sourceX, int sourceY, int width, int height)
	{		
		if (destBitmap != null) 
		{
			if (canDraw()) 
			{
				
				Rect rect = new Rect(sourceX, sourceY, sourceX + width, sourceY + height);
				if (surface != null)
				{
					Canvas c = surface.getHolder().lockCanvas(rect);
					if (c != null)
					{
						c.clipRect(rect, Region.Op.REPLACE);
						c.drawBitmap(destBitmap, 0, width, 0, 0, width, height, false, null);
						if (surface != null)
						{
							surface.getHolder().unlockCanvasAndPost(c);
						}
					}
				}
				
			}
		}		
	}
	
}
