/*
 * GspException subtype for payment-package errors, built from a message alone.
 */
package com.misarel.gsp.android.payment.exception;

import com.misarel.gsp.android.exception.GspException;

public class GspArgumentException extends GspException {
	public GspArgumentException(String msg) {
		super(msg);
	}
}
