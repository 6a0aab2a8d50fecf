/*
 * Prepares the device network SDK on construction: it initializes the SDK, points it at ability
 * files, reads the SDK's local configuration, adjusts it by AppConfig.VERSION_TYPE and writes it
 * back, then sets the connect time and optional file logging. The local config is fetched,
 * modified and applied as one struct, so every change made to struSdkLocalCfg before
 * NET_DVR_SetSDKLocalConfig takes effect together.
 */
package com.velnevel.iVMS.app.startup;

import android.content.Context;
import android.os.Environment;

import com.velnevel.iVMS.common.config.AppConfig;
import com.velnevel.iVMS.common.config.DebugConfig;
import com.hikvision.keyprotect.KeyProtect;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_SDKLOCAL_CFG;
import com.hikvision.sadp.Sadp;

public class NetSdkInitializer {

	private Context context;

	public NetSdkInitializer(Context context) {
		this.context = context;
		initNetSdk();
	}

	private void initNetSdk() {
		// 初始化NetSDK
		HCNetSDK.getInstance().NET_DVR_Init();

		// 设置能力集路径
		String libraryPath = context.getPackageResourcePath();
		// Passes the package resource path and the external storage path.
		HCNetSDK.getInstance().NET_DVR_SetSimAbilityPath(libraryPath, Environment.getExternalStorageDirectory().getPath());
		NET_DVR_SDKLOCAL_CFG struSdkLocalCfg = new NET_DVR_SDKLOCAL_CFG();
		// Fills the struct with current settings so only the fields changed below differ when it
		// is written back.
		HCNetSDK.getInstance().NET_DVR_GetSDKLocalConfig(struSdkLocalCfg);
		// 设置开启能力集解析功能
		struSdkLocalCfg.byEnableAbilityParse = 1;
		// 根据版本号端类型获取相应的secretKey
		switch (AppConfig.VERSION_TYPE)
		{
		// GREEN, BULE and OEM3 fill byProtectKey through KeyProtect with a 21-byte buffer and a
		// length of 128; the variants ending in NORMAL set byCompatibleType to 1 through 4
		// instead; any other type leaves the struct as read.
		case GREEN:
		{
			// 21字节的保护密钥
			byte[] byKey = new byte[21];
			KeyProtect.a().ENCRYPT_GetKey(byKey, 21, struSdkLocalCfg.byProtectKey, 128);
		}
		break;
		case BULE_AND_NORMAL:
			struSdkLocalCfg.byCompatibleType = 1;
			break;
		case BULE:
		{
			// 21字节的保护密钥
			byte[] byKey = new byte[21];
			KeyProtect.a().ENCRYPT_GetKey(byKey, 21, struSdkLocalCfg.byProtectKey, 128);
		}
		break;
		case GREEN_AND_NORMAL:
			struSdkLocalCfg.byCompatibleType = 2;
			break;
		case BLUE_BLACK_AND_NORMAL:
			struSdkLocalCfg.byCompatibleType = 3;
			break;
		case OEM3_AND_NORMAL:
			struSdkLocalCfg.byCompatibleType = 4;
			break;
		case OEM3:
		{
			// 21字节的保护密钥
			byte[] byKey = new byte[21];
			KeyProtect.a().ENCRYPT_GetKey(byKey, 21, struSdkLocalCfg.byProtectKey, 128);
		}
		break;
		default:break;
		}



		// Applies ability parsing together with the key or compatibility choice in one call.
		HCNetSDK.getInstance().NET_DVR_SetSDKLocalConfig(struSdkLocalCfg);

		// 设置连接时间
		HCNetSDK.getInstance().NET_DVR_SetConnectTime(8000);

		// Only when the NET_SDK_LOG debug switch is on do the SDK and Sadp log to files, each
		// passing level 3 and a netsdklog folder under external storage.
		if (DebugConfig.Switch.NET_SDK_LOG.isEnabled()) {
			String dirLog = Environment.getExternalStorageDirectory().getPath();
			// 记录日志到文件
			HCNetSDK.getInstance().NET_DVR_SetLogToFile(3, dirLog + "/netsdklog/", true);
			Sadp.getInstance();
			// 保存设备搜索的log日志
			Sadp.getInstance().SADP_SetLogToFile(3, dirLog + "/netsdklog/", true);
		}
	}

}
