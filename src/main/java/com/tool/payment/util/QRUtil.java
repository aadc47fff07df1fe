/*
 * Renders QR codes as PNGs with zxing, optionally with a logo in the centre, and writes them to a
 * file, an InputStream or an HTTP response. Each public createQRcode encodes the contents into a
 * width-by-width BitMatrix with UTF-8 and a margin of 1. It then calls a writeTo method, which
 * paints the matrix through toBufferedImage. When a logo path is given, toBufferedImage calls
 * addLogo, which loads the logo from a URL or else a local file, scales it to 100 px wide and
 * draws it centred.
 */
package com.tool.payment.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成带logo的二维码
 */
public class QRUtil {
	// 二维码颜色
	private static final int BLACK = 0xFF000000;
	/**
	 * Colours are ARGB ints with full alpha, to match the TYPE_INT_ARGB image.
	 */
	private static final int WHITE = 0xFFFFFFFF;

	private static final Logger logger = LoggerFactory.getLogger(QRUtil.class);

	/**
	 * 生成带logo的二维码 输出二维码到指定的 文件路径
	 * 
	 * @param contents 内容
	 * @param file 输出的文件路径
	 * @param logo
	 * @param width
	 */
	public static void createQRcode(String contents, String file, String logo, int width) {
		// Errors are only printed, so the caller cannot tell whether the file was written.
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// MARGIN is counted in modules, so the quiet zone around the code is one module wide.
			hints.put(EncodeHintType.MARGIN, 1);
			// 生成二维码
			BitMatrix bitMatrix = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, width, hints);
			writeToFile(bitMatrix, "png", file, logo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 生成二维码 输出为输入流
	 * 
	 * @param contents
	 * @param logo
	 * @param width
	 * @return
	 */
	public static InputStream createQRcode(String contents, String logo, int width) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.MARGIN, 1);
			// 生成二维码
			BitMatrix bitMatrix = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, width, hints);
			// Returns null if encoding or rendering fails.
			return writeToInputStream(bitMatrix, "png", logo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 生成二维码 输出到指定的 response 流
	 * 
	 * @param contents
	 * @param logo
	 * @param width
	 * @param response
	 */
	public static void createQRcode(String contents, String logo, int width, HttpServletResponse response) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.MARGIN, 1);
			// 生成二维码
			BitMatrix bitMatrix = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, width, hints);
			writeToPage(bitMatrix, "png", logo, response);
		} catch (Exception e) {
			logger.info("e.message:" + e.getMessage());
			// On failure the response gets status 500 instead of an image.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
		}
	}

	// 输出到response
	private static void writeToPage(BitMatrix matrix, String format, String logo, HttpServletResponse response) throws IOException {
		BufferedImage image = toBufferedImage(matrix, logo);
		// The response stream is written but not closed here; the servlet container owns it.
		ImageIO.write(image, format, response.getOutputStream());
	}

	// 保存到文件
	private static void writeToFile(BitMatrix matrix, String format, String filepath, String logo) throws IOException {
		BufferedImage image = toBufferedImage(matrix, logo);
		ImageIO.write(image, format, new File(filepath));
	}

	// 输入流
	private static InputStream writeToInputStream(BitMatrix matrix, String format, String logo) {
		InputStream is = null;
		try {
			BufferedImage image = toBufferedImage(matrix, logo);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Writing goes through an ImageOutputStream, which is closed at 404 so its buffered
			// bytes reach baos before toByteArray is read.
			ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(baos);
			ImageIO.write(image, format, imageOutputStream);
			imageOutputStream.close();
			is = new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception e) {
			logger.info("生成二维码输入流失败", e);
		}
		// is stays null if rendering or writing failed.
		return is;
	}

	private static BufferedImage toBufferedImage(BitMatrix matrix, String logo) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// One pixel is painted per matrix cell, so the image has the matrix's size, which encode
		// sized to the requested width.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
			}
		}
		// A null logo gives the plain code; a logo that cannot be loaded also gives the plain
		// code, through addLogo's catch.
		if (logo != null) {
			return addLogo(image, logo);
		}
		return image;
	}

	/**
	 * 添加logo到二维码
	 * 
	 * @param qrcodeImage
	 * @param logopath
	 * @return
	 */
	private static BufferedImage addLogo(BufferedImage qrcodeImage, String logopath) {
		Graphics2D g = null;
		try {
			Image logoImage = zoomImage(logopath);
			// 插入Logo图片
			int deltaHeight = qrcodeImage.getHeight() - logoImage.getHeight(null);
			int deltaWidth = qrcodeImage.getWidth() - logoImage.getWidth(null);
			g = qrcodeImage.createGraphics();
			g.drawImage(logoImage, Math.round(deltaWidth / 2), Math.round(deltaHeight / 2), null);

		} catch (Exception e) {
			logger.info("生成带logo的二维码失败", e);
			// If neither read in zoomImage succeeds, the null image makes it throw, and this
			// returns the code without a logo.
			return qrcodeImage;
		} finally {
			// The Graphics2D is disposed on both the success and failure paths.
			if (g != null)
				g.dispose();
		}
		return qrcodeImage;
	}

	// 读取logo图片（先按URL，再按本地文件）并缩放
	private static Image zoomImage(String logopath) {
		BufferedImage logoImage = null;
		try {
			// The path is tried as a URL first; a plain path is not a valid URL, so its exception
			// sends control to the file read.
			logoImage = ImageIO.read(new URL(logopath));
		} catch (IOException e) {
			logger.info("读取图片失败", e);
			try {
				logoImage = ImageIO.read(new File(logopath));
			} catch (IOException e1) {
				logger.info("读取图片失败", e1);
			}
		}
		// The logo is scaled to 100 px wide and keeps its aspect ratio, for example 200x150
		// becomes 100x75.
		int logoWigth = 100;// logo大小
		int logoHeight = logoImage.getHeight(null) * logoWigth / logoImage.getWidth(null);
		Image image = logoImage.getScaledInstance(logoWigth, logoHeight, Image.SCALE_SMOOTH);
		return image;
	}

	/**
	 * Writes a 500 px sample code with a logo to local paths.
	 */
	public static void main(String[] args) {
		String file = "D://test16" + ".png";
		String logopath = "D://test1" + ".png";
		String msg = "http://www.baidu.com";
		QRUtil.createQRcode(msg, file, logopath, 500);
	}
}
