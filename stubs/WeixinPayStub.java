/*
 * Stand-in for the WeChat Pay merchant API, which can't be reached here: a small HTTP server on
 * loopback that answers POST /pay/unifiedorder and /secapi/pay/refund. It checks each request's
 * MD5 sign with the partner key and answers with values computed from the request, signed the
 * same way. It sends no payment notifications.
 *
 * Start: java stubs/WeixinPayStub.java PORT PARTNERKEY
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeixinPayStub {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static String partnerKey;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		partnerKey = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/pay/unifiedorder", exchange -> answer(exchange, WeixinPayStub::unifiedOrder));
		// Served over plain HTTP with no client certificate check in this stub, unlike the real
		// /secapi/pay/refund, which requires the merchant's certificate.
		server.createContext("/secapi/pay/refund", exchange -> answer(exchange, WeixinPayStub::refund));
		server.start();
		System.out.println("WeixinPayStub listening on 127.0.0.1:" + port);
	}

	private static Map<String, String> unifiedOrder(Map<String, String> req) {
		require(req, "appid", "mch_id", "nonce_str", "body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url", "trade_type");
		if ("JSAPI".equals(req.get("trade_type"))) {
			require(req, "openid");
		}
		Map<String, String> res = success(req);
		res.put("prepay_id", "wx" + random(30));
		res.put("trade_type", req.get("trade_type"));
		if ("NATIVE".equals(req.get("trade_type"))) {
			res.put("code_url", "weixin://wxpay/bizpayurl?pr=" + res.get("prepay_id"));
		}
		return res;
	}

	private static Map<String, String> refund(Map<String, String> req) {
		require(req, "appid", "mch_id", "nonce_str", "out_refund_no", "total_fee", "refund_fee", "op_user_id");
		if (isEmpty(req.get("transaction_id")) && isEmpty(req.get("out_trade_no"))) {
			throw new IllegalArgumentException("transaction_id or out_trade_no is required");
		}
		Map<String, String> res = success(req);
		if (Long.parseLong(req.get("refund_fee")) > Long.parseLong(req.get("total_fee"))) {
			res.put("result_code", "FAIL");
			res.put("err_code", "INVALID_REQUEST");
			res.put("err_code_des", "refund_fee is above total_fee");
			return res;
		}
		res.put("transaction_id", isEmpty(req.get("transaction_id")) ? "4200" + digits(24) : req.get("transaction_id"));
		if (!isEmpty(req.get("out_trade_no"))) {
			res.put("out_trade_no", req.get("out_trade_no"));
		}
		res.put("out_refund_no", req.get("out_refund_no"));
		res.put("refund_id", "5000" + digits(24));
		res.put("refund_fee", req.get("refund_fee"));
		return res;
	}

	private static Map<String, String> success(Map<String, String> req) {
		Map<String, String> res = new TreeMap<>();
		res.put("return_code", "SUCCESS");
		res.put("result_code", "SUCCESS");
		res.put("appid", req.get("appid"));
		res.put("mch_id", req.get("mch_id"));
		res.put("nonce_str", random(32));
		return res;
	}

	private static void answer(HttpExchange exchange, UnaryOperator<Map<String, String>> job) throws IOException {
		Map<String, String> res;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("POST only");
			}
			Map<String, String> req = parse(exchange.getRequestBody().readAllBytes());
			// Only the MD5 sign is checked and sign_type is ignored, unlike the real API, which
			// also accepts HMAC-SHA256 signs.
			if (!sign(req).equals(req.get("sign"))) {
				throw new IllegalArgumentException("sign is wrong");
			}
			res = job.apply(req);
			res.put("sign", sign(res));
		} catch (Exception e) {
			res = new TreeMap<>();
			res.put("return_code", "FAIL");
			res.put("return_msg", String.valueOf(e.getMessage()));
		}
		StringBuilder xml = new StringBuilder("<xml>");
		res.forEach((k, v) -> xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
		byte[] body = xml.append("</xml>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(byte[] xml) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml))
				.getDocumentElement().getChildNodes();
		Map<String, String> map = new TreeMap<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				map.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
			}
		}
		return map;
	}

	/** MD5 of the non-empty pairs but sign, sorted by key, joined with &, then &key=PARTNERKEY; uppercase hex. */
	private static String sign(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		new TreeMap<>(params).forEach((k, v) -> {
			if (!k.equals("sign") && !isEmpty(v)) {
				sb.append(k).append('=').append(v).append('&');
			}
		});
		byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.append("key=").append(partnerKey).toString().getBytes(StandardCharsets.UTF_8));
		return String.format("%032X", new BigInteger(1, md5));
	}

	private static void require(Map<String, String> req, String... keys) {
		for (String key : keys) {
			if (isEmpty(req.get(key))) {
				throw new IllegalArgumentException(key + " is required");
			}
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static String random(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(Integer.toString(RANDOM.nextInt(36), 36));
		}
		return sb.toString();
	}

	private static String digits(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}
}
