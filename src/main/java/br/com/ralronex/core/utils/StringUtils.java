/*
 * Turns values into display text with Brazilian Portuguese date and number formats.
 */
package br.com.ralronex.core.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

public final class StringUtils {

	/**
	 * The pt-BR symbols give '.' for grouping and ',' for decimals.
	 */
	private static final Locale PT_BR = new Locale("pt", "BR");

	private StringUtils() {
	}

	/**
	 * Dates as dd/MM/yyyy (with HH:mm:ss when they carry a time), decimals as 1.234,50, anything
	 * else by toString; null gives an empty text.
	 */
	public static String formatValue(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date date) {
			// A java.util.Date, including its java.sql subclasses, becomes a LocalDateTime in the
			// JVM default zone, so it always prints with a time.
			value = new java.sql.Timestamp(date.getTime()).toLocalDateTime();
		}
		if (value instanceof LocalDate date) {
			return DateTimeFormatter.ofPattern("dd/MM/yyyy").format(date);
		}
		if (value instanceof LocalDateTime dateTime) {
			return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").format(dateTime);
		}
		if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
			// For example, 1234.5 gives 1.234,50. Rounding to two places uses DecimalFormat's
			// default HALF_EVEN. Integer and Long fall through to toString without grouping.
			return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(PT_BR)).format(value);
		}
		return value.toString();
	}
}
