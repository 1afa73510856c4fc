/*
 * Stand-in for com.qq.weixin.mp.aes.WXBizMsgCrypt of WeChat's message encryption sample library,
 * which no package registry serves. Written from the public description of WeChat's "safe mode"
 * message protocol, not from the vendor's file.
 */
package com.qq.weixin.mp.aes;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Encrypts replies to and decrypts messages from the WeChat server in safe mode.
 * <p>
 * Key = Base64(encodingAesKey + "=") (32 bytes, AES-256), CBC with the key's first 16 bytes as IV,
 * PKCS#7 padding to 32-byte blocks. Plain text = 16 random bytes + 4-byte big-endian length of the
 * message + message + appId. Signature = SHA-1 hex of the sorted concatenation of token, timestamp,
 * nonce and the Base64 cipher text.
 */
public class WXBizMsgCrypt {
	private static final Charset CHARSET = StandardCharsets.UTF_8;
	private static final int BLOCK_SIZE = 32;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] aesKey;
	private final String token;
	private final String appId;

	/**
	 * @param token          the token set on the WeChat platform
	 * @param encodingAesKey the 43-character EncodingAESKey set on the WeChat platform
	 * @param appId          the official account's appId
	 * @throws AesException when the key is not 43 Base64 characters
	 */
	public WXBizMsgCrypt(String token, String encodingAesKey, String appId) throws AesException {
		if (encodingAesKey == null || encodingAesKey.length() != 43) {
			throw new AesException(AesException.IllegalAesKey);
		}
		try {
			// A character outside the Base64 alphabet throws IllegalAesKey here. The WeChat sample
			// decodes with Commons Codec, which skips such characters.
			this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
		} catch (IllegalArgumentException e) {
			throw new AesException(AesException.IllegalAesKey, e);
		}
		if (aesKey.length != 32) {
			throw new AesException(AesException.IllegalAesKey);
		}
		this.token = token;
		this.appId = appId;
	}

	/**
	 * Encrypts a reply for the WeChat server.
	 *
	 * @param replyMsg  the reply xml
	 * @param timeStamp the timestamp (seconds); the current time when empty
	 * @param nonce     a random string
	 * @return the encrypted xml with Encrypt, MsgSignature, TimeStamp and Nonce
	 */
	public String encryptMsg(String replyMsg, String timeStamp, String nonce) throws AesException {
		String encrypt = encrypt(randomBytes(16), replyMsg);
		if (timeStamp == null || timeStamp.isEmpty()) {
			timeStamp = Long.toString(System.currentTimeMillis() / 1000);
		}
		if (nonce == null) {
			nonce = "";
		}
		String signature = getSHA1(token, timeStamp, nonce, encrypt);
		return "<xml>\n<Encrypt><![CDATA[" + encrypt + "]]></Encrypt>\n"
				+ "<MsgSignature><![CDATA[" + signature + "]]></MsgSignature>\n"
				+ "<TimeStamp>" + timeStamp + "</TimeStamp>\n"
				+ "<Nonce><![CDATA[" + nonce + "]]></Nonce>\n</xml>";
	}

	/**
	 * Checks the signature of an encrypted message from the WeChat server and decrypts it.
	 *
	 * @param msgSignature the msg_signature url parameter
	 * @param timeStamp    the timestamp url parameter
	 * @param nonce        the nonce url parameter
	 * @param postData     the posted xml holding an Encrypt element
	 * @return the plain message xml
	 */
	public String decryptMsg(String msgSignature, String timeStamp, String nonce, String postData) throws AesException {
		String encrypt = extractEncrypt(postData);
		String signature = getSHA1(token, timeStamp, nonce, encrypt);
		if (msgSignature == null || !MessageDigest.isEqual(signature.getBytes(CHARSET), msgSignature.getBytes(CHARSET))) {
			throw new AesException(AesException.ValidateSignatureError);
		}
		return decrypt(encrypt);
	}

	private String encrypt(byte[] random, String text) throws AesException {
		byte[] textBytes = text.getBytes(CHARSET);
		// A null appId is encrypted as empty here. The WeChat sample calls getBytes on it and
		// throws.
		byte[] appIdBytes = appId == null ? new byte[0] : appId.getBytes(CHARSET);
		int len = random.length + 4 + textBytes.length + appIdBytes.length;
		int pad = BLOCK_SIZE - (len % BLOCK_SIZE);
		byte[] plain = new byte[len + pad];
		int pos = 0;
		System.arraycopy(random, 0, plain, pos, random.length);
		pos += random.length;
		int n = textBytes.length;
		plain[pos++] = (byte) ((n >>> 24) & 0xFF);
		plain[pos++] = (byte) ((n >>> 16) & 0xFF);
		plain[pos++] = (byte) ((n >>> 8) & 0xFF);
		plain[pos++] = (byte) (n & 0xFF);
		System.arraycopy(textBytes, 0, plain, pos, textBytes.length);
		pos += textBytes.length;
		System.arraycopy(appIdBytes, 0, plain, pos, appIdBytes.length);
		pos += appIdBytes.length;
		Arrays.fill(plain, pos, plain.length, (byte) pad);
		try {
			Cipher cipher = newCipher(Cipher.ENCRYPT_MODE);
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
		} catch (Exception e) {
			throw new AesException(AesException.EncryptAESError, e);
		}
	}

	private String decrypt(String encrypt) throws AesException {
		byte[] plain;
		try {
			Cipher cipher = newCipher(Cipher.DECRYPT_MODE);
			plain = cipher.doFinal(Base64.getDecoder().decode(encrypt));
		} catch (Exception e) {
			throw new AesException(AesException.DecryptAESError, e);
		}
		if (plain.length == 0) {
			throw new AesException(AesException.IllegalBuffer);
		}
		int pad = plain[plain.length - 1] & 0xFF;
		if (pad < 1 || pad > BLOCK_SIZE) {
			pad = 0;
		}
		int end = plain.length - pad;
		if (end < 20) {
			throw new AesException(AesException.IllegalBuffer);
		}
		int n = ((plain[16] & 0xFF) << 24) | ((plain[17] & 0xFF) << 16) | ((plain[18] & 0xFF) << 8) | (plain[19] & 0xFF);
		if (n < 0 || 20 + n > end) {
			throw new AesException(AesException.IllegalBuffer);
		}
		String xml = new String(plain, 20, n, CHARSET);
		String fromAppId = new String(plain, 20 + n, end - 20 - n, CHARSET);
		if (!fromAppId.equals(appId)) {
			throw new AesException(AesException.ValidateAppidError);
		}
		return xml;
	}

	private Cipher newCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
		IvParameterSpec iv = new IvParameterSpec(aesKey, 0, 16);
		cipher.init(mode, keySpec, iv);
		return cipher;
	}

	private static String extractEncrypt(String xml) throws AesException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(new InputSource(new StringReader(xml)));
			NodeList nodes = document.getDocumentElement().getElementsByTagName("Encrypt");
			if (nodes.getLength() == 0) {
				throw new AesException(AesException.ParseXmlError);
			}
			return nodes.item(0).getTextContent().trim();
		} catch (AesException e) {
			throw e;
		} catch (Exception e) {
			throw new AesException(AesException.ParseXmlError, e);
		}
	}

	private static String getSHA1(String token, String timestamp, String nonce, String encrypt) throws AesException {
		try {
			String[] parts = new String[] { nz(token), nz(timestamp), nz(nonce), nz(encrypt) };
			Arrays.sort(parts);
			StringBuilder sb = new StringBuilder();
			for (String p : parts) {
				sb.append(p);
			}
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(sb.toString().getBytes(CHARSET));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new AesException(AesException.ComputeSignatureError, e);
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
