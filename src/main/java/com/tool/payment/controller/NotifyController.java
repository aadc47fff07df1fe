/*
 * Receives payment notifications under /notify/{product}/{mode}, hands the request to
 * ProxyService.payNotify and writes back whatever reply text it returns.
 */
package com.tool.payment.controller;

import com.tool.payment.service.ProxyService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 支付成功通知地址
 */
@Controller
@RequestMapping("/notify/{product}/{mode}")
public class NotifyController {
	
	@Autowired
	private ProxyService proxyService;

	@RequestMapping("")
	public String notify(@PathVariable("product")String product,@PathVariable("mode")String mode,HttpServletRequest request,HttpServletResponse response){
		String msg=proxyService.payNotify(product, mode, request);
		// A null or empty reply writes nothing; otherwise it is sent as UTF-8 plain text and
		// flushBuffer commits the response. An IOException is only printed, not rethrown.
		if(StringUtils.isNotEmpty(msg)){
			try {
				response.setContentType("text/plain");
				response.setCharacterEncoding("utf-8");
				response.getWriter().println(msg);
				response.flushBuffer();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

}
