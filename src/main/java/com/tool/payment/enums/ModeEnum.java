/*
 * Payment modes, each paired with the lower-case name matched against the mode request parameter.
 */
package com.tool.payment.enums;

/**
 * 支付方式
 */
public enum ModeEnum {
	JSAPI("jsapi"),NATIVE("native"),APP("app");
	
	public final String name;
	
	private ModeEnum(String name){
		this.name=name;
	}
}
