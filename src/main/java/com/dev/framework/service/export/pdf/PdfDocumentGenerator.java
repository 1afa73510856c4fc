/*
 * Turns an export into a PDF file: the template is rendered to xhtml, then an A4 iText document
 * opened on the output file receives the layout from XMLWorker. Fonts named in the css are used
 * when registered; every other font request gets the default Chinese font.
 */
package com.dev.framework.service.export.pdf;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.util.ResourceLoader;
import com.dev.framework.service.export.Constants;
import com.dev.framework.service.export.ExportParamEntity;
import com.dev.framework.service.export.freemaker.HtmlGenerator;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerFontProvider;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * pdf生成: FreeMarker模板渲染成xhtml, 再由iText XMLWorker转成pdf.
 * 中文字体默认用导出资源目录下的 fonts/simsun.ttc (与水印字体相同),
 * export.fonts.path 配置的目录中的字体按css font-family使用
 */
public class PdfDocumentGenerator {

	private static final Log logger = LogFactory.getLog(PdfDocumentGenerator.class);

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final HtmlGenerator htmlGenerator = new HtmlGenerator();

	/**
	 * 生成pdf文件
	 * @param template 模板名
	 * @param params 导出参数
	 * @param data 数据
	 * @param out 输出文件
	 * @throws Exception
	 */
	public void generate(String template, ExportParamEntity params, List<?> data, File out) throws Exception {
		// Rendering happens before the output file is opened, so a template error leaves the file
		// untouched.
		String html = htmlGenerator.generate(template, params, data);
		String resourcePath = SystemConfigProperties.getProperty(Constants.EXPORT_RESOURCE_PATH_CONF, "export");
		String fontsPath = SystemConfigProperties.getProperty(Constants.EXPORT_FONT_PATH_CONF, resourcePath + "/fonts");
		// The ",0" suffix picks the first face of the TrueType collection, as iText's font naming
		// expects.
		String defaultFont = resourcePath + "/fonts/simsun.ttc,0";
		OutputStream os = null;
		Document document = new Document(PageSize.A4);
		try {
			os = new FileOutputStream(out);
			PdfWriter writer = PdfWriter.getInstance(document, os);
			document.open();
			// No separate css stream is given, so only iText's default css and the styles inside
			// the html apply.
			XMLWorkerHelper.getInstance().parseXHtml(writer, document, new ByteArrayInputStream(html.getBytes(UTF8)), null,
					UTF8, new ExportFontProvider(ResourceLoader.getPath(fontsPath), defaultFont));
		} finally {
			// Closing the document writes the end of the pdf, so it must come before the stream is
			// closed. A document that never opened is skipped.
			if (document.isOpen()) {
				document.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * 未注册(或未指定)的字体用默认中文字体
	 */
	private static class ExportFontProvider extends XMLWorkerFontProvider {

		private final String defaultFont;

		private BaseFont defaultBaseFont;

		ExportFontProvider(String fontsPath, String defaultFont) {
			super(new File(fontsPath).isDirectory() ? fontsPath : XMLWorkerFontProvider.DONTLOOKFORFONTS);
			this.defaultFont = defaultFont;
		}

		@Override
		public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, BaseColor color) {
			if (StringUtils.isNotBlank(fontname) && isRegistered(fontname)) {
				return super.getFont(fontname, encoding, embedded, size, style, color);
			}
			// The default font is loaded once per provider, which means once per generate call,
			// and reused for every later request.
			if (defaultBaseFont == null) {
				try {
					// Identity-H encoding with embedding lets any Unicode character, Chinese
					// included, show in the pdf.
					defaultBaseFont = BaseFont.createFont(defaultFont, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
				} catch (Exception e) {
					logger.error("pdf默认字体加载失败: " + defaultFont, e);
					// On failure the parent's font is used. The load is tried again on the next
					// request, because defaultBaseFont stays null.
					return super.getFont(fontname, encoding, embedded, size, style, color);
				}
			}
			return new Font(defaultBaseFont, size, style, color);
		}
	}
}
