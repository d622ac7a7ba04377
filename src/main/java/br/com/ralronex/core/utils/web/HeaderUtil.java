/*
 * Sets the headers that make a browser show a PDF response inline.
 */
package br.com.ralronex.core.utils.web;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public final class HeaderUtil {

	private HeaderUtil() {
	}

	/**
	 * Marks the response as an inline PDF named by the Base64-encoded file name.
	 */
	public static void addPdfHeadersToResponse(HttpServletResponse response, String base64FileName) {
		// Invalid Base64 throws IllegalArgumentException before any header is set; the decoded
		// bytes are read as UTF-8.
		String fileName = new String(Base64.getDecoder().decode(base64FileName), StandardCharsets.UTF_8);
		response.setContentType(MediaType.APPLICATION_PDF_VALUE);
		// Passing a charset makes Spring also write an RFC 5987 filename* parameter, so non-ASCII
		// names survive.
		response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
				ContentDisposition.inline().filename(fileName, StandardCharsets.UTF_8).build().toString());
	}
}
