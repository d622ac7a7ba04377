package br.com.ralronex.core.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	@SuppressWarnings("rawtypes")
	public static Class getClassParameterizedType(Class<?> clazz) {
		return getClassParameterizedType(clazz, 0);
	}

	/**
	 * The class of the type argument at index of the first parameterized superclass, or of an
	 * interface, found walking up from clazz, so proxies (subclasses) of a concrete class resolve
	 * too. The raw type lets callers assign it to the class type they declare, or cast it.
	 */
	@SuppressWarnings("rawtypes")
	public static Class getClassParameterizedType(Class<?> clazz, int index) {
		for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
			Type parameterized = current.getGenericSuperclass();
			if (!(parameterized instanceof ParameterizedType)) {
				// When several interfaces are parameterized, the last one declared wins.
				for (Type type : current.getGenericInterfaces()) {
					if (type instanceof ParameterizedType) {
						parameterized = type;
					}
				}
			}
			if (parameterized instanceof ParameterizedType type) {
				// An index beyond the type arguments throws ArrayIndexOutOfBoundsException.
				Type argument = type.getActualTypeArguments()[index];
				// A List<String> argument gives List. A type-variable argument fails this cast
				// with ClassCastException.
				return (Class) (argument instanceof ParameterizedType p ? p.getRawType() : argument);
			}
		}
		// This is also reached when clazz is null or Object.
		throw new IllegalArgumentException("Classe sem tipo parametrizado: " + clazz);
	}
}
