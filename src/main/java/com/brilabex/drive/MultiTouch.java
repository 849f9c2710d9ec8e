package com.brilabex.drive;

import android.view.MotionEvent;

class MultiTouch extends TouchEventsInterface
{
	private final BrilabexMain mDrive;
	private boolean isMultiTouch;

	int initDistance;
	
	MultiTouch(BrilabexMain drive)
	{
		mDrive = drive;
		isMultiTouch = false;
		initDistance = 0;
	}

	/**
	 * Single-pointer events become mouse messages. Once a second finger lands, mouse forwarding
	 * stops until the next ACTION_DOWN, and pinch changes are sent as zoom messages.
	 */
	public void onTouchEvent(MotionEvent event)
	{
		final int nAction = event.getAction();

		// Get current action.
		final int nActionCode = nAction & MotionEvent.ACTION_MASK;

		// In case there is only one pointer (finger).
		if (event.getPointerCount() == 1)
		{
			// Handle action.
			switch (nActionCode)
			{
			// This falls through: a new first finger clears the flag and is forwarded like MOVE
			// and UP.
			case MotionEvent.ACTION_DOWN:
				isMultiTouch = false;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Make sure that we are not dealing with multi-pointer event.
				if (isMultiTouch == true)
					break;

				// Move event to Drive!
				final float gestureEventX = event.getX();
				final float gestureEventY = event.getY();
				// The full action is passed, not the masked code.
				mDrive.MouseMessage(gestureEventX, gestureEventY,
						event.getAction());
				break;
			}
		}

		// In case there are two or more pointers on screen.
		else
		{
			// nAction >> 8 is the pointer index. The baseline resets only when pointer 1 goes
			// down.
			isMultiTouch = true;

			// Get x and y coordinates of the first two fingers.
			final int nXCoord1 = (int) event.getX(0);
			final int nYCoord1 = (int) event.getY(0);
			final int nXCoord2 = (int) event.getX(1);
			final int nYCoord2 = (int) event.getY(1);

			// In case of pointer down, reinitialize zoom distance.
			if ((nActionCode == MotionEvent.ACTION_POINTER_DOWN)
					&& ((nAction >> 8) == 1))
				setInitDistance(nXCoord1, nYCoord1, nXCoord2, nYCoord2);

			// In case of pointer up, end zooming.
			if ((nActionCode == MotionEvent.ACTION_POINTER_UP)
					&& ((nAction >> 8) <= 1))
			{
				// Lifting pointer 0 or 1 ends zooming with type 2 and amount 0.
				mDrive.MultipleTouchMessage(0, 2);
				return;
			}

			// Zoom distance.
			final int nZoom = getDistance(nXCoord1, nYCoord1, nXCoord2, nYCoord2);

			// Do we need send message/command to BrilabexMain?
			if (Math.abs(nZoom) > 1)
				mDrive.MultipleTouchMessage(nZoom, 1);
		}
	}

	// Touch zoom related methods.
	private int getDistance(int nXCoord1, int nYCoord1, int nXCoord2,
			int nYCoord2)
	{
		// Get final distance.
		final int nFinalDistance = (int) Math.sqrt((nXCoord1 - nXCoord2)
				* (nXCoord1 - nXCoord2) + (nYCoord1 - nYCoord2)
				* (nYCoord1 - nYCoord2));

		// Get zoom value.
		final int nZoom = nFinalDistance - initDistance;

		// Re-assigned initial distance.
		initDistance = nFinalDistance;

		// The baseline moves even when the change of 1 px or less is not sent. For example, 100
		// then 130 px gives +30.
		return nZoom;
	}

	/**
	 * The distance is truncated to whole pixels, e.g. (0,0) and (30,40) give 50.
	 */
	private void setInitDistance(int nXCoord1, int nYCoord1, int nXCoord2,
			int nYCoord2)
	{
		initDistance = (int) Math.sqrt((nXCoord1 - nXCoord2)
				* (nXCoord1 - nXCoord2) + (nYCoord1 - nYCoord2)
				* (nYCoord1 - nYCoord2));
	}
}
