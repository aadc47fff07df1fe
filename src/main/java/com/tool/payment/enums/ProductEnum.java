/*
 * Payment products, each carrying a lower-case name in its public name field.
 */
package com.tool.payment.enums;

/**
 * 支付产品
 */
public enum ProductEnum {
    ALIPAY("alipay"),WEIXIN("weixin");
	
	public final String name;
	
	private ProductEnum(String name){
		this.name=name;
	}
	
}
