/*
 * Loads a named properties file when constructed, trying the confPath directory first and then the
 * classpath root; if neither opens or loading fails, a RuntimeException is thrown. The getters
 * return the stored string, or "" or a caller default when a key is absent.
 */
package com.tool.payment.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.UrlResource;

public class ToolProperties extends Properties {

	private static final long serialVersionUID = 7889963496875417859L;
	private static final Logger logger = LoggerFactory.getLogger(ToolProperties.class);
	// 配置文件所在目录
	public static String confPath = "file:/datum/data/conf/";

	public ToolProperties(String name) {
		FileInputStream fis = null;
		try {
			fis = getFileInputStream(name);
			if (fis == null) {
				// A null stream means both locations failed; this exception is caught at 507 and
				// rethrown wrapped, with it as the cause.
				throw new RuntimeException("支付读取配置文件失败");
			}
			load(fis);
		} catch (Exception e) {
			throw new RuntimeException("支付读取配置文件错误", e);
		} finally {
			// The stream is closed after loading, and a failure to close is ignored.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// 先从配置目录读取，失败时从classpath根目录读取
	private FileInputStream getFileInputStream(String name) {
		String realPath = null;
		FileInputStream fis = null;
		try {
			UrlResource urlResource = new UrlResource(confPath + name);
			// A missing file makes the FileInputStream constructor throw, which sends control to
			// the classpath fallback.
			realPath = urlResource.getFile().getAbsolutePath();
			fis = new FileInputStream(new File(realPath));
		} catch (Exception e1) {
			logger.info("支付读取配置文件错误1:" + realPath);
			try {
				// name is appended directly to the classpath root path, which relies on that path
				// ending in a separator.
				realPath = ToolProperties.class.getClassLoader().getResource("").toURI().getPath();
				fis = new FileInputStream(new File(realPath + name));
			} catch (Exception e2) {
				logger.info("支付读取配置文件错误2:" + realPath + name);
			}
		}
		return fis;
	}

	public String getString(String key) {
		logger.debug(key);
		// A key with an empty value also returns "", so it cannot be told apart from an absent
		// key.
		if (this.getProperty(key) != null) {
			return this.getProperty(key);
		} else {
			return "";
		}
	}

	public String getString(String key, String defaultValue) {
		logger.debug(key);
		if (this.getProperty(key) != null) {
			return this.getProperty(key);
		} else {
			return defaultValue;
		}
	}

	public Integer getInt(String key, Integer defaultValue) {
		logger.debug(key);
		if (this.getProperty(key) != null) {
			// The value is parsed as-is, so a non-numeric value throws NumberFormatException
			// instead of returning the default.
			return Integer.valueOf(this.getProperty(key));
		} else {
			return defaultValue;
		}
	}

}
