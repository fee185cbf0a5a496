package com.atlassian.jconnect.droid;

import android.content.Context;

import com.misarel.gsp.android.GspMetaHive;

/**
 * The product's feedback settings: the game user the feedback belongs to. The feedback screens
 * open only once a user id is set.
 */
public class HEJiraParams {
	/**
	 * Created eagerly; every caller shares this one instance and its uid.
	 */
	private static final HEJiraParams instance = new HEJiraParams();

	private String uid;

	private HEJiraParams() {
	}

	public static HEJiraParams getInstance() {
		return instance;
	}

	/** Takes the user id GspMetaHive kept, when none is set yet. */
	public void init(Context context) {
		GspMetaHive.getInstance().setContext(context);
		// A uid set through setUid before init is kept, because init only fills a null uid.
		if (uid == null) {
			uid = GspMetaHive.getInstance().getGameUserId();
		}
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
