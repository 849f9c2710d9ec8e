package com.brilabex.drive;

import android.os.Binder;

/**
 * Binder for a service running in the caller's own process: it hands back the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T mService;

	public LocalBinder(T service)
	{
		mService = service;
	}

	public T getService()
	{
		return mService;
	}
};
