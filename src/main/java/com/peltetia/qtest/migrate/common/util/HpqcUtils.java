/*
 * Parses a major version number and Y/N flag strings.
 */
package com.peltetia.qtest.migrate.common.util;

public final class HpqcUtils {
	public static final int HPQC_V10 = 10;
	public static final int HPQC_V11 = 11;
	
	private HpqcUtils() {
		throw new AssertionError("Could not create the instance of the utility class.");
	}

	/**
	 * Takes the text before the first dot, so "11.52" gives 11 and "10" gives 10; a non-numeric
	 * major part falls back to HPQC_V11.
	 */
	public static int resolveQcVersion(String version) {
		String[] versions = version.split("\\.");
		try {
			return Integer.parseInt(versions[0]);
		} catch (NumberFormatException nfe) {
			return HPQC_V11;
		}
	}

	/**
	 * The match is case-sensitive: null or "" give false, "Y" gives true, "N" gives false, and
	 * anything else, such as "y", throws.
	 */
	public static boolean toBoolean(String value) {
		if (null == value || "".equals(value)) {
			return false;
		}
		switch (value) {
		case "Y":
			return true;
		case "N":
			return false;
		default:
			throw new IllegalStateException("Do not support this value: " + value);
		}
	}
}
