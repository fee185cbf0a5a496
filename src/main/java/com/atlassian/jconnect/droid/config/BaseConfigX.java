package com.atlassian.jconnect.droid.config;

import android.content.Context;

import com.atlassian.jconnect.droid.util.ResourceUtil;
import com.misarel.gsp.android.config.GspConfigManager;

/**
 * Checks the feedback settings a screen needs: the GSP customer-service config (its jira node).
 */
public class BaseConfigX {
	private final String error;

	public BaseConfigX(Context context) {
		// Decided once, at construction. A config that arrives later does not clear this
		// instance's error.
		error = GspConfigManager.getInstance().getCustomerServiceConfig() == null
				? context.getString(ResourceUtil.getStringId(context, "jconnect.droid.no_config_property")) : null;
	}

	public boolean hasError() {
		return error != null;
	}

	public String getError() {
		return error;
	}
}
