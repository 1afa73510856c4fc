/*
 * Renders a FreeMarker template into an HTML string for export. Pre-built HTML in params is
 * returned as is, skipping all other work. Otherwise each SVG string in params is converted to a
 * temporary PNG file. Each file's path is appended to params' SVG path list in the same order, so
 * the template can reach image i at index i. The template then receives the data list under
 * EXPORT_DATA_KEY, params under "params" and the absolute export resource directory under
 * EXPORT_RESOURCE.
 */
package com.dev.framework.service.export.freemaker;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.util.ResourceLoader;
import com.dev.framework.service.export.Constants;
import com.dev.framework.service.export.ExportParamEntity;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Singleton
public class HtmlGenerator {
	
	private Log logger = LogFactory.getLog(HtmlGenerator.class);
	
	public String generate(String template,ExportParamEntity params,List<?> entity) throws IOException, TemplateException {
		// Any non-blank pre-built HTML short-circuits SVG conversion and template rendering.
		if(StringUtils.isNotBlank(params.getHtmlContent())) {
			return params.getHtmlContent();
		}
		if(params.getSvgs() != null && params.getSvgs().size() > 0) {
			// The path list is created only when absent, so paths are appended after any entries
			// already in it.
			if(params.getSvgFilePaths() == null) {
				params.setSvgFilePaths(new LinkedList<>());
			}
			for(int i = 0;i < params.getSvgs().size();i++) {
				String svg = params.getSvgs().get(i);
				// A blank SVG still takes a null slot, so the paths stay aligned with the SVG
				// list.
				if(StringUtils.isBlank(svg)) {
					params.getSvgFilePaths().add(null);
				} else {
					PNGTranscoder t = new PNGTranscoder();
			        StringReader reader = new StringReader(svg);  
			        TranscoderInput in = new TranscoderInput(reader); 
			        try {
			        	// createTempFile adds its own unique part after the millisecond prefix, so
			        	// two images made in the same millisecond still get distinct files.
			        	File file = File.createTempFile("svgImg_"+System.currentTimeMillis(), ".png");
			        	try (FileOutputStream out = new FileOutputStream(file)) {
			        		t.transcode(in, new TranscoderOutput(out));
			        	}
			        	params.getSvgFilePaths().add(file.getAbsolutePath());
			        } catch(IOException | TranscoderException e) {
			        	logger.error("导出报表svg图片出错",e);
			        	// keeps the later images at their index
			        	params.getSvgFilePaths().add(null);
			        } 
				}
			}
		}
		BufferedWriter writer = null;
		String htmlContent = null;
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put(Constants.EXPORT_DATA_KEY, entity);
		variables.put("params",params);
		try {
			Configuration config = FreemarkerConfiguration.getConfiguration();
			config.setDefaultEncoding("UTF-8");
			Template tp = config.getTemplate(template); 
			StringWriter stringWriter = new StringWriter();
			writer = new BufferedWriter(stringWriter);  
			tp.setEncoding("UTF-8");
			// The configured export directory, "export" by default, is resolved through
			// ResourceLoader and made absolute, so templates can build full paths to resources
			// under it.
			String exportResourcePath = new File(ResourceLoader.getPath(SystemConfigProperties.getProperty(Constants.EXPORT_RESOURCE_PATH_CONF, "export"))).getAbsolutePath();
			variables.put(Constants.EXPORT_RESOURCE, exportResourcePath);
			tp.process(variables, writer);
			// The rendered text is read from the StringWriter that backs the buffered writer.
			htmlContent = stringWriter.toString();
			writer.flush();
		} finally {
			if(writer != null) {
				writer.close();
			}
		}
		return htmlContent;
	}
}
