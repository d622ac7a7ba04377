package br.com.ralronex.core.context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Headers held for the current thread, over those of the current request.
 */
public final class HeaderContextHolder {

	private static final String FORWARDED_FOR = "X-Forwarded-For";

	/**
	 * Each thread starts with its own empty map.
	 */
	private static final ThreadLocal<Map<String, String>> HEADERS = ThreadLocal.withInitial(HashMap::new);

	private HeaderContextHolder() {
	}

	public static void addHeader(String name, String value) {
		HEADERS.get().put(name, value);
	}

	/**
	 * The first address of X-Forwarded-For, or null without one.
	 */
	public static String getRemoteAddress() {
		String forwarded = HEADERS.get().get(FORWARDED_FOR);
		// A held header wins; the request's header is read only when none is held and a servlet
		// request is bound to the thread.
		if (forwarded == null && RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes request) {
			forwarded = request.getRequest().getHeader(FORWARDED_FOR);
		}
		// The first entry is the originating client: "client, proxy1" gives "client".
		return forwarded == null ? null : forwarded.split(",")[0].trim();
	}
}
