/*
 * Builds one shared FreeMarker Configuration for export templates on first use. The loader depends
 * on where the export resource directory resolves: a real directory is read from disk, and
 * anything else is read from the classpath under the same path. Either loader is wrapped, so
 * callers may name a template with or without the directory prefix.
 */
package com.dev.framework.service.export.freemaker;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.util.ResourceLoader;
import com.dev.framework.service.export.Constants;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.FileTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 导出模板的FreeMarker配置: 模板从导出资源目录(export.resource.path, 默认 export)读取,
 * 模板名可带该目录前缀(如 export/user.ftl), 也可直接写目录下的相对名(user.ftl)
 */
public class FreemarkerConfiguration {

	private static final Log logger = LogFactory.getLog(FreemarkerConfiguration.class);

	/**
	 * volatile lets the double-checked lock in getConfiguration publish the configuration: a
	 * thread that sees a non-null value also sees it fully built.
	 */
	private static volatile Configuration configuration;

	public static Configuration getConfiguration() {
		if (configuration == null) {
			synchronized (FreemarkerConfiguration.class) {
				if (configuration == null) {
					configuration = createConfiguration();
				}
			}
		}
		return configuration;
	}

	private static Configuration createConfiguration() {
		Configuration config = new Configuration(Configuration.VERSION_2_3_31);
		config.setDefaultEncoding("UTF-8");
		// Template errors are thrown to the caller rather than printed into the output.
		config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		String resourcePath = SystemConfigProperties.getProperty(Constants.EXPORT_RESOURCE_PATH_CONF, "export");
		File dir = new File(ResourceLoader.getPath(resourcePath));
		TemplateLoader loader;
		if (dir.isDirectory()) {
			try {
				loader = new FileTemplateLoader(dir);
				logger.info("导出模板目录: " + dir.getAbsolutePath());
			} catch (IOException e) {
				throw new IllegalStateException("导出模板目录不可读: " + dir.getAbsolutePath(), e);
			}
		} else {
			// 模板目录不在文件系统上(如打在jar包中), 从classpath读取
			loader = new ClassTemplateLoader(FreemarkerConfiguration.class.getClassLoader(), resourcePath);
			logger.info("导出模板从classpath读取: " + resourcePath);
		}
		config.setTemplateLoader(new ResourcePathTemplateLoader(loader, resourcePath));
		return config;
	}

	/**
	 * 去掉模板名中的导出资源目录前缀, 再交给读取该目录的loader
	 */
	private static class ResourcePathTemplateLoader implements TemplateLoader {

		private final TemplateLoader delegate;

		private final String prefix;

		ResourcePathTemplateLoader(TemplateLoader delegate, String resourcePath) {
			this.delegate = delegate;
			String p = resourcePath.replace('\\', '/');
			// Normalises the path into a prefix; for example "./export/" and "\export" both become
			// "export/".
			while (p.startsWith("/") || p.startsWith("./")) {
				p = p.substring(p.startsWith("/") ? 1 : 2);
			}
			while (p.endsWith("/")) {
				p = p.substring(0, p.length() - 1);
			}
			this.prefix = p + "/";
		}

		@Override
		public Object findTemplateSource(String name) throws IOException {
			// With prefix "export/", the name "export/user.ftl" is first looked up as "user.ftl"
			// inside the directory. If that finds nothing, or the name lacks the prefix, the name
			// is passed to the delegate unchanged.
			if (name.startsWith(prefix)) {
				Object source = delegate.findTemplateSource(name.substring(prefix.length()));
				if (source != null) {
					return source;
				}
			}
			return delegate.findTemplateSource(name);
		}

		/**
		 * Sources come straight from the delegate, so the remaining calls just hand them back to
		 * it.
		 */
		@Override
		public long getLastModified(Object templateSource) {
			return delegate.getLastModified(templateSource);
		}

		@Override
		public Reader getReader(Object templateSource, String encoding) throws IOException {
			return delegate.getReader(templateSource, encoding);
		}

		@Override
		public void closeTemplateSource(Object templateSource) throws IOException {
			delegate.closeTemplateSource(templateSource);
		}
	}
}
