/*
 * Null-safe equality, string and comparison helpers, plus boxing conversions between primitive and
 * wrapper arrays.
 */
package com.prilatec.tcb.utils;

public class ObjectUtils {
	private ObjectUtils() {
		// Throwing here stops instantiation even through reflection.
		throw new AssertionError();
	}

	public static boolean isEquals(Object actual, Object expected) {
		return actual == expected
				|| (actual == null ? expected == null : actual
						.equals(expected));
	}
	
	public static String nullStrToEmpty(Object str) {
        return (str == null ? "" : (str instanceof String ? (String)str : str.toString()));
    }

	public static Long[] transformLongArray(long[] src) {
    	Long[] result = new Long[src.length];
    	for (int i = 0; i < src.length; i++) {
    	    result[i] = src[i];
    	}
    	return result;
    }
   
    /**
     * Unboxing a null element throws NullPointerException; the same holds for the Integer[]
     * overload.
     */
    public static long[] transformLongArray(Long[] src) {
    	long[] result = new long[src.length];
    	for (int i = 0; i < src.length; i++) {
    	    result[i] = src[i];
    	}
    	return result;
    }
    public static Integer[] transformIntArray(int[] src) {
    	Integer[] result = new Integer[src.length];
    	for (int i = 0; i < src.length; i++) {
    	    result[i] = src[i];
    	}
    	return result;
    }
    public static int[] transformIntArray(Integer[] src) {
    	int[] result = new int[src.length];
    	for (int i = 0; i < src.length; i++) {
    	    result[i] = src[i];
    	}
    	return result;
    }

	/**
	 * 比较两个对象
	 * 
	 * @param <V>
	 */
	@SuppressWarnings("unchecked")
	public static <V> int compare(V a, V b) {
		// Nulls sort first: compare(null, "x") is -1, compare("x", null) is 1, and two nulls give
		// 0. Otherwise a must implement Comparable, or a ClassCastException is thrown.
		return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : ((Comparable<V>) a).compareTo(b));
	}
}
