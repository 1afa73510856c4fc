/*
 * Checks the FrameworkJsonService and JsonSerializer beans of one Spring context that is opened
 * before the tests and closed after them. The JSON service must drop a Not2Front field from its
 * output and must read back a Date to the millisecond. The serializer must bring back an object of
 * the right class, a list of Items, a list that holds null, and a Shiro SimpleSession together
 * with its principal collection.
 */
package com.dev.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dev.framework.core.annotation.Not2Front;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.json.JsonSerializer;
import com.dev.framework.test.Contexts;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class JsonJobTest {

	public static class Item {
		String name;
		Date when;
		/**
		 * The first test expects this field's value "hidden" to be absent from toJson's text.
		 */
		@Not2Front
		String secret;

		public Item() {
		}

		Item(String name, Date when, String secret) {
			this.name = name;
			this.when = when;
			this.secret = secret;
		}
	}

	private static XmlWebApplicationContext context;

	@BeforeClass
	public static void start() {
		context = Contexts.start();
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void writesAndReadsDatesAndLeavesOutNot2FrontFields() {
		FrameworkJsonService json = context.getBean(FrameworkJsonService.class);
		// A fixed instant in milliseconds; Date.equals compares milliseconds, so the round trip
		// must keep the full precision.
		Date when = new Date(1700000000000L);
		String text = json.toJson(new Item("a", when, "hidden"));
		// The written JSON is the assertion message, so a failure shows the text.
		assertFalse(text, text.contains("hidden"));
		Item back = json.fromJson(text, Item.class);
		assertEquals("a", back.name);
		assertEquals(when, back.when);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serializerRoundTripsTypedValuesAndLists() {
		JsonSerializer serializer = context.getBean(JsonSerializer.class);
		// deserialize gets no class argument, so the cast works only if the serialized text itself
		// records that the value is an Item.
		Item item = (Item) serializer.deserialize(serializer.serialize(new Item("b", new Date(0), null)));
		assertEquals("b", item.name);
		List<Item> list = (List<Item>) serializer
				.deserialize(serializer.serialize(Arrays.asList(new Item("c", null, null), new Item("d", null, null))));
		assertEquals(2, list.size());
		// This fails if the elements come back as any type other than Item.
		assertTrue(list.get(1) instanceof Item);
		assertEquals("d", list.get(1).name);
	}

	@Test
	public void serializerTakesNullItemsAndKeepsTheSessionsUser() {
		JsonSerializer serializer = context.getBean(JsonSerializer.class);
		// The null at index 0 must keep its place in the list.
		assertEquals(Arrays.asList(null, "e"), serializer.deserialize(serializer.serialize(Arrays.asList(null, "e"))));
		// a session whose principal has no "userId" beside it comes back with that principal
		SimpleSession session = new SimpleSession();
		session.setId("json-s");
		session.setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY, new SimplePrincipalCollection("bob", "realm"));
		Session back = (Session) serializer.deserialize(serializer.serialize(session));
		// The principal collection is built from "bob" and realm "realm", and its primary
		// principal must still be "bob" after the round trip.
		assertEquals("bob", ((PrincipalCollection) back.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY)).getPrimaryPrincipal());
	}
}
