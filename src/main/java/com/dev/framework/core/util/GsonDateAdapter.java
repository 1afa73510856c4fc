/*
 * A Gson adapter that writes Date values as text in DATE_FORMAT and reads them back through parse,
 * which also accepts epoch milliseconds. Parse failures surface to Gson as JsonParseException.
 */
package com.dev.framework.core.util;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss"; a number is read as milliseconds.
 */
public class GsonDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		// A new SimpleDateFormat is made on each call because that class is not thread-safe and
		// one adapter instance may serve many threads.
		return new JsonPrimitive(new SimpleDateFormat(DATE_FORMAT).format(src));
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			return parse(json.getAsString());
		} catch (ParseException e) {
			throw new JsonParseException(e.getMessage(), e);
		}
	}

	/**
	 * The date of text in DATE_FORMAT, else of text as milliseconds (JacksonFrameworkJsonServiceImpl reads dates
	 * this way too).
	 */
	public static Date parse(String text) throws ParseException {
		try {
			// DateFormat.parse(String) reads from the start of the text and may ignore trailing
			// characters. Text that does not match the pattern, such as 0, falls through to the
			// milliseconds branch and becomes the epoch instant.
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			try {
				return new Date(Long.parseLong(text));
			} catch (NumberFormatException ex) {
				// The offset reported is the one from the pattern failure, not from the number
				// parse.
				throw new ParseException("not a date: " + text, e.getErrorOffset());
			}
		}
	}
}
