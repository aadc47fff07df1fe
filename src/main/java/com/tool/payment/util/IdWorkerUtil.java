/*
 * The counter lives in synchronized static state, so ids are unique and increasing only within one
 * JVM.
 */
package com.tool.payment.util;

/**
 * 订单号生成：毫秒时间戳左移12位，加上同一毫秒内的序号，唯一且递增
 */
public class IdWorkerUtil {

	private static final int SEQUENCE_BITS = 12;

	private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

	private static long lastTimestamp = -1L;

	private static long sequence = 0L;

	public static synchronized Long getId() {
		long timestamp = System.currentTimeMillis();
		if (timestamp <= lastTimestamp) {
			// 同一毫秒（或时钟回拨）时沿用上一个时间戳，序号用尽则进入下一毫秒
			timestamp = lastTimestamp;
			sequence = (sequence + 1) & SEQUENCE_MASK;
			if (sequence == 0) {
				// After 4096 ids in one millisecond the id moves ahead of the clock: ms t with
				// sequence 4095 is followed by t+1 with sequence 0.
				timestamp++;
			}
		} else {
			sequence = 0L;
		}
		lastTimestamp = timestamp;
		return (timestamp << SEQUENCE_BITS) | sequence;
	}
}
