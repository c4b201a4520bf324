package com.android.internal.util;

/**
 * Stand-in for the hidden framework interface that Fresco 1.3.0 uses; it was removed from the
 * framework in API 30, so Fresco.initialize fails on SDK 35 without it.
 */
public interface Predicate<T> {
	boolean apply(T t);
}
