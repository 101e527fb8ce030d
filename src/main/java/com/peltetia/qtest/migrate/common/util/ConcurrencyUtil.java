/*
 * Polls a caller-supplied Function until execute returns non-null, sleeping between attempts. When
 * the retry budget runs out it throws IllegalStateException("Wait time out"). Exceptions from
 * execute or an interrupted sleep propagate to the caller.
 */
package com.peltetia.qtest.migrate.common.util;

import com.peltetia.qtest.migrate.common.model.Function;

public final class ConcurrencyUtil {
	private ConcurrencyUtil() {
	}

	public static final <T> T waitUtilNotNull(Function<T> f) throws Exception {
		T result = f.execute();
		if (result == null) {
			double t = 0.0;
			while (result == null) {
				t++;
				// Delays run 1, 3, 7, 15 ... ms; at t=14 the delay would be 16383 ms, so there are
				// at most 13 sleeps (about 16.4 s) and 14 calls.
				long sleep = Math.round(Math.pow(2, t) - 1);
				if (sleep > 10000) {
					throw new IllegalStateException("Wait time out");
				}
				Thread.sleep(sleep);
				result = f.execute();
			}
		}
		return result;
	}
	
	/**
	 * @param sleep delay between attempts, in milliseconds
	 */
	public static final <T> T waitUtilNotNull(long sleep, Function<T> f) throws Exception {
		T result = f.execute();
		if (result == null) {
			int index = 0;
			while (result == null) {
				// Index values 0 to 10 pass, so there are up to 11 sleeps and 12 calls before the
				// timeout.
				if (index++ > 10) {
					throw new IllegalStateException("Wait time out");
				}
				Thread.sleep(sleep);
				result = f.execute();
			}
		}
		return result;
	}
}
