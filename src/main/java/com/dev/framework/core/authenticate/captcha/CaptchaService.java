/*
 * Contract for a captcha source: write the challenge image to a stream, then read its code.
 */
package com.dev.framework.core.authenticate.captcha;

import java.io.OutputStream;
import java.util.Locale;

/**
 * 验证码生成接口
 *
 */
public interface CaptchaService {
    void getCaptchaImg(OutputStream out) throws Exception;
    String getCaptchaCode();
    void setLocale(Locale locale);
}
