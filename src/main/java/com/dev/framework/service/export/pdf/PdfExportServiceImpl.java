/*
 * Exports data as a PDF stream. It checks the requested template name, renders the PDF into a
 * temporary file through PdfDocumentGenerator and opens that file with DELETE_ON_CLOSE, so closing
 * the stream removes it. When the configured mark flag is true, that stream is passed to
 * waterMark. waterMark reads it fully, stamps a text mark and an optional image on every page into
 * a second temporary file, and returns a stream that deletes that file on close.
 */
package com.dev.framework.service.export.pdf;

import com.dev.framework.core.configure.ConfigureProperties;
import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.service.export.Constants;
import com.dev.framework.service.export.ExportParamEntity;
import com.dev.framework.service.export.ExportService;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("defaultPdfExportService")
public class PdfExportServiceImpl implements ExportService {
	
	private static final Log logger = LogFactory.getLog(PdfExportServiceImpl.class);

	@Inject
	ConfigureProperties configureProperties;
	
	@Override
	public InputStream export(ExportParamEntity entity, List<?> datalist) throws Exception {
		if(entity == null) {
			throw new RuntimeException("no ExportParamEntity to export");
		}
		String templateName = entity.getFtlFile() + ".ftl";
		// The name is normalized before the checks, so "a/../b" becomes "b.ftl" and is accepted.
		// "../b" and absolute paths are rejected, which keeps templates inside the export
		// directory.
		Path templateRelative = Paths.get(templateName).normalize();
		if(templateRelative.getRoot() != null || templateRelative.startsWith("..")) {
			throw new IllegalArgumentException("invalid template: " + entity.getFtlFile());
		}
		String template = SystemConfigProperties.getProperty(Constants.EXPORT_RESOURCE_PATH_CONF, "export") + "/"+ templateName;
		// Boolean.valueOf is true only for "true" in any case, so a missing or other value leaves
		// the PDF unmarked.
		String isMark = configureProperties.getProperty(Constants.EXPORT_PDF_MARK,false+"");
		File file = null;
		try {
			file = File.createTempFile("exportpdf_", null);
			PdfDocumentGenerator pdfGenerator = new PdfDocumentGenerator();
			pdfGenerator.generate(template, entity, datalist, file);
			// the stream deletes its temp file when closed (by the caller, or by waterMark)
			InputStream in = Files.newInputStream(file.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
			if(!Boolean.valueOf(isMark)) {
				return in;
			} else {
				String markText = StringUtils.trimToEmpty(configureProperties.getProperty(Constants.EXPORT_MARK_TEXT, ""));
				logger.info("文字水印内容：  "+markText);
				String imageFile = configureProperties.getProperty(Constants.EXPORT_MARK_IMAGE, "");
				logger.info("图片水印目录：  "+imageFile);
				return waterMark(in,markText,imageFile);
			}
		} catch (Exception e) {
			logger.error("导出pdf文件失败",e);
			// On failure the rendered temporary file is removed before the exception is rethrown.
			if (file != null) {
				file.delete();
			}
			throw e;
		}
	}

	private InputStream waterMark(InputStream inputFile, String markText, String imageFile) throws Exception {
		File outputFile = null;
		try {
			PdfReader reader;
			try {
				// The reader is built from the stream before it is closed, and closing the stream
				// deletes the first temporary file.
				reader = new PdfReader(inputFile);
			} finally {
				inputFile.close();
			}
			outputFile = File.createTempFile("exportpdf_", null);
			PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputFile));
			Rectangle pageRect = null;

			// The ",1" suffix selects the font at index 1 inside the simsun.ttc collection under
			// the export fonts folder.
			String font = new StringBuilder().append(SystemConfigProperties.getProperty(Constants.EXPORT_RESOURCE_PATH_CONF, "export")).append("/fonts/")
					.append("simsun.ttc").append(",").append(1).toString();
			BaseFont base = BaseFont.createFont(font, BaseFont.IDENTITY_H,
					BaseFont.EMBEDDED);
			// Pages are numbered from 1, so with 3 pages total is 4 and the loop stamps pages 1 to
			// 3.
			int total = reader.getNumberOfPages() + 1;
			String fontSize = configureProperties.getProperty(Constants.EXPORT_FONT_SIZE, "40").trim();

			for (int i = 1; i < total; i++) {
				PdfContentByte under = stamper.getUnderContent(i);
				under.beginText();
				under.setFontAndSize(base, Float.parseFloat(fontSize));
				// The size includes rotation, so x and y are the centre of the page as displayed.
				pageRect = stamper.getReader().getPageSizeWithRotation(i);
				float x = pageRect.getWidth() / 2;
				float y = pageRect.getHeight() / 2;
				if(StringUtils.isNotBlank(imageFile)) {
					Image image = Image.getInstance(imageFile);
					// The image is centred horizontally, with its lower edge at the page's
					// vertical centre.
					image.setAbsolutePosition(x-image.getWidth()/2, y);
					under.addImage(image);
				}
				under.setColorFill(new BaseColor(200, 190, 230));
				// The text is centred on x, 40 units below the page centre, and rotated 45
				// degrees.
				under.showTextAligned(Element.ALIGN_CENTER, markText, x, y - 40, 45);
				under.endText();
				under.setLineWidth(1.0F);
				under.stroke();
			}
			// Closing the stamper writes the output file, which must be complete before it is
			// reopened for reading.
			stamper.close();
			return Files.newInputStream(outputFile.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
		} catch (Exception e) {
			e.printStackTrace();
			if (outputFile != null) {
				outputFile.delete();
			}
			throw e;
		}
	}
}
