/*
 * Numeric helpers: a null-or-zero test, and conversions between fen and yuan done with BigDecimal
 * on the value's string form.
 */
package com.tool.payment.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberUtils {

	public static boolean isEmpty(Number number) {
		// null, and any value whose double is 0 (0, 0L, 0.0), counts as empty.
		if (number == null || number.doubleValue() == 0) {
			return true;
		}
		return false;
	}

	public static boolean isNotEmpty(Number number) {
		return !isEmpty(number);
	}

	/**
	 * 将分转换成元
	 * 
	 * @param cent
	 * @return
	 */
	public static String fen2yuan(Object cent) {
		if (cent == null) {
			return "0.00";
		}
		// For example, 1234 becomes 12.34 and is formatted as "12.34"; null gives "0.00".
		BigDecimal bigDec = new BigDecimal(String.valueOf(cent)).divide(new BigDecimal(100));
		DecimalFormat df = new DecimalFormat("#0.00");
		String yuan = df.format(bigDec);
		return yuan;
	}

	/**
	 * 将 元 转换成分
	 * 
	 * @param fen
	 * @return
	 */
	public static Integer yuan2fen(Object fen) {
		if (fen == null) {
			return 0;
		}
		// For example, "12.345" becomes 1234.5 and rounds HALF_UP to 1235; a result beyond the int
		// range makes intValueExact throw ArithmeticException.
		return new BigDecimal(String.valueOf(fen)).multiply(new BigDecimal("100")).setScale(0, RoundingMode.HALF_UP).intValueExact();

	}



}
