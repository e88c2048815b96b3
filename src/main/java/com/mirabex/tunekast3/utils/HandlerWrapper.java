package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts runnables to a handler for as long as its owner is open. A runnable that comes due after
 * the owner closed, or after dispoce, is dropped.
 */
public class HandlerWrapper {

	private final Handler handler;
	private final ClosableEntity entity;
	private volatile boolean disposed;

	public HandlerWrapper(Context context, Handler handler, ClosableEntity entity) {
		this.handler = handler;
		this.entity = entity;
	}

	public void post(final Runnable runnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed && !entity.isClosed()) {
					runnable.run();
				}
			}
		});
	}

	public void dispoce() {
		disposed = true;
		handler.removeCallbacksAndMessages(null);
	}
}
