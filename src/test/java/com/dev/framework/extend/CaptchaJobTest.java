/*
 * Starts the application context, draws one captcha into a byte buffer and checks the code the
 * service then reports against the picture: four lowercase letters or digits, a JPEG
 * start-of-image marker, and an 80 by 32 image. Reading the code must not change it, and drawing a
 * second image must.
 */
package com.dev.framework.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dev.framework.core.authenticate.captcha.CaptchaService;
import com.dev.framework.test.Contexts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The CaptchaService bean of the start writes its 4-character code as an 80x32 JPEG.
 */
public class CaptchaJobTest {

	@Test
	public void writesAJpegOfTheCode() throws Exception {
		// try-with-resources closes the started context even when an assertion fails.
		try (XmlWebApplicationContext context = Contexts.start()) {
			CaptchaService captcha = context.getBean(CaptchaService.class);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			captcha.getCaptchaImg(out);
			// The code is read only after drawing, since the image call is what sets it; the last
			// assertion shows that each draw replaces it.
			String code = captcha.getCaptchaCode();
			assertTrue(code, code.matches("[0-9a-z]{4}"));
			byte[] jpeg = out.toByteArray();
			// Masking with 0xFF turns the signed bytes into 0..255 so they compare with 0xFF and
			// 0xD8; unmasked, the byte 0xFF would read as -1.
			assertTrue("JPEG start of image", (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
			assertEquals(80, image.getWidth());
			assertEquals(32, image.getHeight());
			assertEquals("the code stays the image's code", code, captcha.getCaptchaCode());
			captcha.getCaptchaImg(new ByteArrayOutputStream());
			assertNotEquals("each image draws its own code", code, captcha.getCaptchaCode());
		}
	}
}
