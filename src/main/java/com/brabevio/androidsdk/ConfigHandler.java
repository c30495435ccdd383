/*
 * Relays init outcomes onto this handler's thread: message 0 calls the config listener's
 * onComplete, 1 calls onFail, and other codes are ignored.
 */
package com.brabevio.androidsdk;

import android.os.Handler;
import android.os.Message;

final class ConfigHandler extends Handler {

	private TuringApiConfig config;

	ConfigHandler(TuringApiConfig config) {
		super();
		this.config = config;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			config.initListener.onComplete();
			break;
		case 1:
			config.initListener.onFail();
			break;
		}
	}
}
