/*
 * Shared base for gateway-specific payment services. Subclasses use the two injected services to
 * load and update orders and to pass results on. They also rebuild a notification's parameter map
 * from the servlet request, check WeChat result codes and MD5 signatures, and move an order out of
 * its unpaid state once a notification confirms it. Apart from the injected services the helpers
 * keep no state, though getSignVeryfy removes sign from the map it receives.
 */
package com.tool.payment.service;

import com.tool.payment.PaymentConfig;
import com.tool.payment.exception.SDKRuntimeException;
import com.tool.payment.model.PayOrder;
import com.tool.payment.util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractPaymentService {
	private static final Logger logger = LoggerFactory.getLogger(AbstractPaymentService.class);
	
	@Autowired
	protected NotifyService notifyService;
	
	@Autowired
	protected PayOrderService payOrderService;

	protected String getUrl(HttpServletRequest request) {
		String path = request.getRequestURL().toString();
		path = path.substring(0, path.indexOf("pay"));
		return path;
	}
	
	/**
	 * 修改支付状态
	 * @param payorderid
	 * @param status
	 * @param outtradeno
	 * @param isRetry
	 */
	protected PayOrder updatePayOrder(Object payorderid, int status, String outtradeno, boolean isRetry) {
		PayOrder payOrder = payOrderService.getPayOrderById(payorderid);
		if (payOrder == null) {
			return null;
		}
		// Only an unpaid order is changed. A missing order, or a repeated notification for an
		// order already updated, yields null.
		if(!payOrder.getStatus().equals(PayOrder.STATUS_NO)){
			return null;
		}
		// Builds a fresh object holding just the id and the fields to change, carrying over the
		// version that was read.
		PayOrder updatePayOrder = new PayOrder(payOrder.getId());
        updatePayOrder.setVersion(payOrder.getVersion());
        updatePayOrder.setUpdatetime(new Date());
        updatePayOrder.setStatus(status);
        updatePayOrder.setOuttradeno(outtradeno);
		try {
			payOrderService.updatePayOrder(updatePayOrder);
		} catch (Exception e) {
			logger.info("修改支付订单失败，payorder:" + JsonUtils.objToJson(payOrder), e);
			// The retry re-reads the order and passes false, so there are at most two attempts,
			// and a second failure is rethrown.
			if (isRetry) {
				return updatePayOrder(payorderid, status, outtradeno, false);
			}
			throw e;
		}
		// Returns the order as read before the update, so its status is still the unpaid value.
		return payOrder;
	}
	
	protected Map<String, String> getParams(Map requestParams, boolean flag ) {

		Map<String, String> params = new HashMap<String, String>();
		for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			String[] values = (String[]) requestParams.get(name);
			String valueStr = "";
			// Multiple values for one name are joined with commas, so [a, b] becomes a,b.
			for (int i = 0; i < values.length; i++) {
				valueStr = (i == values.length - 1) ? valueStr + values[i]
						: valueStr + values[i] + ",";
			}
			// 乱码解决，这段代码在出现乱码时使用。如果mysign和sign不相等也可以使用这段代码转化
			if (!flag) {
				try {
					valueStr = new String(valueStr.getBytes("ISO-8859-1"),
							"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			params.put(name, valueStr);
		}
		return params;
	}
	
	/**
	 * True only when return_code and result_code are both SUCCESS and the recomputed MD5 signature
	 * equals sign. A missing sign is compared as an empty string.
	 */
	protected boolean weixinVerify(Map<String, String> params) {
		boolean resultVerify = false;
		String return_code = params.get("return_code");
		if (return_code.equals("FAIL")) {
			String return_msg = params.get("return_msg");
			logger.error("微信notify通信失败结果: " + return_msg);
			resultVerify = false;
		}
		if (return_code.equals("SUCCESS")) {
			String result_code = params.get("result_code");
			if (result_code.equals("FAIL")) {
				logger.error("微信notify业务失败结果: "
						+ params.get("err_code_des"));
				resultVerify = false;
			}
			if (result_code.equals("SUCCESS")) {
				String sign = "";
				if (params.get("sign") != null) {
					sign = params.get("sign");
				}
				resultVerify = getSignVeryfy(params, sign);

			}
		}
		return resultVerify;

	}

	private boolean getSignVeryfy(Map<String, String> Params, String sign) {
		// 移除sign参数后再计算签名
		if (Params.get("sign") != null) {
			Params.remove("sign");
		}
		boolean isSign = false;
		String signType = PaymentConfig.getInstance().getSignType();
		// Any sign type other than MD5 leaves the result false. If signing throws, mySign stays
		// empty and cannot match a non-empty sign.
		if (signType.equals("MD5")) {
			String mySign = "";
			try {
				mySign = PaymentConfig.getInstance().getSignStr(Params);
			} catch (SDKRuntimeException e) {
				logger.error("生成微信签名函数异常" + e.getMessage());
			}
			isSign = mySign.equals(sign);
		}
		return isSign;
	}
	/**
	 * Checks only the two result codes and logs the gateway's message when either is not SUCCESS,
	 * with no signature check.
	 */
	protected Boolean handleWeiXinNotify(Map<String,String> parmap){
		boolean flag = false;
		String return_code = parmap.get("return_code");
		String result_code = parmap.get("result_code");
		if(return_code.equals("SUCCESS")){
			if (result_code.equals("SUCCESS")) {
				flag = true;
			}else{
				flag = false;
				logger.info(parmap.get("err_code_des"));
			}
		}else{
			flag = false;
			logger.info(parmap.get("return_msg"));
		}
		return flag;
	}
}
