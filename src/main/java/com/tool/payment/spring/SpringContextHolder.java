package com.tool.payment.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the application context so that code outside Spring's wiring can look beans up.
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

	/**
	 * Static so getBean works without an instance; it stays null until Spring calls
	 * setApplicationContext, and getBean before that throws NullPointerException.
	 */
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static <T> T getBean(Class<T> requiredType) {
		return applicationContext.getBean(requiredType);
	}
}
