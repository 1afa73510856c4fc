/*
 * Builds a four-character captcha image with JCaptcha and remembers its text. getCaptchaImg draws
 * a fresh random code into a JPEG, writes it to the caller's stream and keeps that code in
 * captchaCode, so getCaptchaCode returns what the last image showed; draw the image first, then
 * read the code.
 */
package com.dev.framework.core.authenticate.captcha;

import com.octo.captcha.CaptchaFactory;
import com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import com.octo.captcha.component.image.color.SingleColorGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.DecoratedRandomTextPaster;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import com.octo.captcha.component.word.wordgenerator.WordGenerator;
import com.octo.captcha.engine.GenericCaptchaEngine;
import com.octo.captcha.image.gimpy.GimpyFactory;
import com.octo.captcha.service.multitype.GenericManageableCaptchaService;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.inject.Named;

/**
 * 验证码生成实现类
 *
 */
@Named("captchaServiceDefault2")
public class CaptchaServiceImpl implements CaptchaService {
    /** 验证码 */
    private String captchaCode = null;
    /** 字符生成器 */
    private RandomWordGenerator wordgen = new RandomWordGenerator("0123456789abcdefghijklmnopqrstuvwxyz");
    private Locale locale = Locale.getDefault();

    /**
     * 获得验证码
     * @param out 图片对象输出流
     * @throws Exception 生成异常
     */
    @Override
    public void getCaptchaImg(OutputStream out) throws Exception {

        // The text is dim grey (RGB 105,105,105), exactly four characters long, on a plain 80 by
        // 32 pixel background.
        Color colorDimGrey = new Color(105, 105, 105);
        SingleColorGenerator colorGen = new SingleColorGenerator(colorDimGrey);
        DecoratedRandomTextPaster decoratedPaster = new DecoratedRandomTextPaster(4, 4, colorGen, null);

        UniColorBackgroundGenerator backGenUni = new UniColorBackgroundGenerator(80, 32);

        Font[] fontlist = new Font[1];
        fontlist[0] = new Font("Arial", Font.PLAIN, 20);
        // There is one font, Arial, and its min and max size are both 20, so every glyph is the
        // same size.
        RandomFontGenerator fontGenRandom = new RandomFontGenerator(20, 20, fontlist);
        ComposedWordToImage wordtoimage = new ComposedWordToImage(fontGenRandom, backGenUni, decoratedPaster);

        // The code is stored before rendering, so a later getCaptchaCode call returns exactly the
        // text drawn in this image.
        final String word = captchaCode = wordgen.getWord(4);
        // 始终返回当前验证码，使图片内容与验证码一致
        WordGenerator wordGenerator = new WordGenerator() {
            @Override
            public String getWord(Integer arg0) {
                // The requested length is ignored: both overloads return this four-character word,
                // whatever length is asked for.
                return word;
            }

            @Override
            public String getWord(Integer arg0, Locale arg1) {
                return word;
            }
        };
        GimpyFactory captchaFactory = new GimpyFactory(wordGenerator, wordtoimage);
        CaptchaFactory[] captchaFactorys = new CaptchaFactory[]{captchaFactory};
        GenericCaptchaEngine imageEngine = new GenericCaptchaEngine(captchaFactorys);

        // The engine and service are built anew on each call, so no challenge state carries over
        // between images.
        GenericManageableCaptchaService captchaService = new GenericManageableCaptchaService(imageEngine, 180, 100000);
        ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
        BufferedImage challenge = captchaService.getImageChallengeForID(null, locale);
        ImageIO.write(challenge, "jpeg", jpegOutputStream);
        byte[] captchaChallengeAsJpeg = jpegOutputStream.toByteArray();
        // The JPEG is buffered whole and written in one piece. The stream is then closed, so the
        // caller cannot write to it afterwards.
        out.write(captchaChallengeAsJpeg);
        out.flush();
        out.close();

    }

    @Override
    public String getCaptchaCode() {
        // If no image has been drawn yet, a random code is made and kept. No image shows that code
        // until getCaptchaImg replaces it.
        if(captchaCode == null){
            captchaCode = wordgen.getWord(4);
        }
        return captchaCode;
    }

    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

}
