/*
 * GspException subtype with two constructors: one takes a message alone, the other a message plus
 * the underlying cause to chain.
 */
package com.misarel.gsp.android.payment.exception;

import com.misarel.gsp.android.exception.GspException;

public class GspTransactionResourceNotFoundException extends GspException {
	public GspTransactionResourceNotFoundException(String msg) {
		super(msg);
	}
	
	public GspTransactionResourceNotFoundException(String msg, Throwable e) {
		super(msg, e);
	}
}
