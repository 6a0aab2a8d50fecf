/*
 * An IntentService started through getStartIntent; each start pulls the pending cloud messages on
 * the service's worker thread, one start at a time, and adds their count to the unread alarm
 * total.
 */
package com.velnevel.iVMS.business.cloudmessage.xmpp;

import android.app.IntentService;
import android.content.Intent;

import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.business.cloudmessage.CloudMessageClient;

/**
 * Receives the pending cloud messages when started (scene 248).
 */
public class XMPPIntentService extends IntentService {

	public XMPPIntentService() {
		super("XMPPIntentService");
	}

	public static Intent getStartIntent() {
		return new Intent(CustomApplication.getInstance(), XMPPIntentService.class);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CloudMessageClient.getInstance().pullMessages();
	}
}
