package com.dev.framework.core.json;

import com.dev.framework.core.annotation.Not2Front;
import com.dev.framework.core.util.GsonDateAdapter;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Jackson-backed implementation, chosen when json.provider=jackson. It writes and reads the same
 * JSON as GsonFrameworkJsonServiceImpl: every non-static field (transient ones too) by its own
 * name, getters and setters unused, nulls written, unknown properties ignored, Dates as
 * "yyyy-MM-dd HH:mm:ss" (a number is read as milliseconds), NaN and Infinity allowed, and fields
 * marked with Not2Front left out when serializing but still read when deserializing. Every
 * Jackson failure is wrapped in FrameworkJsonException.
 */
public class JacksonFrameworkJsonServiceImpl implements FrameworkJsonService {

	/** Leaves Not2Front fields out. */
	private final ObjectMapper writer = genObjectMapper(true);

	/** Reads Not2Front fields like any other. */
	private final ObjectMapper reader = genObjectMapper(false);

	public String toJson(Object src) {
		try {
			// The writer mapper, so Not2Front fields are left out.
			return writer.writeValueAsString(src);
		} catch (Exception e) {
			throw new FrameworkJsonException("json序列化失败", e);
		}
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		// Like Gson, null or blank input gives null.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			// The reader mapper, so Not2Front fields are filled and unknown properties are
			// skipped.
			return reader.readValue(json, classOfT);
		} catch (Exception e) {
			throw new FrameworkJsonException("json反序列化失败", e);
		}
	}

	public <T> T fromJson(String json, Type typeOfT) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			// constructType turns a reflective Type, such as a ParameterizedTypeImpl built by
			// JsonSerializer, into Jackson's JavaType.
			return reader.readValue(json, reader.getTypeFactory().constructType(typeOfT));
		} catch (Exception e) {
			throw new FrameworkJsonException("json反序列化失败", e);
		}
	}

	private static ObjectMapper genObjectMapper(final boolean forWriting) {
		ObjectMapper mapper = new ObjectMapper();
		// Fields only, as Gson does.
		mapper.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
		// ANY includes private fields. With getters and setters hidden, fields are read and
		// written directly even when accessors exist.
		mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
		// Both mappers share this naming rule and differ only in the Not2Front check.
		mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
			private static final long serialVersionUID = 1L;

			/**
			 * Giving every non-static field a default name keeps transient fields too, since
			 * Gson here only excludes static ones.
			 */
			private PropertyName fieldName(Annotated a, PropertyName name) {
				// A name already given by an annotation is kept as is.
				if (name == null && a instanceof AnnotatedField
						&& !Modifier.isStatic(((AnnotatedField) a).getModifiers())) {
					return PropertyName.USE_DEFAULT;
				}
				return name;
			}

			@Override
			public PropertyName findNameForSerialization(Annotated a) {
				return fieldName(a, super.findNameForSerialization(a));
			}

			@Override
			public PropertyName findNameForDeserialization(Annotated a) {
				return fieldName(a, super.findNameForDeserialization(a));
			}

			@Override
			public boolean hasIgnoreMarker(AnnotatedMember m) {
				// Only fields need this check, since accessors are not visible. The reader mapper
				// never ignores them.
				if (forWriting && m instanceof AnnotatedField && m.getAnnotation(Not2Front.class) != null) {
					return true;
				}
				return super.hasIgnoreMarker(m);
			}
		});
		// Unknown JSON properties are skipped, as Gson does.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// A bean with no fields is written as {} instead of raising an error.
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// Lets the parser accept NaN and Infinity tokens on reading.
		mapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
		// NaN and Infinity written bare, as Gson's serializeSpecialFloatingPointValues does.
		mapper.configure(JsonGenerator.Feature.QUOTE_NON_NUMERIC_NUMBERS, false);

		SimpleModule dateModule = new SimpleModule("frameworkDate");
		// A new SimpleDateFormat is made per call because it is not thread-safe and the mapper is
		// shared. It uses the JVM's default time zone.
		dateModule.addSerializer(Date.class, new JsonSerializer<Date>() {
			@Override
			public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
				gen.writeString(new SimpleDateFormat(GsonDateAdapter.DATE_FORMAT).format(value));
			}
		});
		dateModule.addDeserializer(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
				// An integer is taken as epoch milliseconds; for example, 0 gives 1970-01-01
				// 00:00:00 UTC.
				if (p.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					return new Date(p.getLongValue());
				}
				// Non-scalar tokens give null text, which yields a null Date.
				String text = p.getValueAsString();
				if (text == null) {
					return null;
				}
				try {
					return GsonDateAdapter.parse(text);
				} catch (ParseException e) {
					// Wrapped as an IOException, which fromJson then wraps in
					// FrameworkJsonException.
					throw new IOException(e.getMessage(), e);
				}
			}
		});
		mapper.registerModule(dateModule);
		return mapper;
	}
}
