package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts work to a handler, and drops it once the entity is closed or the wrapper is disposed.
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

	public void dispose() {
		disposed = true;
		handler.removeCallbacksAndMessages(null);
	}
}
