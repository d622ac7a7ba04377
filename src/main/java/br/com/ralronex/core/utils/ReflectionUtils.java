package br.com.ralronex.core.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	public static <T> Class<T> getClassParameterizedType(Class<?> clazz) {
		return getClassParameterizedType(clazz, 0);
	}

	/**
	 * The class of the type argument at index of the first parameterized superclass, or of an
	 * interface, found walking up from clazz, so proxies (subclasses) of a concrete class resolve
	 * too.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClassParameterizedType(Class<?> clazz, int index) {
		for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
			Type parameterized = current.getGenericSuperclass();
			if (!(parameterized instanceof ParameterizedType)) {
				for (Type type : current.getGenericInterfaces()) {
					if (type instanceof ParameterizedType) {
						parameterized = type;
					}
				}
			}
			if (parameterized instanceof ParameterizedType type) {
				Type argument = type.getActualTypeArguments()[index];
				return (Class<T>) (argument instanceof ParameterizedType p ? p.getRawType() : argument);
			}
		}
		throw new IllegalArgumentException("Classe sem tipo parametrizado: " + clazz);
	}
}
