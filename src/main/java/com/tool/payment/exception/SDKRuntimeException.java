/*
 * Checked exception carrying only a message; getSignStr throws it when the partner key is empty.
 */
package com.tool.payment.exception;

public class SDKRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDKRuntimeException(String str){
		super(str);
	}
}
