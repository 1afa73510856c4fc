/*
 * Signs and verifies RS256 JWTs with one RSA JSON Web Key, loaded from a classpath resource when
 * the class loads. getTokenId serializes a session to JSON, embeds it as the session claim and
 * returns the compact token as the id. getSession verifies the token and extracts that JSON again.
 * Token expiry is derived from session.timeout, and verification allows a configurable clock skew.
 * The thread-local session helpers act only when session.remote selects JWT mode. genJwtKey and
 * main produce a new RSA key as JSON.
 */
package com.dev.framework.core.shiro;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.enums.ShiroSessionEnum;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.json.JsonSerializer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.session.Session;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.BigEndianBigInteger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * <B>说       明：</B>JWT工具类。<br>
 * 
 * 创建JWT令牌。<br>
 * 验证JWT令牌。<br>
 * 解析JWT令牌(Claim)。<br>
 * 
 */
@Named
@Singleton
public class JwtUtils {
	private static final Log logger = LogFactory.getLog(JwtUtils.class);
	/**
	 * 令牌过期时间(分钟)，由session.timeout(毫秒)换算
	 */
	private static long JWK_EXPIRATIONTIMEMINUTESINTHEFUTURE = Long.valueOf(SystemConfigProperties.getProperty("session.timeout", "1800000")) / 1000 / 60;
	/**
	 * 时钟偏移(秒)
	 */
	private static int JWK_ALLOWEDCLOCKSKEWINSECONDS = Integer
			.parseInt(SystemConfigProperties.getProperty("jwk.allowedClockSkewInSeconds", "30"));

	private static String CLAIM_SESSION = "session";
	
	/**
	 * Defaults to local and is compared only in isEnabled.
	 */
	private static String SESSION_REMOTE = SystemConfigProperties.getProperty("session.remote", "local");

	/**
	 * Loaded once by the static block below. It is null when the key resource is missing.
	 */
	private static RsaJsonWebKey rsaJsonWebKey;

	@Inject
	private JsonSerializer _jsonSerializer;
	/**
	 * Static copy of the injected serializer, set in initializer. getTokenId needs the container
	 * to have built this bean first.
	 */
	private static JsonSerializer jsonSerializer;
	
	static {
		rsaJsonWebKey = getRsaJsonWebKey();
	}

	/**
	 * 创建JWT
	 * 
	 * @param session
	 * @return
	 **/
	public static JwtToken createToken(String session) {
		JwtToken jwtToken = new JwtToken();
		JwtClaims claims = new JwtClaims();
		// The token carries an expiry, an issued-at time of now and a randomly generated JWT id.
		claims.setExpirationTimeMinutesInTheFuture(JWK_EXPIRATIONTIMEMINUTESINTHEFUTURE);
		claims.setIssuedAtToNow();
		claims.setGeneratedJwtId();
		claims.setClaim(CLAIM_SESSION, session);
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setKey(rsaJsonWebKey.getPrivateKey());
		// The key id header takes the id assigned in getRsaJsonWebKey.
		jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		try {
			// Serialization signs with the private key. Any checked failure is rethrown unchecked.
			String jwt = jws.getCompactSerialization();
			String jwtId = claims.getJwtId();
			jwtToken.setJwt(jwt);
			jwtToken.setJwtId(jwtId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return jwtToken;
	}

	/**
	 * 验证JWT
	 * 
	 * @param token
	 * @return
	 */
	public static boolean validateToken(String token) {
		return getJwtClaims(token) != null;
	}

	public static JwtClaims getJwtClaims(String token) {
		// A new consumer is built on each call. It requires a valid signature from the key's
		// public part and an expiration claim.
		JwtConsumer jwtConsumer = new JwtConsumerBuilder()
				.setJwsAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE) // reject unsigned ("none") tokens
				.setRequireExpirationTime() // the JWT must have an expiration time
				.setAllowedClockSkewInSeconds(JWK_ALLOWEDCLOCKSKEWINSECONDS) // allow some leeway in validating time
																				// based claims to account for
																				// clock skew
				.setVerificationKey(rsaJsonWebKey.getKey()) // verify the signature with the public key
				.build(); // create the JwtConsumer instance
		JwtClaims result = null;
		try {
			// Bad signatures, expiry beyond the skew and malformed tokens all raise
			// InvalidJwtException, which maps to null instead of propagating.
			result = jwtConsumer.processToClaims(token);
		} catch (InvalidJwtException e) {
			result = null;
		}
		return result;
	}

	public static String getSession(String token) {
		String result = null;
		JwtClaims jwtClaims = getJwtClaims(token);
		if (jwtClaims != null) {
			// The claim is cast to String, matching what createToken writes.
			result = (String) (jwtClaims.getClaimValue(CLAIM_SESSION));
		}
		return result;
	}

	private static RsaJsonWebKey getRsaJsonWebKey() {
		try {
			String rsajwkFile = SystemConfigProperties.getProperty("jwk.rsaJWK", "rsajwk.json");
			// The resource name comes from jwk.rsaJWK, default rsajwk.json, and is resolved
			// through the class loader.
			InputStream inputStream = JwtUtils.class.getClassLoader().getResourceAsStream(rsajwkFile);
			if (inputStream == null) {
				return null;
			}
			String privkey = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
			// The cast assumes an RSA key. A parse failure is rethrown unchecked, and since this
			// runs in the static block, it stops the class from initializing.
			RsaJsonWebKey rsaJsonWebKey = (RsaJsonWebKey) JsonWebKey.Factory.newJwk(privkey);
			rsaJsonWebKey.setKeyId("default");
			return rsaJsonWebKey;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@PostConstruct
	public void initializer() {
		// Bridges instance injection to the static field used by the static methods.
		jsonSerializer = _jsonSerializer;
	}
	
	public static String getTokenId(Session session) {
		// The returned compact signed token is far longer than 40 characters, which is how
		// JwtSessionDao tells it apart from plain ids.
		String sessionJson = jsonSerializer.serialize(session);
		JwtToken jwtToken = createToken(sessionJson);
		return jwtToken.getJwt();
	}
	
	public static boolean isEnabled() {
		// True only when session.remote equals the JWT enum's string value. With the default
		// local, this is false.
		if(ShiroSessionEnum.JWT.getStringValue().equals(SESSION_REMOTE)) {
			return true;
		}
		return false;
	}
	
	public static Session getSessionById(String sessionId) {
		// A null id or disabled JWT mode returns null without touching the thread-local map.
		if (sessionId == null || ! isEnabled()) {
			return null;
		}
		return JwtSessionDao.getThreadLocalSessionMap().get(sessionId);
	}
	
	
	public static void addSession(Session session) {
		if(session == null || ! isEnabled()) {
			return;
		}	
		// Keyed by the id string in the same map that JwtSessionDao reads.
		JwtSessionDao.getThreadLocalSessionMap().put(session.getId().toString(), session);
	}
	
	/**
	 * 生成JWT RSA密钥。
	 * 
	 * @return 返回密钥类型kty及3个密钥(n,e,d)。
	 */
	public static Map<String, String> genJwtKey() {
		// RSA密钥为(n,e,d),JwtKey为(kid,kty,alg,n,e),其中"kty"("Key Type") Parameter密钥类型为"RSA", 使用 "n" and "e" 代表公钥,
		// "d" 代表私钥. so (n,e,d)三个的Base64表示会作为RSA JwtKey的参数。
		HashMap<String, String> map = new HashMap<>();
		KeyPairGenerator keyPairGen = null;
		try {
			// Generates a 2048-bit pair. Each number is written as big-endian Base64url.
			keyPairGen = KeyPairGenerator.getInstance("RSA");
			keyPairGen.initialize(2048);
			KeyPair keyPair = keyPairGen.generateKeyPair();
			RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
			RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
			map.put("kty", "RSA");
			map.put("n", BigEndianBigInteger.toBase64Url(publicKey.getModulus()));
			map.put("e", BigEndianBigInteger.toBase64Url(publicKey.getPublicExponent()));
			map.put("d", BigEndianBigInteger.toBase64Url(privateKey.getPrivateExponent()));
			return map;
		} catch (Exception e) {
			// On failure the error is logged and null returned.
			logger.error(e);
			return null;
		}
	}
	
	/**
	 * 创建服务器端Json Web Key。
	 * @param args
	 */
	public static void main(String[] args) {
		// A context is scanned only to obtain FrameworkJsonService for printing the key map.
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		// 采用@Component类的包扫描方式来加载所依赖的类及函数。
		ctx.scan("com.dev.framework.core");
		ctx.refresh();
		FrameworkJsonService frameworkJsonService = ctx.getBean(FrameworkJsonService.class);
		// The printed object has the members kty, n, e and d, the form that
		// JsonWebKey.Factory.newJwk parses in getRsaJsonWebKey.
		System.out.println(frameworkJsonService.toJson(genJwtKey()));
		ctx.close();
	}
}
