/*
 * Lenient conversions from arbitrary objects to Long, Integer and String that return a default
 * instead of throwing. Also holds a percentage helper and flattenChildToFirst, which orders linked
 * ids from rows so that ids without links come first.
 */
package com.peltetia.qtest.migrate.common.util;

import com.peltetia.qtest.migrate.common.model.DataObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public final class Numbers {
	private Numbers() {
	}

	public static Long asLong(Object o) {
		return asLong(o, null);
	}

	/**
	 * Parses toString(), so "42" and Integer 42 give 42, while "12.5" or Double 3.0 (which prints
	 * "3.0") give defaultValue.
	 */
	public static Long asLong(Object o, Long defaultValue) {
		if (null == o) {
			return defaultValue;
		}
		try {
			return Long.valueOf(o.toString());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static Integer asInteger(Object o) {
		return asInteger(o, null);
	}

	public static Integer asInteger(Object o, Integer defaultValue) {
		if (null == o) {
			return defaultValue;
		}
		try {
			return Integer.valueOf(o.toString());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String asString(Object o) {
		return asString(o, "");
	}

	public static String asString(Object o, String defaultValue) {
		if (null == o) {
			return defaultValue;
		}
		try {
			return o.toString();
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static Map<Long, DataObject> flattenChildToFirst(List<DataObject> sources, String col1, String col2) {
		// Maps each id to the set of its non-null linked ids; rows with the same id merge, and a
		// null id is kept as a key.
		Map<Long, Set<Long>> mapParents = new HashMap<>();
		for (Map<String, Object> test : sources) {
			Long testId = asLong(test.get(col1));
			Set<Long> childrenId = mapParents.get(testId);
			if (null == childrenId) {
				childrenId = new HashSet<>();
			}
			Long linkedTestId = asLong(test.get(col2));
			if (null != linkedTestId) {
				childrenId.add(linkedTestId);
			}
			mapParents.put(testId, childrenId);
		}
		Map<Long, DataObject> res = new LinkedHashMap<>();
		Set<Long> singleTests = new HashSet<>();
		// Ids with no links go first, in HashMap iteration order, and are remembered as singles.
		for (Map.Entry<Long, Set<Long>> test : mapParents.entrySet()) {
			if (test.getValue().isEmpty()) {
				res.put(test.getKey(), null);
				singleTests.add(test.getKey());
			}
		}
		for (Map.Entry<Long, Set<Long>> test : mapParents.entrySet()) {
			if (test.getValue().isEmpty()) {
				continue;
			}
			// A linked id that itself has links contributes those grandchild ids; a linked id that
			// is not a key never enters the result.
			for (Long linkTestId : test.getValue()) {
				Set<Long> grandChildrenId = mapParents.get(linkTestId);
				if (CollectionUtils.isEmpty(grandChildrenId)) {
					continue;
				}
				for (Long grandChildId : grandChildrenId) {
					res.put(grandChildId, null);
				}
			}
			// Removing and then putting moves the id to the end of the LinkedHashMap order, after
			// its grandchildren.
			res.remove(test.getKey());
			res.put(test.getKey(), null);
			// Clearing the set changes mapParents, so an id handled later that links here finds no
			// grandchildren.
			test.getValue().clear();
		}
		// Only single ids get a new DataObject and all others keep null; replacing values of
		// existing keys is not a structural change. For rows (5,7), (7,9), (9,null), if 5 is
		// visited before 7 the order is 9, 5, 7, and only 9 maps to a DataObject.
		for (Map.Entry<Long, DataObject> entry : res.entrySet()) {
			if (singleTests.contains(entry.getKey())) {
				res.put(entry.getKey(), new DataObject());
			}
		}
		return res;
	}

	/**
	 * Integer division truncates, so 1 of 3 gives 33; a total of 0 or less gives 0.
	 */
	public static int percent(long current, long total) {
		long p = total > 0 ? (current * 100 / total) : 0;
		return (int) p;
	}

}
