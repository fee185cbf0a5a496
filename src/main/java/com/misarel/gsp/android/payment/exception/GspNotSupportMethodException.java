/*
 * GspException subtype in the payment package, built from a message string only.
 */
package com.misarel.gsp.android.payment.exception;

import com.misarel.gsp.android.exception.GspException;

public class GspNotSupportMethodException extends GspException {
	public GspNotSupportMethodException(String msg) {
		super(msg);
	}
}
