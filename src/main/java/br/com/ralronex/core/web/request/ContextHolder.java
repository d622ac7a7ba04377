package br.com.ralronex.core.web.request;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Values set on the current thread, and the headers of the current request.
 */
public final class ContextHolder {

	/**
	 * One map per thread, created on first use. Entries stay until they are replaced.
	 */
	private static final ThreadLocal<Map<String, String>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private ContextHolder() {
	}

	public static void setKeyValue(String key, String value) {
		VALUES.get().put(key, value);
	}

	/**
	 * A value set on the thread wins over the request header of the same name.
	 */
	public static String getHeaderValueStr(String key) {
		String value = VALUES.get().get(key);
		// Outside a servlet request the header lookup is skipped, and the result is null.
		if (value == null && RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes request) {
			value = request.getRequest().getHeader(key);
		}
		return value;
	}

	public static boolean hasHeadersValue() {
		// True inside any servlet request, even one that carries no headers.
		return !VALUES.get().isEmpty() || RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes;
	}
}
