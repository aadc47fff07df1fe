/*
 * Carries payment request parameters as a HashMap under seven fixed keys, filled once by the
 * constructor and read back through typed getters.
 */
package com.tool.payment.model;

import java.util.HashMap;

public class PayParams extends HashMap<String, Object>{
	private static final long serialVersionUID = 1L;
	
	private static final String PRODUCT="product";
	
	private static final String MODE="mode";
	
	private static final String MONEY="money";
	
	private static final String WORKID="workid";
	
	private static final String USERID="userid";
	
	private static final String OPENID="openid";
	
	private static final String PREURL="preurl";
	
	/**
	 * Every key is put even when its value is null, so containsKey is true for all seven.
	 */
	public PayParams(String product,String mode,Integer money,Object workid,Long userid,String openid,String preurl){
		put(PRODUCT, product);
		put(MODE, mode);
		put(MONEY, money);
		put(WORKID, workid);
		put(USERID, userid);
		put(OPENID, openid);
		put(PREURL, preurl);
	}
	
	public Long getUserid() {
		// Getters cast the stored value; an entry replaced through put with another type fails
		// here with ClassCastException.
		return (Long) get(USERID);
	}

	public String getPreurl() {
		return (String) get(PREURL);
	}

	public String getOpenid() {
		return (String) get(OPENID);
	}

	public Object getWorkid() {
		return get(WORKID);
	}

	public String getProduct() {
		return (String) get(PRODUCT);
	}

	public String getMode() {
		return (String) get(MODE);
	}

	public Integer getMoney() {
		return (Integer) get(MONEY);
	}

}
