/*
 * Both methods write the order to the log as JSON through JsonUtils, which falls back to toString
 * instead of throwing, and answer the order's workid; nothing leaves the process.
 */
package com.tool.payment.service.impl;

import com.tool.payment.model.PayOrder;
import com.tool.payment.service.NotifyService;
import com.tool.payment.util.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 通知业务模块：业务模块不在本服务内，这里记录日志并返回业务id
 */
@Service
public class NotifyServiceImpl implements NotifyService {

	private static final Logger logger = LoggerFactory.getLogger(NotifyServiceImpl.class);

	/**
	 * An order that was handled already comes as null (a repeated notification): nothing to tell, 0.
	 */
	@Override
	public long apiWeixinPayNotify(PayOrder payorder, int payStatus) {
		logger.info("支付通知，status:" + payStatus + "，payorder:" + JsonUtils.objToJson(payorder));
		return payorder == null ? 0 : payorder.getWorkid();
	}

	@Override
	public long apiWeixinRefundNotify(PayOrder payorder) {
		logger.info("退款通知，payorder:" + JsonUtils.objToJson(payorder));
		// Requires a non-null order: after the log line, a null one ends in NullPointerException
		// at getWorkid.
		return payorder.getWorkid();
	}
}
