package com.dev.framework.service.export.word;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.service.export.Constants;
import com.dev.framework.service.export.ExportParamEntity;
import com.dev.framework.service.export.ExportService;
import com.dev.framework.service.export.freemaker.HtmlGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.inject.Named;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renders a FreeMarker .ftl template to HTML and saves it as a .doc file, which Word opens as a
 * document (the template declares the msword content type).
 */
@Named("defaultWordExportService")
public class WordExportServiceImpl implements ExportService {

	private static final Log logger = LogFactory.getLog(WordExportServiceImpl.class);

	private static final HtmlGenerator htmlGenerator = new HtmlGenerator();

	@Override
	public InputStream export(ExportParamEntity entity, List<?> list) throws Exception {
		if (entity == null) {
			throw new RuntimeException("no ExportParamEntity to export");
		}
		// As in the PDF export, the template must be a relative path that stays under the export
		// directory.
		String templateName = entity.getFtlFile() + ".ftl";
		Path templateRelative = Paths.get(templateName).normalize();
		if (templateRelative.getRoot() != null || templateRelative.startsWith("..")) {
			throw new IllegalArgumentException("invalid template: " + entity.getFtlFile());
		}
		String template = SystemConfigProperties.getProperty(Constants.EXPORT_RESOURCE_PATH_CONF, "export") + "/" + templateName;

		FileOutputStream fout = null;
		try {
			//创建临时文件
			File file = File.createTempFile("exportword_", ".doc");
			//生成html
			String html = htmlGenerator.generate(template, entity, list);
			fout = new FileOutputStream(file);
			// UTF-8 BOM, so that Word reads the html as UTF-8 even without a charset meta
			fout.write(("\uFEFF" + html).getBytes("UTF-8"));
			// fout is set to null after an explicit close, so the finally block does not close it
			// a second time.
			fout.close();
			fout = null;
			return new FileInputStream(file);
		} catch (Exception e) {
			logger.error("导出word文件失败", e);
			// A failure is logged and returned as null rather than thrown, so callers must check
			// for null.
			return null;
		} finally {
			if (fout != null) {
				fout.close();
			}
		}
	}
}
