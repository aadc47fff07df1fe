/*
 * Exposes order endpoints under pay/{product}: dopay and notview both read the mode parameter and
 * pass product, mode and request to ProxyService.createOrder, differing only in how the result
 * reaches the client, while dopayqr streams a QR image for a code URL. Each endpoint sets a
 * wildcard Access-Control-Allow-Origin header first.
 */
package com.tool.payment.controller;

import com.tool.payment.enums.ModeEnum;
import com.tool.payment.service.ProxyService;
import com.tool.payment.util.QRUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 支付接口控制类
 */
@Controller
@RequestMapping("pay/{product}")
public class PayController {
	
	@Autowired
	private ProxyService proxyService;
	
	/**
	 * Only native mode writes result["html"] into the response body. Other modes create the order
	 * and return no body, as does a request without the mode parameter.
	 */
	@RequestMapping("dopay")
	public void dopay(@PathVariable("product")String product,HttpServletRequest request,HttpServletResponse response) throws IOException{
		// 允许所有域名或服务器url访问
		response.setHeader("Access-Control-Allow-Origin", "*");
		String mode=request.getParameter("mode");
		Map<String, String> result=proxyService.createOrder(product,mode,request);
		// Comparing from the constant side keeps a missing mode from throwing; it just skips the
		// write.
		if(ModeEnum.NATIVE.name.equals(mode)){
			PrintWriter writer=response.getWriter();
			writer.write(result.get("html"));
			writer.close();
		}
	}
	
	@RequestMapping("notview")
	@ResponseBody
	public Map<String,String> notview(@PathVariable("product")String product,HttpServletRequest request,HttpServletResponse response){
		// 允许所有域名或服务器url访问
		response.setHeader("Access-Control-Allow-Origin", "*");
		String mode=request.getParameter("mode");
		Map<String, String> result=proxyService.createOrder(product,mode,request);
		// The whole map is returned for @ResponseBody to serialize, whatever the mode.
		return result;
	}
	
	@RequestMapping("dopayqr")
	public void doPayQR(String codeurl,HttpServletResponse response){
		response.setHeader("Access-Control-Allow-Origin", "*");
		// codeurl is bound from the request parameter of the same name and passed, with the
		// response, to QRUtil.
		QRUtil.createQRcode(codeurl, null, 500, response);
	}

}
