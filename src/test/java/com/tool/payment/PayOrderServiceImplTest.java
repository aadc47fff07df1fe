/*
 * Checks PayOrderServiceImpl against the database in the full Spring context. save inserts an
 * order with a fresh IdWorkerUtil id and a given status; update writes a status change carrying
 * the version that was read. One test shows that a second update with the old version throws and
 * leaves the first in place, the other that the paid lookup filters on workid, product, type and
 * status together.
 */
package com.tool.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tool.payment.model.PayOrder;
import com.tool.payment.service.PayOrderService;
import com.tool.payment.util.IdWorkerUtil;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.OptimisticLockingFailureException;

@SpringBootTest
@AutoConfigureMockMvc
class PayOrderServiceImplTest {

	@Autowired
	private PayOrderService payOrderService;

	private PayOrder save(int payproduct, int type, long workid, int status) {
		PayOrder order = new PayOrder(IdWorkerUtil.getId(), payproduct, type, workid, 100, 3L);
		order.setStatus(status);
		payOrderService.savePayOrder(order);
		return order;
	}

	private PayOrder update(PayOrder read, int status, String outtradeno) {
		// A fresh object carrying only id, version, updatetime, status and outtradeno, the fields
		// updatePayOrder reads.
		PayOrder update = new PayOrder(read.getId());
		update.setVersion(read.getVersion());
		update.setUpdatetime(new Date());
		update.setStatus(status);
		update.setOuttradeno(outtradeno);
		payOrderService.updatePayOrder(update);
		return update;
	}

	@Test
	void updateOfAStaleVersionThrows() {
		PayOrder order = save(1, 100, 101, PayOrder.STATUS_NO);
		update(order, PayOrder.STATUS_SUCCESS, "T1");
		// order still holds the version from before the first update, which raised the stored one,
		// so this update matches no row.
		assertThrows(OptimisticLockingFailureException.class, () -> update(order, PayOrder.STATUS_FAIL, "T2"));
		// Looked up by the String form of the id, the form a notification's out_trade_no takes.
		PayOrder stored = payOrderService.getPayOrderById(String.valueOf(order.getId()));
		// Version 1 after one good update; the failed one changed nothing.
		assertEquals(1, stored.getVersion());
		assertEquals(PayOrder.STATUS_SUCCESS, stored.getStatus());
		assertEquals("T1", stored.getOuttradeno());
	}

	@Test
	void successLookupMatchesWorkidProductTypeAndPaidStatus() {
		// Three decoys each differ from the wanted order in one of status, type or payproduct.
		save(1, 100, 102, PayOrder.STATUS_NO);
		save(1, 200, 102, PayOrder.STATUS_SUCCESS);
		save(2, 100, 102, PayOrder.STATUS_SUCCESS);
		PayOrder paid = save(1, 100, 102, PayOrder.STATUS_SUCCESS);
		assertEquals(paid.getId(), payOrderService.getSuccessPayOrderByWorkid(102, 1, 100).getId());
		// No order has workid 103, so the lookup gives null.
		assertNull(payOrderService.getSuccessPayOrderByWorkid(103, 1, 100));
	}
}
