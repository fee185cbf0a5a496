package com.misarel.android;

public final class Manifest {
	//for GCM
	public static final class permission{
	    /**
	     * Permission string for GCM messages, tied to the com.misarel.androidbubble package
	     * name.
	     */
	    public static final String C2D_MESSAGE = "com.misarel.androidbubble.permission.C2D_MESSAGE";
	}
}
