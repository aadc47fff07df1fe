/*
 * Keeps pay orders in the payorder table through JdbcTemplate: an insert for new orders, a lookup
 * by id, a lookup of the newest paid order for a workid, and a versioned update for status
 * changes. Both lookups map columns onto PayOrder properties by name and give the first row or
 * null. The update matches the caller's version against the stored one, so callers must pass the
 * version they read; a concurrent change then throws instead of being overwritten.
 */
package com.tool.payment.service.impl;

import com.tool.payment.model.PayOrder;
import com.tool.payment.service.PayOrderService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 支付订单服务，存于payorder表
 */
@Service
public class PayOrderServiceImpl implements PayOrderService {

	/**
	 * Shared by every query; BeanPropertyRowMapper matches columns to PayOrder setters by name, so
	 * a column with no matching property is not read.
	 */
	private static final BeanPropertyRowMapper<PayOrder> ROW_MAPPER = new BeanPropertyRowMapper<PayOrder>(PayOrder.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Override
	public void savePayOrder(PayOrder payOrder) {
		// The version is stored exactly as set on the object, and the update below only succeeds
		// when it is passed back unchanged; the test expects version 1 after one update.
		jdbcTemplate.update("insert into payorder (id, createtime, version, payproduct, status, type, workid, money, payaccount, operateid, updatetime, outtradeno)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", payOrder.getId(), payOrder.getCreatetime(), payOrder.getVersion(),
				payOrder.getPayproduct(), payOrder.getStatus(), payOrder.getType(), payOrder.getWorkid(), payOrder.getMoney(),
				payOrder.getPayaccount(), payOrder.getOperateid(), payOrder.getUpdatetime(), payOrder.getOuttradeno());
	}

	/**
	 * The id as it comes: a Long, or the String out_trade_no of a notification.
	 */
	@Override
	public PayOrder getPayOrderById(Object payOrderId) {
		return first(jdbcTemplate.query("select * from payorder where id = ?", ROW_MAPPER, payOrderId));
	}

	/**
	 * 按版本号修改状态、外部订单号和更新时间，版本号加一；版本不符（订单已被修改）时抛出异常
	 */
	@Override
	public void updatePayOrder(PayOrder payOrder) {
		int rows = jdbcTemplate.update("update payorder set status = ?, outtradeno = ?, updatetime = ?, version = version + 1 where id = ? and version = ?",
				payOrder.getStatus(), payOrder.getOuttradeno(), payOrder.getUpdatetime(), payOrder.getId(), payOrder.getVersion());
		// No order with this id also gives zero rows, and it is reported the same way.
		if (rows == 0) {
			throw new OptimisticLockingFailureException("支付订单已被修改，id:" + payOrder.getId() + "，version:" + payOrder.getVersion());
		}
	}

	@Override
	public PayOrder getSuccessPayOrderByWorkid(long workid, Integer payType, Integer payObjType) {
		// With several paid orders for one workid, product and type, ordering by createtime
		// descending makes the newest one win.
		return first(jdbcTemplate.query("select * from payorder where workid = ? and payproduct = ? and type = ? and status = ? order by createtime desc",
				ROW_MAPPER, workid, payType, payObjType, PayOrder.STATUS_SUCCESS));
	}

	private static PayOrder first(List<PayOrder> list) {
		return list.isEmpty() ? null : list.get(0);
	}
}
