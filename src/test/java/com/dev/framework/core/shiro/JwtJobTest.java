package com.dev.framework.core.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tokens of JwtUtils, signed with a key that JwtUtils.main (the key maker) prints in a JVM of its own;
 * this JVM loads it through jwk.rsaJWK from the test classpath. A token lives session.timeout in whole
 * minutes; this JVM sets a timeout under a minute (token lifetime 0) and a clock skew of 2 s, so a
 * fresh token expires 2 s after it is made.
 */
public class JwtJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		// The key maker runs in its own JVM with this JVM's flags and classpath; its whole stdout
		// is the key JSON.
		List<String> cmd = SecondJvm.javaCommand();
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), JwtUtils.class.getName()));
		Process maker = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String printed = IOUtils.toString(maker.getInputStream(), StandardCharsets.UTF_8);
		// A non-zero exit means the printed text is not a usable key.
		assertEquals(0, maker.waitFor());
		// The file goes into the test classes directory, so jwk.rsaJWK finds it on the classpath.
		File classes = new File(JwtJobTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.write(new File(classes, "made-rsajwk.json").toPath(), printed.trim().getBytes(StandardCharsets.UTF_8));
		System.setProperty("jwk.rsaJWK", "made-rsajwk.json");
		// 1000 ms is under a minute, which gives a token lifetime of 0 whole minutes. With 2 s
		// skew a token expires 2 s after it is made.
		System.setProperty("session.timeout", "1000");
		System.setProperty("jwk.allowedClockSkewInSeconds", "2");
	}

	@Test
	public void madeTokenValidatesTamperedAndExpiredOnesDoNot() throws Exception {
		JwtToken token = JwtUtils.createToken("{\"user\":\"alice\"}");
		assertTrue(JwtUtils.validateToken(token.getJwt()));
		assertEquals("{\"user\":\"alice\"}", JwtUtils.getSession(token.getJwt()));
		assertEquals(token.getJwtId(), JwtUtils.getJwtClaims(token.getJwt()).getJwtId());

		// The name in the payload is swapped while header and signature are kept, so the signature
		// no longer matches.
		String[] parts = token.getJwt().split("\\.");
		String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
		String forged = payload.replace("alice", "mallory");
		// This guards that the replacement changed something; otherwise the tampered token would
		// equal the real one.
		assertNotEquals(payload, forged);
		String tampered = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(forged.getBytes(StandardCharsets.UTF_8))
				+ "." + parts[2];
		assertFalse(JwtUtils.validateToken(tampered));
		assertNull(JwtUtils.getSession(tampered));
		// A token with an empty signature part must be refused.
		assertFalse(JwtUtils.validateToken(parts[0] + "." + parts[1] + "."));

		// 3100 ms passes the 2 s expiry with a 1.1 s margin.
		Thread.sleep(3100);
		assertFalse(JwtUtils.validateToken(token.getJwt()));
		assertNull(JwtUtils.getSession(token.getJwt()));
	}
}
