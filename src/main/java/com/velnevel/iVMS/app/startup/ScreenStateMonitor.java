/*
 * Relays screen on and off broadcasts to registered listeners. The constructor registers a
 * receiver at once; on each broadcast it first shows a no-network toast when the screen turns on
 * without connectivity, then calls every listener while holding the list's lock. addListener and
 * removeListener take the same lock, so the list does not change on another thread during
 * dispatch.
 */
package com.velnevel.iVMS.app.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.common.NetworkUtil;
import com.velnevel.iVMS.ui.component.CustomToast;
import com.velnevel.iVMS.ui.control.liveview.ScreenStateListener;

import java.util.ArrayList;

/**
 * 屏幕状态广播处理
 *
 */
public class ScreenStateMonitor {
	/** 实时预览界面监听程序 */
	private final ArrayList<ScreenStateListener> listeners = new ArrayList<ScreenStateListener>();

	private Context context = null;

	/**
	 * Replaced on each register call, and unregister removes only the latest one.
	 */
	private BroadcastReceiver screenReceiver;

	public ScreenStateMonitor(Context context) {
		this.context = context;
		register();
	}

	/**
	 * Calling this again without unregister adds another receiver, and each would deliver every
	 * broadcast.
	 */
	public void register() {
		screenReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (!NetworkUtil.isNetworkAvailable() && Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
				{
					// 无网络时弹出提醒框
					CustomToast.makeText(context, R.string.kErrorNetworkNotReachable, Toast.LENGTH_SHORT).show();
				}

				// 通知实时预览界面
				synchronized (listeners) {
					// Listeners run under the lock on the same thread, so one that adds or removes
					// a listener from inside its callback changes the list during iteration.
					for (ScreenStateListener listener : listeners) {
						listener.onScreenStateChanged(context, intent);
					}
				}

			}
		};

		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);


		context.registerReceiver(screenReceiver, screenFilter);
	}

	/**
	 * Must follow register; the platform throws when the receiver is not registered.
	 */
	public void unregister() {
		context.unregisterReceiver(screenReceiver);
	}

	public void addListener(ScreenStateListener listener) {
		synchronized (listeners) {
			// Null is ignored; a listener added twice is called twice, and each remove drops one
			// copy.
			if (listener != null) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(ScreenStateListener listener) {
		synchronized (listeners) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}
	}
}
