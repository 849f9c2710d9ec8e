/*
 * Forwards touch events to a handler chosen once at construction: SingleTouch when
 * GetAndroidVersion reports below 2.0, else MultiTouch.
 */
package com.brilabex.drive;

import android.view.MotionEvent;

class TouchEvents extends TouchEventsInterface
{
	public TouchEvents(BrilabexMain drive)
	{		
		if (BrilabexMain.GetAndroidVersion() < 2.0)
			delegate = new SingleTouch(drive);
		else
			delegate = new MultiTouch (drive);
	}
	
	@Override
	void onTouchEvent (MotionEvent e)
	{
		delegate.onTouchEvent(e);
	}
	
	TouchEventsInterface delegate;
}
