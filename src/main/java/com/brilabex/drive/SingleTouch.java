/*
 * Passes single-pointer touch down, move and up events, with their coordinates and action code, to
 * the main object and ignores every other action.
 */
package com.brilabex.drive;

import android.view.MotionEvent;

class SingleTouch extends TouchEventsInterface
{
	private final BrilabexMain mDrive;
	
	SingleTouch(BrilabexMain drive)
	{
		mDrive = drive;
	}
	
	public void onTouchEvent(MotionEvent event)
	{
		float x, y;

		// Get touch event properties.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			x = event.getX();
			y = event.getY();

			// Pass the event to Drive.
			mDrive.MouseMessage(x, y, event.getAction());
			break;

		// Any other action value, such as cancel or a multi-pointer action carrying a pointer
		// index, lands here and is dropped.
		default:
			break;
		}
	}
};
