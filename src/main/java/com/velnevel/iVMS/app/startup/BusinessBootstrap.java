/*
 * Constructing it initializes the BusinessManager singleton with the given Context; it keeps no
 * state of its own.
 */
package com.velnevel.iVMS.app.startup;

import android.content.Context;

import com.velnevel.iVMS.business.core.BusinessManager;

public class BusinessBootstrap {

	public BusinessBootstrap(Context context) {
		initBusiness(context);
	}
	
	private void initBusiness(Context context) {
		BusinessManager.getInstance().init(context);
	}

}
