/*
 * Stand-in for com.qq.weixin.mp.aes.AesException of WeChat's message encryption sample library,
 * which no package registry serves. Written from the public description of the protocol.
 */
package com.qq.weixin.mp.aes;

/**
 * Failure of WeChat message encryption, decryption or signature checking, with the protocol's
 * error code.
 */
@SuppressWarnings("serial")
public class AesException extends Exception {

	public final static int OK = 0;
	public final static int ValidateSignatureError = -40001;
	public final static int ParseXmlError = -40002;
	public final static int ComputeSignatureError = -40003;
	public final static int IllegalAesKey = -40004;
	public final static int ValidateAppidError = -40005;
	public final static int EncryptAESError = -40006;
	public final static int DecryptAESError = -40007;
	public final static int IllegalBuffer = -40008;
	public final static int GenReturnXmlError = -40011;

	private final int code;

	public AesException(int code) {
		super(getMessage(code));
		this.code = code;
	}

	public AesException(int code, Throwable cause) {
		super(getMessage(code), cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	private static String getMessage(int code) {
		switch (code) {
		case ValidateSignatureError:
			return "signature check failed";
		case ParseXmlError:
			return "xml parse failed";
		case ComputeSignatureError:
			return "sha1 signature could not be computed";
		case IllegalAesKey:
			return "EncodingAESKey is illegal";
		case ValidateAppidError:
			return "appid check failed";
		case EncryptAESError:
			return "aes encryption failed";
		case DecryptAESError:
			return "aes decryption failed";
		case IllegalBuffer:
			return "decrypted buffer is illegal";
		case GenReturnXmlError:
			return "reply xml could not be built";
		default:
			return "error " + code;
		}
	}
}
