/*
 * Drives the Alipay flow through MockMvc in the full Spring context. One test asks for a pay form
 * and checks the stored order and the form's fields and signature; the other creates an order
 * through ProxyService and posts notifications with good and bad signs and statuses. The sign
 * helper recomputes the signature on its own from the key in payment.properties, and order reads
 * the payorder row straight from the database, so each test needs its own workid.
 */
package com.tool.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.tool.payment.model.PayParams;
import com.tool.payment.service.ProxyService;
import com.tool.payment.util.ToolProperties;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

/**
 * The Alipay jobs through the Spring context.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AlipayPaymentTest {

	/**
	 * Read once for the class, so the expected signatures follow whatever key payment.properties
	 * holds.
	 */
	private static final String KEY = new ToolProperties("payment.properties").getProperty("alipay.key");

	@Autowired
	private MockMvc mvc;

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private ProxyService proxyService;

	/** Lowercase MD5 of the sorted key=value pairs, but sign and sign_type, followed by the key. */
	private static String sign(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		new TreeMap<String, String>(params).forEach((k, v) -> {
			// Skips both sign and sign_type; unlike AlipaySubmit, empty values are not dropped, so
			// every param given here must be non-empty.
			if (!k.startsWith("sign")) {
				sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(v);
			}
		});
		return DigestUtils.md5DigestAsHex(sb.append(KEY).toString().getBytes(StandardCharsets.UTF_8));
	}

	private Map<String, Object> order(long workid) {
		// queryForMap throws unless exactly one row matches, so no two orders in these tests may
		// share a workid.
		return jdbc.queryForMap("select * from payorder where workid = ?", workid);
	}

	private String notify(String orderId, String tradeStatus, boolean goodSign) throws Exception {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("out_trade_no", orderId);
		// A fixed prefix plus the order id, so the stored outtradeno can be checked against it at
		// the end.
		params.put("trade_no", "2026121222001" + orderId);
		params.put("trade_status", tradeStatus);
		params.put("sign_type", "MD5");
		// A bad sign is the good one in uppercase: the same digest in different text, which the
		// case-sensitive comparison rejects.
		params.put("sign", goodSign ? sign(params) : sign(params).toUpperCase());
		MockHttpServletRequestBuilder request = post("/notify/alipay/native");
		params.forEach((name, value) -> request.param(name, value));
		return mvc.perform(request).andReturn().getResponse().getContentAsString().trim();
	}

	@Test
	void orderIsStoredAndAnswersASignedForm() throws Exception {
		// money is in cents, so 1999 must show up as total_fee 19.99.
		String html = mvc.perform(get("/pay/alipay/dopay?mode=native&money=1999&workid=301&userid=3")).andReturn().getResponse().getContentAsString();
		Map<String, String> form = new TreeMap<String, String>();
		// Collects the hidden inputs by name; values are taken as they appear, HTML-escaped, in
		// the page.
		Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			form.put(m.group(1), m.group(2));
		}
		Map<String, Object> order = order(301);
		assertEquals(2, order.get("payproduct"));
		assertEquals(String.valueOf(order.get("id")), form.get("out_trade_no"));
		assertEquals("19.99", form.get("total_fee"));
		assertEquals("http://localhost/notify/alipay/native", form.get("notify_url"));
		assertEquals("seller@example.com", form.get("seller_email"));
		assertEquals(sign(form), form.get("sign"));
	}

	@Test
	void notificationMarksTheOrderPaidOnlyWithAGoodSignAndAPaidStatus() throws Exception {
		proxyService.createOrder(new PayParams("alipay", "native", 1999, 302, 3L, null, "http://localhost/"), new MockHttpServletRequest());
		String id = String.valueOf(order(302).get("id"));
		// A bad sign is answered fail; a good sign with an unpaid status is answered success but
		// leaves status at 1; only TRADE_SUCCESS with a good sign moves it to 2 and stores
		// trade_no.
		assertEquals("fail", notify(id, "TRADE_SUCCESS", false));
		assertEquals("success", notify(id, "WAIT_BUYER_PAY", true));
		assertEquals(1, order(302).get("status"));
		assertEquals("success", notify(id, "TRADE_SUCCESS", true));
		assertEquals(2, order(302).get("status"));
		assertEquals("2026121222001" + id, order(302).get("outtradeno"));
	}
}
