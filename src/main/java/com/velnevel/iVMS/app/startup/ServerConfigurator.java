/*
 * Turns on logging in CASClient and RtspClient, then initializes ServerManager with the app key
 * and one of two base addresses. When no server area is stored, a device language ending in zh
 * selects the China server and saves that choice, and any other language saves the other one;
 * afterward the saved flag alone decides, so a later language change does not switch servers.
 */
package com.velnevel.iVMS.app.startup;

import android.content.Context;

import com.velnevel.iVMS.app.config.AppPreferences;
import com.velnevel.iVMS.business.server.ServerManager;
import com.hik.CASClient.CASClient;
import com.hik.RtspClient.RtspClient;

/**
 * 服务器或SDK环境配置
 *
 */
public class ServerConfigurator {

	public ServerConfigurator() {
	}

	public void configure(Context context, String appKey) {
		// 设置SDK日志输出
		CASClient.getInstance().setLogPrint(true, true);
		RtspClient.setLogPrint(true);

		if (AppPreferences.getInstance().isServerAreaUnset()) {
			if (context.getResources().getConfiguration().locale
					.getLanguage().endsWith("zh")) {
				// 中文版
				AppPreferences.getInstance().setChinaServer(true);
				// The flag saved just above sends later starts through the else-if branches to
				// this same address.
				ServerManager.getInstance().init(context, "https://i.ys7.com", appKey);
			} else {
				// 国际版
				AppPreferences.getInstance().setChinaServer(false);
				ServerManager.getInstance().init(context, "https://i.ezviz7.com", appKey);
			}
		} else if (AppPreferences.getInstance().isChinaServer()) {
			// 中文版
			ServerManager.getInstance().init(context, "https://i.ys7.com", appKey);
		} else {
			// 国际版
			ServerManager.getInstance().init(context, "https://i.ezviz7.com", appKey);
		}
	}
}
