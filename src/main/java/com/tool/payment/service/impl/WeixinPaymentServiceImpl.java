/*
 * Creates Weixin payment orders, handles Weixin payment callbacks and sends full refunds.
 * createOrder saves a PayOrder first. getWeiXinPreOrder then signs the request fields, posts them
 * as XML to the configured preorder URL and parses the XML reply. The reply's appid, nonce_str and
 * prepay_id are re-signed into the parameters the client pays with, and NATIVE mode also adds a QR
 * code link and HTML. payNotify parses the callback XML, checks it with weixinVerify and then
 * updates the order. refundOrder finds the successful payment for a work id, posts a signed refund
 * over HTTPS with the configured certificate and saves a refund order.
 */
package com.tool.payment.service.impl;

import com.tool.payment.PaymentConfig;
import com.tool.payment.enums.ModeEnum;
import com.tool.payment.exception.SDKRuntimeException;
import com.tool.payment.model.PayOrder;
import com.tool.payment.model.PayParams;
import com.tool.payment.service.AbstractPaymentService;
import com.tool.payment.service.PaymentService;
import com.tool.payment.util.HttpRequest;
import com.tool.payment.util.HttpsRequest;
import com.tool.payment.util.IdWorkerUtil;
import com.tool.payment.util.XMLParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 微信支付接口service实现
 */
@Service
public class WeixinPaymentServiceImpl extends AbstractPaymentService implements PaymentService {

	private static final Logger logger = LoggerFactory.getLogger(WeixinPaymentServiceImpl.class);

	@Override
	public Map<String, String> createOrder(String product, String mode, String notifyUrl, HttpServletRequest request) {
		// money and userid go through Integer.valueOf and Long.valueOf before the other overload's
		// try block, so a missing or non-numeric value throws NumberFormatException to the caller;
		// getUrl(request) is passed as the last constructor argument.
		PayParams params = new PayParams(product, mode, Integer.valueOf(request.getParameter("money")), request.getParameter("workid"),
				Long.valueOf(request.getParameter("userid")), request.getParameter("openid"), getUrl(request));
		return createOrder(notifyUrl, params, request);
	}
	
	@Override
	public Map<String, String> createOrder(String notifyUrl, PayParams params, HttpServletRequest request) {
		// This map is returned even when an exception is caught, so on failure the caller gets an
		// empty or partly filled map instead of an exception.
		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			// workid is converted through its string form, so any type getWorkid returns must
			// print as a long, for example "12345".
			long workid = Long.parseLong(String.valueOf(params.getWorkid()));
			int money = params.getMoney();
			long operateid = params.getUserid();
			String mode = params.getMode();
			String openid = params.getOpenid();
			// The order is saved before the gateway is contacted, so a stored PayOrder exists even
			// if the preorder fails; its generated id is sent as out_trade_no.
			PayOrder payOrder = new PayOrder(IdWorkerUtil.getId(), PayOrder.PAYPRODUCT_WEIXIN, PayOrder.TYPE_USERPAY, workid, money, openid, operateid);
			payOrderService.savePayOrder(payOrder);
			logger.info("开始创建微信预支付单:" + payOrder + "-" + request.getRemoteAddr() + "-" + mode + "-" + money);
			// notifyUrl is relative and is prefixed with preurl, so preurl must end where the path
			// starts, for example "…/" + "pay/weixin/notify".
			notifyUrl = params.getPreurl() + notifyUrl;
			Map<String, String> weixinPreorderMap = getWeiXinPreOrder(request, mode, notifyUrl, payOrder); // 获取预付订单
			if (weixinPreorderMap != null) {
				resultMap.put("appId", weixinPreorderMap.get("appid").toString()); // APPID
				// The timestamp comes from the config, not from the gateway reply.
				resultMap.put("timeStamp", PaymentConfig.getInstance().getApiWeixinTimeStamp()); // 时间戳
				resultMap.put("nonceStr", weixinPreorderMap.get("nonce_str")); // 随机数
				resultMap.put("package", "prepay_id=" + weixinPreorderMap.get("prepay_id")); // prepayId
				resultMap.put("signType", PaymentConfig.getInstance().getSignType()); // signType
				// The signature covers only the five fields put so far; paySign is added
				// afterwards, so it is not part of what it signs.
				String paySign = PaymentConfig.getInstance().getSignStr(resultMap);
				resultMap.put("paySign", paySign);
			}
			// NATIVE mode also returns code_url and an HTML snippet whose script points an img at
			// preurl's dopayqr path, with code_url as the query value.
			if (mode.equalsIgnoreCase(ModeEnum.NATIVE.name)) {
				resultMap.put("code_url", weixinPreorderMap.get("code_url")); // 二维码链接
				String url = params.getPreurl() + "pay/weixin/dopayqr?codeurl=" + weixinPreorderMap.get("code_url");
				StringBuffer sb = new StringBuffer();
				sb.append("<img id='tempContainer' src='' />");
				sb.append("<script>document.getElementById('tempContainer').src='" + url + "';</script>");
				resultMap.put("html", sb.toString());
			}
		} catch (Exception e) {
			// Any failure is only logged, and the map built so far is returned.
			logger.error("处理微信 订单状态失败", e);
		}
		return resultMap;
	}

	/**
	 * 微信预下单方法
	 * 
	 * @param request
	 * @param mode
	 * @param notifyUrl
	 * @param payOrder
	 * @return
	 */
	private Map<String, String> getWeiXinPreOrder(HttpServletRequest request, String mode, String notifyUrl, PayOrder payOrder) {
		// Every field is added to readySignMap before the sign at 107 is computed, because the
		// signature covers all fields present at that moment.
		PaymentConfig config = PaymentConfig.getInstance();
		Map<String, String> readySignMap = new HashMap<String, String>();
		Map<String, String> resultMap = new HashMap<String, String>();
		readySignMap.put("appid", config.getApiWeixinAppId()); // 公众号id
		readySignMap.put("mch_id", config.getApiWeixinMchId()); // 商户号
		readySignMap.put("device_info", "WEB");
		readySignMap.put("body", config.getApiWeixinBody());// 商品描述
		readySignMap.put("out_trade_no", payOrder.getId().toString());// 商家订单号
		// Per this class's refund note, Weixin amounts are in fen, so total_fee is the stored
		// money unchanged.
		readySignMap.put("total_fee", payOrder.getMoney().toString());
		readySignMap.put("spbill_create_ip", request.getRemoteAddr());// 发起交易的IP地址
		readySignMap.put("notify_url", notifyUrl);
		// trade_type is the mode upper-cased, for example "native" becomes "NATIVE"; only JSAPI
		// also sends openid, taken from the order's payaccount.
		readySignMap.put("trade_type", mode.toUpperCase());// 交易类型 NATIVE、JSAPI
		if (mode.equalsIgnoreCase(ModeEnum.JSAPI.name)) {
			readySignMap.put("openid", payOrder.getPayaccount());
		}
		readySignMap.put("nonce_str", config.getApiWeixinNonceStr()); // 随机字符串
		try {
			// If signing throws SDKRuntimeException, the request is still built and posted without
			// a sign field.
			readySignMap.put("sign", config.getSignStr(readySignMap));
		} catch (SDKRuntimeException e) {
			logger.error("生成微信预订单签名失败" + e.getMessage());
		}
		// 将其转换成xml
		String xmlInfo = XMLParser.getXmlStrFromMap(readySignMap);
		logger.info("requestxmlInfo：" + xmlInfo);
		String postResult = HttpRequest.sendPost(config.getWeixinPreorderUrl(), xmlInfo);
		logger.info("postResutl: " + postResult);
		try {
			// If parsing fails, the empty map made at 92 is returned, not null.
			resultMap = XMLParser.parseXml(postResult);
		} catch (Exception e) {
			logger.info("获取微信预订单xmlstr 转换Map<String, String>失败: " + e.getMessage());
		}
		return resultMap;
	}

	/**
	 * 微信支付通知
	 * */
	@Override
	@Transactional
	public String payNotify(HttpServletRequest request) {
		// The string returned is the reply body for the gateway; it stays "FAIL" unless
		// verification and handling both succeed.
		String result = "FAIL"; // 最终返回微信的参数
		int status = PayOrder.STATUS_FAIL;
		Map<String, String> requestParams = null;
		try {
			String xmlinfo = HttpRequest.requestToString(request);
			logger.info("支付回调通知:" + xmlinfo);
			requestParams = XMLParser.parseXml(xmlinfo);
		} catch (Exception e) {
			logger.error("处理 微信payNotify xml信息失败");
			// A body that cannot be parsed returns FAIL without touching any order.
			return result;
		}
		// If weixinVerify fails, no order is updated and FAIL is returned.
		boolean flag = weixinVerify(requestParams);
		if (flag) { // 验签成功
			boolean resultflag = handleWeiXinNotify(requestParams); // 处理支付通知
			if (resultflag) {
				result = "SUCCESS";
				status = PayOrder.STATUS_SUCCESS;
			}
			// After verification the order is updated even when handleWeiXinNotify returned false,
			// with STATUS_FAIL, and notifyService gets the same status; the whole method runs in
			// one transaction.
			Object payorderid = requestParams.get("out_trade_no");
			PayOrder payOrder = updatePayOrder(payorderid, status, requestParams.get("transaction_id").toString(), true);
			notifyService.apiWeixinPayNotify(payOrder, status);
		}
		return result;
	}

	/**
	 * 微信退款
	 * */
	@Override
	public Map<String, String> refundOrder(Map<String, Object> param) {
		// Both values are parsed from their string form, so a missing key becomes "null" and
		// throws NumberFormatException.
		long workid = Long.valueOf(String.valueOf(param.get("workid")));
		long userid = Long.valueOf(String.valueOf(param.get("userid")));
		return refundOrder(workid, userid);
	}
	
	/**
	 * 微信退款 微信的所有接口的金额，单位都是分
	 * 
	 * @param workid
	 * @param userid
	 */
	public Map<String, String> refundOrder(long workid, long userid) {
		// Only a successful user payment for this work id can be refunded; without one a
		// RuntimeException is thrown before any request is sent.
		PayOrder zhifuOrder = payOrderService.getSuccessPayOrderByWorkid(workid, PayOrder.PAYPRODUCT_WEIXIN, PayOrder.TYPE_USERPAY);
		if (zhifuOrder == null) {
			throw new RuntimeException("微信退款参数->该微信支付订单不存在，或者订单尚未支付成功");
		}
		// 创建退款单
		PayOrder refundOrder = new PayOrder(IdWorkerUtil.getId(), PayOrder.PAYPRODUCT_WEIXIN, PayOrder.TYPE_REFUNDTOUSER, workid, zhifuOrder.getMoney() * -1, "", userid);
		PaymentConfig config = PaymentConfig.getInstance();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("appid", config.getApiWeixinAppId());
		paramMap.put("mch_id", config.getApiWeixinMchId());
		paramMap.put("nonce_str", config.getApiWeixinNonceStr());
		// The Weixin transaction id stored as outtradeno is used when present; otherwise the own
		// order id is sent as out_trade_no, since one of the two is required.
		if (StringUtils.isEmpty(zhifuOrder.getOuttradeno())) {
			paramMap.put("out_trade_no", String.valueOf(zhifuOrder.getId())); // 商户订单号 out_trade_no和transaction_id必填一个
		} else {
			paramMap.put("transaction_id", zhifuOrder.getOuttradeno()); // 微信订单号
		}
		// The refund order's id is generated before the request and sent as out_refund_no.
		paramMap.put("out_refund_no", String.valueOf(refundOrder.getId())); // 商户退款单号
		paramMap.put("total_fee", String.valueOf(zhifuOrder.getMoney())); // 总金额
		paramMap.put("refund_fee", String.valueOf(zhifuOrder.getMoney())); // 退款金额
		paramMap.put("op_user_id", config.getApiWeixinMchId());
		try {
			paramMap.put("sign", config.getSignStr(paramMap));
		} catch (SDKRuntimeException e) {
			logger.error("生成微信预订单签名失败" + e.getMessage());
		}
		String xmlInfo = XMLParser.getXmlStrFromMap(paramMap);
		logger.info("微信退款请求参数：" + xmlInfo);
		Map<String, String> refunded = new HashMap<>();
		try {
			HttpsRequest request = new HttpsRequest(config.getApiWeixinCertLocalPath(), config.getApiWeixinCertPassword());
			String result = request.post(config.getWeixinRefundUrl(), xmlInfo, config.getApiWeixinCertLocalPath(), config.getApiWeixinCertPassword());
			logger.info("微信退款响应结果：" + result);
			Map<String, String> resultMap = null;
			if (result != null && !"".equals(result)) {
				resultMap = XMLParser.parseXml(result);
			}
			// code starts as "fail" and becomes "success" only when result_code is SUCCESS;
			// otherwise err_code_des is returned as message.
			refunded.put("code", "fail");
			if ("SUCCESS".equals(resultMap.get("result_code"))) {
				refundOrder.setStatus(PayOrder.STATUS_SUCCESS);
				refunded.put("code", "success");
				refundOrder.setOuttradeno(resultMap.get("transaction_id"));
			} else {
				refundOrder.setStatus(PayOrder.STATUS_FAIL);
				refunded.put("message", resultMap.get("err_code_des"));
			}
			// notifyService is called before the refund order is saved; if an exception is thrown
			// before this point, nothing is saved and only message is set.
			refundOrder.setUpdatetime(new Date());
			notifyService.apiWeixinRefundNotify(refundOrder);
			payOrderService.savePayOrder(refundOrder);
		} catch (Exception e) {
			logger.info("微信退款请求异常：", e);
			refunded.put("message", e.getMessage());
		}
		return refunded;
	}

}
