/*
 * Exercises the WeChat Pay flows through MockMvc in the full Spring context, with a WeixinPayStub
 * process started before all tests and stopped after them. Orders are created over HTTP or through
 * ProxyService, read back from payorder by workid and type, and fed signed XML notifications.
 * payOrderService is a Mockito spy so that one test can make its update fail. Each test uses its
 * own workid, as order() expects exactly one matching row.
 */
package com.tool.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.reset;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tool.payment.model.PayParams;
import com.tool.payment.service.PayOrderService;
import com.tool.payment.service.ProxyService;
import com.tool.payment.util.QRUtil;
import com.tool.payment.util.ToolProperties;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.DigestUtils;

/**
 * The WeChat Pay jobs through the Spring context, against the gateway stand-in in stubs/.
 */
@SpringBootTest
@AutoConfigureMockMvc
class WeixinPaymentTest {

	/**
	 * The same partner key is passed to the stub process, so the service, the stub and this test
	 * all sign with it.
	 */
	private static final String KEY = new ToolProperties("payment.properties").getProperty("api.weixin.partnerkey");

	private static Process stub;

	@Autowired
	private MockMvc mvc;

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private ProxyService proxyService;

	@SpyBean
	private PayOrderService payOrderService;

	@BeforeAll
	static void startStub() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Runs the stub as a single-file source program on port 18091 with the java of the running
		// JVM; stderr is merged into stdout so its first line can be read.
		stub = new ProcessBuilder(java, "stubs/WeixinPayStub.java", "18091", KEY).redirectErrorStream(true).start();
		// Blocks until the stub prints a line; if it exits or prints something else first, every
		// test in the class fails here.
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		assertTrue(line != null && line.contains("listening"), line);
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
	}

	private static String sign(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Unlike the stub's sign, empty values are not skipped and sign must not be in the map
		// yet; every value here is non-empty, so both give the same digest.
		new TreeMap<String, String>(params).forEach((k, v) -> sb.append(k).append('=').append(v).append('&'));
		return DigestUtils.md5DigestAsHex(sb.append("key=").append(KEY).toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
	}

	private Map<String, Object> order(long workid, int type) {
		return jdbc.queryForMap("select * from payorder where workid = ? and type = ?", workid, type);
	}

	private long createOrder(long workid) {
		proxyService.createOrder(new PayParams("weixin", "native", 100, workid, 3L, null, "http://localhost/"), new MockHttpServletRequest());
		// The row of type 100 is the payment; the refund test reads its refund as a row of type
		// 200.
		return (Long) order(workid, 100).get("id");
	}

	private String notify(String resultCode, long orderId, String transactionId, boolean goodSign) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("return_code", "SUCCESS");
		params.put("result_code", resultCode);
		params.put("out_trade_no", String.valueOf(orderId));
		params.put("transaction_id", transactionId);
		// A bad sign is the good one lowercased, differing only in letter case.
		String sign = goodSign ? sign(params) : sign(params).toLowerCase();
		StringBuilder xml = new StringBuilder("<xml>");
		// No CDATA here, so values must be plain XML text.
		params.forEach((k, v) -> xml.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
		xml.append("<sign>").append(sign).append("</sign></xml>");
		return mvc.perform(post("/notify/weixin/native").contentType(MediaType.TEXT_XML).content(xml.toString())).andReturn()
				.getResponse().getContentAsString().trim();
	}

	@Test
	void nativeOrderIsStoredAndAnswersTheQrPage() throws Exception {
		String html = mvc.perform(get("/pay/weixin/dopay?mode=native&money=100&workid=201&userid=3")).andReturn().getResponse().getContentAsString();
		// The native page links to dopayqr with the code_url the stub builds from its prepay_id,
		// which starts with wx.
		assertTrue(html.contains("'http://localhost/pay/weixin/dopayqr?codeurl=weixin://wxpay/bizpayurl?pr=wx"), html);
		Map<String, Object> order = order(201, 100);
		assertEquals(1, order.get("payproduct"));
		// Still 1, the value before any notification.
		assertEquals(1, order.get("status"));
	}

	@Test
	void jsapiOrderAnswersSignedPayParameters() throws Exception {
		String json = mvc.perform(get("/pay/weixin/notview?mode=jsapi&money=100&workid=202&userid=3&openid=oUser202")).andReturn().getResponse()
				.getContentAsString();
		@SuppressWarnings("unchecked")
		Map<String, String> result = new ObjectMapper().readValue(json, Map.class);
		assertTrue(result.get("package").startsWith("prepay_id=wx"), json);
		// paySign is taken out before re-signing, since the sign helper would otherwise hash it
		// too.
		String paySign = result.remove("paySign");
		assertEquals(sign(result), paySign);
		// The openid from the request is stored as the order's payaccount.
		assertEquals("oUser202", order(202, 100).get("payaccount"));
	}

	@Test
	void qrCodeReadsBackAsTheCodeUrl(@TempDir Path cache) throws Exception {
		String codeurl = "weixin://wxpay/bizpayurl?pr=wx123abc";
		byte[] png = mvc.perform(get("/pay/weixin/dopayqr?codeurl=" + codeurl)).andReturn().getResponse().getContentAsByteArray();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(500, image.getWidth());
		int[] pixels = image.getRGB(0, 0, 500, 500, null, 0, 500);
		// ZXing decodes the pixels, so the test checks the encoded text and not just the image
		// size.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(500, 500, pixels)));
		assertEquals(codeurl, new QRCodeReader().decode(bitmap).getText());
		// the stream form closes its image cache
		ImageIO.setCacheDirectory(cache.toFile());
		try {
			assertEquals(500, ImageIO.read(QRUtil.createQRcode(codeurl, null, 500)).getWidth());
			assertEquals(0, cache.toFile().list().length);
		} finally {
			// Restores the default cache directory for the other tests in this JVM.
			ImageIO.setCacheDirectory(null);
		}
	}

	@Test
	void missingSettingsFileIsAnError() {
		// ToolProperties fails in its constructor, with an unchecked exception, when the file is
		// missing.
		assertThrows(RuntimeException.class, () -> new ToolProperties("missing.properties"));
	}

	@Test
	void notificationWithAGoodSignMarksTheOrderPaid() throws Exception {
		long id = createOrder(203);
		// A lowercased sign is answered FAIL, and so is a good sign whose result_code is FAIL.
		assertEquals("FAIL", notify("SUCCESS", id, "4200000203", false));
		assertEquals("FAIL", notify("FAIL", id, "4200000203", true));
		// an order update that fails on its retry too is not answered as handled
		doThrow(new OptimisticLockingFailureException("busy")).when(payOrderService).updatePayOrder(any());
		// The exception comes out of MockMvc instead of an answer.
		assertThrows(Exception.class, () -> notify("SUCCESS", id, "4200000203", true));
		// reset makes the spy call the real service again for the rest of the test.
		reset(payOrderService);
		// A bad sign is refused, and after all the failures above the order is still at status 1.
		assertEquals("FAIL", notify("NOTPAY", id, "4200000203", false));
		assertEquals(1, order(203, 100).get("status"));
		assertEquals("SUCCESS", notify("SUCCESS", id, "4200000203", true));
		// a repeated notification finds the order handled already
		assertEquals("SUCCESS", notify("SUCCESS", id, "4200000203", true));
		Map<String, Object> order = order(203, 100);
		// Status 2 and the transaction_id as outtradeno, though the success was notified twice.
		assertEquals(2, order.get("status"));
		assertEquals("4200000203", order.get("outtradeno"));
	}

	@Test
	void refundOfAPaidOrderIsStored() throws Exception {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("product", "weixin");
		param.put("mode", "native");
		param.put("workid", 204);
		param.put("userid", 3);
		// Before any payment the refund throws with a not-yet-paid message.
		RuntimeException e = assertThrows(RuntimeException.class, () -> proxyService.refundOrder(param, null));
		assertTrue(e.getMessage().contains("尚未支付成功"));
		// Pays the order through a good notification so that the refund can proceed.
		notify("SUCCESS", createOrder(204), "4200000204", true);
		assertEquals("success", proxyService.refundOrder(param, null).get("code"));
		Map<String, Object> refund = order(204, 200);
		// The refund is stored as its own row of type 200 with the negative amount, status 2 and
		// the payment's transaction_id.
		assertEquals(-100, refund.get("money"));
		assertEquals(2, refund.get("status"));
		assertEquals("4200000204", refund.get("outtradeno"));
	}
}
