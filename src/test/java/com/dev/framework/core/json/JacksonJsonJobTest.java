/*
 * Sets json.provider before the one shared context starts, then compares the context's
 * FrameworkJsonService with a GsonFrameworkJsonServiceImpl that the test creates itself. The
 * Jackson bean's output for an Item is checked against Gson's output for the same Item, and the
 * bean must read Gson's text back into an Item. The serializer test round-trips a list whose
 * second Item carries a date.
 */
package com.dev.framework.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dev.framework.core.annotation.Not2Front;
import com.dev.framework.test.Contexts;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * json.provider=jackson: the FrameworkJsonService bean writes the JSON the Gson one writes for the same
 * object, reads Gson's text back, and carries JsonSerializer's typed values (as JsonJobTest does for Gson).
 */
public class JacksonJsonJobTest {

	public static class Item {
		String name;
		Date when;
		@Not2Front
		String secret;
		transient int count;

		public Item() {
		}

		Item(String name, Date when, String secret) {
			this.name = name;
			this.when = when;
			this.secret = secret;
			this.count = 7;
		}
	}

	private static XmlWebApplicationContext context;

	@BeforeClass
	public static void start() {
		// Must be set before Contexts.start, because the instanceof check below depends on the
		// provider the context picks.
		System.setProperty("json.provider", "jackson");
		context = Contexts.start();
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void writesWhatGsonWritesAndReadsItBack() {
		FrameworkJsonService jackson = context.getBean(FrameworkJsonService.class);
		assertTrue(jackson instanceof JacksonFrameworkJsonServiceImpl);
		FrameworkJsonService gson = new GsonFrameworkJsonServiceImpl();
		Item item = new Item("x", new Date(1700000000000L), "hidden");
		String text = jackson.toJson(item);
		assertFalse(text, text.contains("hidden"));
		// JSONObject.similar compares content and ignores key order, so the two providers may
		// order fields differently.
		assertTrue(text, new JSONObject(text).similar(new JSONObject(gson.toJson(item))));
		// The Jackson bean reads Gson's text, not its own.
		Item back = jackson.fromJson(gson.toJson(item), Item.class);
		assertEquals("x", back.name);
		assertEquals(item.when, back.when);
		assertEquals(7, back.count);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serializerRoundTripsTypedValuesAndLists() {
		JsonSerializer serializer = context.getBean(JsonSerializer.class);
		List<Item> list = (List<Item>) serializer
				.deserialize(serializer.serialize(Arrays.asList(new Item("c", null, null), new Item("d", new Date(0), null))));
		assertEquals(2, list.size());
		assertTrue(list.get(1) instanceof Item);
		assertEquals("d", list.get(1).name);
		assertEquals(new Date(0), list.get(1).when);
	}
}
