package com.obvidex.clockwidget.config;

import android.os.Bundle;

/**
 * EventBus event between the screens. The payload always carries the id under "MSG_ID", since
 * the receiving handlers switch on that key.
 */
public class Messages {
	private final int mId;
	private final Bundle mPayload;

	public Messages(int id) {
		this(id, null);
	}

	public Messages(int id, Bundle payload) {
		mId = id;
		mPayload = payload != null ? payload : new Bundle();
		if (!mPayload.containsKey("MSG_ID")) {
			mPayload.putInt("MSG_ID", id);
		}
	}

	public int getId() {
		return mId;
	}

	public Bundle getPayload() {
		return mPayload;
	}
}
