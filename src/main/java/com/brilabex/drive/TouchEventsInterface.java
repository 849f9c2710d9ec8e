/*
 * Abstract touch sink; TouchEvents and the handlers it delegates to are its subtypes.
 */
package com.brilabex.drive;

import android.view.MotionEvent;

abstract class TouchEventsInterface
{
	abstract void onTouchEvent (MotionEvent e);
}
