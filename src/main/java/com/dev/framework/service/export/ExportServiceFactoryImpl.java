/*
 * Turns an export request into a file stream. The type string selects an ExportService bean, and a
 * named business bean method is called with the arguments and current session to produce the rows.
 * Those rows go to the exporter together with the parameter entity. EXCEL, WORD and PDF take their
 * bean names from properties with defaults, while EXCEL_F and EXCEL_JXLS use fixed names. Failures
 * become ServiceException codes 1 to 4, except permission and logon exceptions, which pass through
 * unchanged.
 */
package com.dev.framework.service.export;

import com.dev.framework.core.annotation.RPCExclude;
import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.exception.NoLogonException;
import com.dev.framework.core.exception.PermissionException;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.core.util.ServiceUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

@RPCExclude
@Named("exportServiceFactoryService")
@Singleton
public class ExportServiceFactoryImpl implements ExportServiceFactoryService {

	/**
	 * Property keys whose values name the exporter bean for each configurable format; a blank
	 * value falls back to the default bean name.
	 */
	public static final String EXPORT_EXCEL_SERVICE = "export.excel.service";
	public static final String EXPORT_WORD_SERVICE = "export.word.service";
	public static final String EXPORT_PDF_SERVICE = "export.pdf.service";

	@Autowired(required = true)
	private ApplicationContext applicationContext;

	@Autowired(required = true)
	private FrameworkJsonService frameworkJsonService;

	private static final Log logger = LogFactory.getLog(ExportServiceFactoryImpl.class);

	/**
	 *导出文件
	 * @param type 导出类型
	 * @param entity 导出参数
	 * @param serviceName 业务服务名
	 * @param funcName 业务方法名
	 * @param args 查询条件 
	 * @param sessionid
	 * @return 导出文件流
	 * @throws ServiceException
	 * @throws PermissionException
	 * @throws NoLogonException
	 */
	@Override
	public InputStream export(String type, ExportParamEntity entity, String serviceName, String funcName, String args,
			String sessionid) throws ServiceException, PermissionException, NoLogonException {
		ExportService service = null;
		String excelFServiceName = "";
		ExportEnum exportType;
		try {
			// Matching is case-insensitive: "pdf" gives PDF, "excel_f" gives EXCEL_F, and "csv"
			// throws code 1. The call sits before the main try, so a null type is not converted
			// here.
			exportType = ExportEnum.valueOf(type.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ServiceException(1, "不支持该类型的导出:" + type);
		}
		switch (exportType) {
		case EXCEL:
			String excelServiceName = SystemConfigProperties.getProperty(EXPORT_EXCEL_SERVICE);
			if (StringUtils.isBlank(excelServiceName)) {
				excelServiceName = "defaultExcelExportService";
			}
			// A configured or default bean name that is absent from the context is reported as
			// code 2 rather than failing inside getBean.
			if (!applicationContext.containsBean(excelServiceName)) {
				throw new ServiceException(2, "没有对应类型的导出服务:" + type);
			}
			service = (ExportService) applicationContext.getBean(excelServiceName);
			break;
		case EXCEL_F:
			// These two formats have no property override; the bean name is fixed.
			excelFServiceName = "defaultExcelFreeMakerExportServiceImpl";
			if (!applicationContext.containsBean(excelFServiceName)) {
				throw new ServiceException(2, "没有对应类型的导出服务:" + type);
			}
			service = (ExportService) applicationContext.getBean(excelFServiceName);
			break;
		case EXCEL_JXLS:
			excelFServiceName = "defaultExcelJXLSExportServiceImpl";
			if (!applicationContext.containsBean(excelFServiceName)) {
				throw new ServiceException(2, "没有对应类型的导出服务:" + type);
			}
			service = (ExportService) applicationContext.getBean(excelFServiceName);
			break;
		case WORD:
			String wordServiceName = SystemConfigProperties.getProperty(EXPORT_WORD_SERVICE);
			if (StringUtils.isBlank(wordServiceName)) {
				wordServiceName = "defaultWordExportService";
			}
			if (!applicationContext.containsBean(wordServiceName)) {
				throw new ServiceException(2, "没有对应类型的导出服务:" + type);
			}
			service = (ExportService) applicationContext.getBean(wordServiceName);
			break;
		case PDF:
			String pdfServiceName = SystemConfigProperties.getProperty(EXPORT_PDF_SERVICE);
			if (StringUtils.isBlank(pdfServiceName)) {
				pdfServiceName = "defaultPdfExportService";
			}
			if (!applicationContext.containsBean(pdfServiceName)) {
				throw new ServiceException(2, "没有对应类型的导出服务:" + type);
			}
			service = (ExportService) applicationContext.getBean(pdfServiceName);
			break;
		// Covers enum constants without their own case; each current constant has one.
		default:
			throw new ServiceException(1, "不支持该类型的导出:" + type);
		}
		List<?> datalist = null;
		try {
			// The business service must itself be a bean, looked up by the same serviceName that
			// is passed on to callService.
			if (applicationContext.containsBean(serviceName)) {
				FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
				Map<String, String> params = new HashMap<String, String>();
				// The whole argument string is passed unparsed under the single key "params".
				params.put("params", args);
				// The result is cast to List, so a method that returns something else fails here
				// and is reported as code 4 by the generic catch.
				datalist = (List<?>) ServiceUtils.callService(applicationContext.getBean(serviceName), serviceName, funcName, params, frameworkJsonService, session);
			} else {
				throw new ServiceException(3, "没有要导出的业务服务:" + serviceName);
			}
			// Stores the requested format in lower case, for example EXCEL_JXLS becomes
			// excel_jxls, before the exporter reads the entity.
			entity.setType(type.toLowerCase());
			return service.export(entity, datalist);
		} catch (PermissionException e) {
			throw e;
		} catch (NoLogonException e) {
			throw e;
		} catch (Exception e) {
			logger.error("文件导出执行业务方法出错 type:" + type + " service:" + serviceName + " funcName:" + funcName, e);
			throw new ServiceException(4, "导出服务执行出错");
		}
	}
}
