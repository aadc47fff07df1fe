/*
 * Holds the payment settings for the alipay and weixin channels as one shared instance and builds
 * the weixin request signature. Each settings getter asks the properties object loaded from
 * payment.properties for its key and passes along the matching field or constant. The setters
 * write fields on the single shared instance, so every caller of getInstance sees them. getSignStr
 * formats a parameter map, signs it with the partner key read from the same properties, and
 * returns the upper-cased result.
 */
package com.tool.payment;

import com.tool.payment.exception.SDKRuntimeException;
import com.tool.payment.util.CommonUtil;
import com.tool.payment.util.MD5SignUtil;
import com.tool.payment.util.ToolProperties;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PaymentConfig{
	
	private static final String WEIXIN_PREORDER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";
	private static final String WEIXIN_REFUND_URL = "https://api.mch.weixin.qq.com/secapi/pay/refund";

	/**
	 * Created eagerly during class initialization; with the private constructor, this is the only
	 * instance.
	 */
	private static PaymentConfig paymentConfig=new PaymentConfig();

	/**
	 * Shared by all getters and by getSignStr; the partner key is read only through it, with no
	 * field or setter.
	 */
	private static ToolProperties prop = new ToolProperties("payment.properties");
	
	private static final String API_WEIXIN_APPID = "api.weixin.appid";
	private static final String API_WEIXIN_MCHID = "api.weixin.mchid";
	private static final String API_WEIXIN_SIGNTYPE = "api.weixin.signtype";
	private static final String API_WEIXIN_BODY = "api.weixin.body";
	private static final String API_WEIXIN_PARTNERKEY = "api.weixin.partnerkey";
	private static final String API_WEIXIN_CERTLOCALPATH = "api.weixin.certlocalpath";
	private static final String API_WEIXIN_CERTPASSWORD = "api.weixin.certpassword";
	private static final String ALIPAY_PARTNER= "alipay.partner";
	private static final String ALIPAY_KEY= "alipay.key";
	private static final String ALIPAY_SELLER_EMAIL= "alipay.selleremail";
	private static final String ALIPAY_SELLER_NAME= "alipay.sellername";
	private static final String API_WEIXIN_PREORDERURL = "api.weixin.preorderurl";
	private static final String API_WEIXIN_REFUNDURL = "api.weixin.refundurl";
	
	private String alipayKey;
	
	private String alipaySellerEmail;
	
	private String alipaySellerName;
	
	private String alipayPartner;
	
	private String apiWeixinCertLocalPath;
	
	private String apiWeixinCertPassword;
	
	private String apiWeixinAppId;
	
	private String apiWeixinMchId;
	
	private String apiWeixinBody;
	
	private String signType;
	
	/**
	 * Empty and private so that getInstance is the only way to obtain the object.
	 */
	private PaymentConfig(){
		
	}
	
	public static PaymentConfig getInstance(){
		return paymentConfig;
	}
	
	public String getAlipayKey() {
		return prop.getString(ALIPAY_KEY, alipayKey);
	}
	
	public String getAlipaySellerEmail() {
		return prop.getString(ALIPAY_SELLER_EMAIL, alipaySellerEmail);
	}
	
	public String getAlipaySellerName() {
		return prop.getString(ALIPAY_SELLER_NAME, alipaySellerName);
	}

	public String getAlipayPartner() {
		return prop.getString(ALIPAY_PARTNER, alipayPartner);
	}

	/**
	 * Fixed values, not read from the properties and with no setter.
	 */
	public String getAlipayInputCharset() {
		return "utf-8";
	}

	public String getAlipaySignType() {
		return "MD5";
	}

	public String getApiWeixinCertLocalPath() {
		return prop.getString(API_WEIXIN_CERTLOCALPATH, apiWeixinCertLocalPath);
	}

	public String getApiWeixinCertPassword() {
		return prop.getString(API_WEIXIN_CERTPASSWORD, apiWeixinCertPassword);
	}

	public String getApiWeixinAppId() {
		return prop.getString(API_WEIXIN_APPID, apiWeixinAppId);
	}

	public String getApiWeixinMchId() {
		return prop.getString(API_WEIXIN_MCHID, apiWeixinMchId);
	}
	
	public String getApiWeixinBody() {
		return prop.getString(API_WEIXIN_BODY, apiWeixinBody);
	}
	
	public String getSignType(){
		return prop.getString(API_WEIXIN_SIGNTYPE, signType);
	}
	
	/**
	 * Unlike the other getters, the value passed with the key is a constant, not a field settable
	 * at runtime.
	 */
	public String getWeixinPreorderUrl(){
		return prop.getString(API_WEIXIN_PREORDERURL, WEIXIN_PREORDER_URL);
	}

	public String getWeixinRefundUrl() {
		return prop.getString(API_WEIXIN_REFUNDURL, WEIXIN_REFUND_URL);
	}
	
	/**
	 * Produces a new value on each call through CommonUtil, so it is not a stored setting.
	 */
	public String getApiWeixinNonceStr(){
		return CommonUtil.CreateNoncestr();
	}
	
	/**
	 * Seconds since the epoch as a decimal string: 12345678 ms divided by 1000 gives 12345, with
	 * the remainder dropped.
	 */
	public String getApiWeixinTimeStamp(){
		long t=System.currentTimeMillis()/1000;
		return String.valueOf(t);
	}
	
	/**
	 * Reads the partner key on each call and throws SDKRuntimeException when it is null or empty,
	 * before any formatting. The map is turned into one string by CommonUtil with false as the
	 * second argument, then signed with the key by MD5SignUtil; the upper-cased signature is
	 * returned.
	 */
	public String getSignStr(Map<String,String> paraMap)throws SDKRuntimeException{
		String partnerKey=prop.getProperty(API_WEIXIN_PARTNERKEY);
		if(StringUtils.isEmpty(partnerKey)){
			throw new SDKRuntimeException("密钥不能为空！");
		}
		String unSignParaString=CommonUtil.FormatBizQueryParaMap(paraMap, false);
		String paySign=MD5SignUtil.Sign(unSignParaString,partnerKey);
		return paySign.toUpperCase();
	}

	/**
	 * Setters change the one shared instance for every caller; each field is only ever handed to
	 * prop together with its key.
	 */
	public void setAlipayKey(String alipayKey) {
		this.alipayKey = alipayKey;
	}

	public void setAlipaySellerEmail(String alipaySellerEmail) {
		this.alipaySellerEmail = alipaySellerEmail;
	}

	public void setAlipaySellerName(String alipaySellerName) {
		this.alipaySellerName = alipaySellerName;
	}

	public void setAlipayPartner(String alipayPartner) {
		this.alipayPartner = alipayPartner;
	}

	public void setApiWeixinCertLocalPath(String apiWeixinCertLocalPath) {
		this.apiWeixinCertLocalPath = apiWeixinCertLocalPath;
	}

	public void setApiWeixinCertPassword(String apiWeixinCertPassword) {
		this.apiWeixinCertPassword = apiWeixinCertPassword;
	}

	public void setApiWeixinAppId(String apiWeixinAppId) {
		this.apiWeixinAppId = apiWeixinAppId;
	}

	public void setApiWeixinMchId(String apiWeixinMchId) {
		this.apiWeixinMchId = apiWeixinMchId;
	}

	public void setApiWeixinBody(String apiWeixinBody) {
		this.apiWeixinBody = apiWeixinBody;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}
	
	
}
