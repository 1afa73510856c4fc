/*
 * Exports a list as an Excel file by filling an xls template with JXLS. The template is taken from
 * the classpath, under the configured export directory, using the entity's template name plus
 * .xls. The list is passed to the template under the export data key and the entity under
 * "params". The filled workbook is written to a temp file and returned as an input stream. A null
 * entity throws, and processing errors are logged and return null.
 */
package com.dev.framework.service.export.excel;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.service.export.Constants;
import com.dev.framework.service.export.ExportParamEntity;
import com.dev.framework.service.export.ExportService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.inject.Named;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jxls.common.Context;
import org.jxls.util.JxlsHelper;
import org.springframework.util.ResourceUtils;

@Named("defaultExcelJXLSExportServiceImpl")
public class ExcelJXLSExportServiceImpl implements ExportService {
    private static final Log logger = LogFactory.getLog(ExcelJXLSExportServiceImpl.class);

    @Override
    public InputStream export(ExportParamEntity entity, List<?> list) throws Exception {
        if (entity == null){
            throw new RuntimeException("no ExportParamEntity to export");
        }

        String template = SystemConfigProperties.getProperty(Constants.EXPORT_RESOURCE_PATH_CONF,"export") + "/" +entity.getFtlFile() + ".xls";
        // This lookup sits outside the try, so a template that cannot be resolved to a file throws
        // to the caller instead of returning null.
        File fileTempl = ResourceUtils.getFile("classpath:" + template);

        FileOutputStream fout = null;
        try{
            //创建临时文件
            File file = File.createTempFile("exportexcel_", null);
            // Both streams are closed when this block ends, so the workbook is fully written
            // before the temp file is read back.
            try (
                    InputStream is = new FileInputStream(fileTempl);
                    OutputStream os = new FileOutputStream(file);
                    ) {
                Context context = new Context();
                context.putVar(Constants.EXPORT_DATA_KEY, list);
                context.putVar("params", entity);
                JxlsHelper.getInstance().setUseFastFormulaProcessor(false).processTemplate(is, os, context);
            }
            // The caller must close this stream, which reads the filled workbook back from the
            // temp file.
            return new FileInputStream(file);
        }
        catch(Exception e){
            logger.error("jxls导出excel文件失败", e);
            return null;
        }
        finally {
            if (fout != null){
                fout.close();
            }

        }
    }
}
