/*
 * Exports a list as an Excel file by filling a FreeMarker template to HTML and then turning its
 * tables into xls bytes. HtmlGenerator renders the template with the entity and the list,
 * TableToXls converts the HTML, and the bytes go to a temp file that is returned as an input
 * stream. A null entity throws, while any failure after that is logged and returns null.
 */
package com.dev.framework.service.export.excel;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.service.export.Constants;
import com.dev.framework.service.export.ExportParamEntity;
import com.dev.framework.service.export.ExportService;
import com.dev.framework.service.export.freemaker.HtmlGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.inject.Named;

import me.chyxion.xls.TableToXls;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("defaultExcelFreeMakerExportServiceImpl")
public class ExcelFreeMakerExportServiceImpl implements ExportService {
    private static final Log logger = LogFactory.getLog(ExcelFreeMakerExportServiceImpl.class);
    /**
     * One generator is shared by every call and every instance of this class.
     */
    private static final HtmlGenerator htmlGenerator = new HtmlGenerator();

    @Override
    public InputStream export(ExportParamEntity entity, List<?> list) throws Exception {
        if (entity == null){
            throw new RuntimeException("no ExportParamEntity to export");
        }

        // For example, a directory value of export and a template name of orders give
        // export/orders.ftl.
        String template = SystemConfigProperties.getProperty(Constants.EXPORT_RESOURCE_PATH_CONF,"export") + "/" +entity.getFtlFile() + ".ftl";

        FileOutputStream fout = null;
        File file = null;
        try{
            //创建临时文件
            file = File.createTempFile("exportexcel_", null);
            //生成html
            String html = htmlGenerator.generate(template, entity,list);

            fout = new FileOutputStream(file);
            fout.write(TableToXls.process(html));
            // Closing here flushes every byte before the file is reopened for reading, so the
            // later close in finally does nothing more.
            fout.close();
            // the returned stream deletes the temp file when the caller closes it
            return Files.newInputStream(file.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
        }
        catch(Exception e){
            logger.error("导出excel文件失败", e);
            // Generation errors return null instead of throwing, and the temp file is deleted.
            if (file != null) {
                file.delete();
            }
            return null;
        }
        finally {
            // fout is only non-null once the file has been opened, so this closes it when the
            // write fails; an exception from this close propagates to the caller.
            if (fout != null){
                fout.close();
            }

        }
    }
}
