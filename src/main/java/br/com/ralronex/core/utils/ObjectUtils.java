package br.com.ralronex.core.utils;

import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * True for a class mapped with single-table inheritance; false for null.
	 */
	public static boolean isInheritanceSingleTable(Class<?> clazz) {
		Inheritance inheritance = clazz == null ? null : clazz.getAnnotation(Inheritance.class);
		// Only an @Inheritance on this very class counts, since the annotation is not @Inherited.
		// A subclass of a single-table root gives false.
		return inheritance != null && inheritance.strategy() == InheritanceType.SINGLE_TABLE;
	}
}
