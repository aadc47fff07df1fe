/*
 * Alipay gateway service. Creating an order saves a new unpaid PayOrder and returns an HTML form,
 * built by AlipaySubmit, whose out_trade_no is that order's id. The asynchronous notification is
 * verified with AlipayNotify. For a finished or successful trade, the order with that id is marked
 * paid through the base class and then handed to notifyService.
 */
package com.tool.payment.service.impl;

import com.tool.payment.PaymentConfig;
import com.tool.payment.model.PayOrder;
import com.tool.payment.model.PayParams;
import com.tool.payment.service.AbstractPaymentService;
import com.tool.payment.service.PaymentService;
import com.tool.payment.util.IdWorkerUtil;
import com.tool.payment.util.NumberUtils;
import com.tool.payment.util.alipay.AlipayNotify;
import com.tool.payment.util.alipay.AlipaySubmit;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AlipayPaymentServiceImpl extends AbstractPaymentService implements PaymentService {

	private static final Logger logger = LoggerFactory.getLogger(AlipayPaymentServiceImpl.class);

	@Override
	public Map<String, String> createOrder(String product, String mode, String notifyUrl, HttpServletRequest request) {
		// money, workid and userid must be present and numeric or valueOf throws. The request URL
		// prefix becomes the base for the notify and return URLs.
		PayParams params = new PayParams(product, mode, Integer.valueOf(request.getParameter("money")), request.getParameter("workid"),
				Long.valueOf(request.getParameter("userid")), request.getParameter("openid"), getUrl(request));
		return createOrder(notifyUrl, params, request);
	}
	
	@Override
	public Map<String, String> createOrder(String notifyUrl, PayParams params, HttpServletRequest request) {
		long workid = Long.parseLong(String.valueOf(params.getWorkid()));
		int money = params.getMoney();
        long operateid = params.getUserid();
		PayOrder payOrder = new PayOrder(IdWorkerUtil.getId(), PayOrder.PAYPRODUCT_ALIPAY, PayOrder.TYPE_USERPAY,
				workid, money, operateid);
		// The order is stored before the form is built, so it exists even when building fails and
		// null is returned.
		payOrderService.savePayOrder(payOrder);
		
		String mode = params.getMode();
		logger.info("开始创建支付宝支付单:" + payOrder + "-" + request.getRemoteAddr() + "-" + mode + "-" + money);
		// The relative path from the proxy, notify/{product}/{mode}, is appended to the URL
		// prefix.
		notifyUrl=params.getPreurl()+notifyUrl;
		PaymentConfig config = PaymentConfig.getInstance();
		// 把请求参数打包成数组
		Map<String, String> sParaTemp = new HashMap<String, String>();
		sParaTemp.put("service", "create_direct_pay_by_user");
		sParaTemp.put("partner", config.getAlipayPartner());
		sParaTemp.put("_input_charset", config.getAlipayInputCharset());
		sParaTemp.put("payment_type", "1");
		sParaTemp.put("notify_url", notifyUrl);
		sParaTemp.put("return_url", params.getPreurl() + "alipay/directpay/returnurl");
		sParaTemp.put("seller_email", config.getAlipaySellerEmail());
		sParaTemp.put("out_trade_no", String.valueOf(payOrder.getId()));
		sParaTemp.put("subject", "");
		sParaTemp.put("total_fee", NumberUtils.fen2yuan(payOrder.getMoney()));
		sParaTemp.put("body", "");
		sParaTemp.put("show_url", "");
		sParaTemp.put("anti_phishing_key", "");
		sParaTemp.put("exter_invoke_ip", "");
		
		try {
			Map<String,String> result = new HashMap<String,String>();
			String shtmlText = AlipaySubmit.buildRequest(sParaTemp, "get", "确认");
			result.put("html", shtmlText);
			return result;
		} catch (Exception e) {
			logger.info("生成支付宝订单失败：", e);
		}
		return null;
	}

	@Override
	public String payNotify(HttpServletRequest request) {
		try {
			//获取支付宝POST过来反馈信息
			Map requestParams = request.getParameterMap();
			boolean flag = true;
			// Verification is tried first on the values as received and, if that fails, again on
			// values re-decoded from ISO-8859-1 to UTF-8.
			Map<String, String> params = getParams(requestParams, flag);
			//验签 防篡改
			flag = AlipayNotify.verify(params);
			if (!flag) {
				params = getParams(requestParams, flag);
				flag = AlipayNotify.verify(params);
			}
			// These three values are read straight from the request, without the re-decoding used
			// for verification.
			String outTradeNo = request.getParameter("out_trade_no");
			// 支付宝交易号
			String tradeNo = request.getParameter("trade_no");
			// 交易状态
			String tradeStatus = request.getParameter("trade_status");
			if (!flag) { 
				return "fail";
			}
			
			// Other trade statuses change nothing yet still answer success, and any exception
			// answers fail.
			if (tradeStatus.equals("TRADE_FINISHED") || tradeStatus.equals("TRADE_SUCCESS")) {
				int status = PayOrder.STATUS_SUCCESS;
				// A repeated notification finds the order already updated, so updatePayOrder
				// returns null and notifyService receives null.
				PayOrder payOrder = updatePayOrder(outTradeNo, status, tradeNo, true);
				//处理通知
				notifyService.apiWeixinPayNotify(payOrder, status);
			}
			return "success";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "fail";
	}

	@Override
	public Map<String, String> refundOrder(Map<String, Object> param) {
		return null;
	}
	
}
