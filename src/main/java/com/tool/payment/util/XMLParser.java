/*
 * Converts between a flat map and a one-level XML message: getXmlStrFromMap writes each entry as a
 * child of <xml>, and parseXml reads each child element of the root back as name and text.
 */
package com.tool.payment.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 微信支付接口的xml报文与Map互转
 */
public class XMLParser {

	/**
	 * <xml><key>value</key>...</xml>, each value in CDATA so that / and & stay as they are.
	 */
	public static String getXmlStrFromMap(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Neither keys nor values are escaped, so keys must be valid XML element names and
			// values must not contain ]]>.
			sb.append("<").append(entry.getKey()).append("><![CDATA[").append(entry.getValue()).append("]]></")
					.append(entry.getKey()).append(">");
		}
		return sb.append("</xml>").toString();
	}

	/**
	 * The root element's children and their text; throws on bad xml.
	 */
	public static Map<String, String> parseXml(String xml) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Whitespace text between elements is skipped; only elements become entries.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// getTextContent joins all nested text, so a nested element collapses into its
				// text, and a repeated name keeps the last value.
				map.put(node.getNodeName(), node.getTextContent());
			}
		}
		return map;
	}
}
