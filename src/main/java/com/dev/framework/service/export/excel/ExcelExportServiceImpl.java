package com.dev.framework.service.export.excel;

import com.dev.framework.core.configure.ConfigureProperties;
import com.dev.framework.service.export.ExportParamEntity;
import com.dev.framework.service.export.ExportService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * POI-based exporter: builds an .xls with a merged title block in rows 1-2, column headers in row
 * 3 and one data row per bean from row 4 on, then returns a stream over a temp file holding the
 * workbook.
 */
@Named("defaultExcelExportService")
public class ExcelExportServiceImpl implements ExportService {
    @Inject
    ConfigureProperties configureProperties;

    // 导出excel日志
    private static Logger logger = Logger.getLogger(ExcelExportServiceImpl.class);

    /**
     * 导出报表
     *
     * @param entity   业务实体类
     * @param datalist 实体列表
     * @return excel输入流
     */
    @Override
    public InputStream export(ExportParamEntity entity, List<?> datalist) throws NoSuchFieldException, SecurityException {
        // Logs before any check, so a null entity fails here with a NullPointerException rather
        // than with a null return.
        logger.info("开始导出excel报表: " + entity.getTitle()); // 信息日志

        // 创建excel
        HSSFWorkbook workbook = new HSSFWorkbook();
        // One style object is shared by every data cell; getCStyle mutates and returns this same
        // instance, so all data cells end up with identical formatting.
        HSSFCellStyle style = workbook.createCellStyle();

        // 报表标题
        String title = encodingStr(entity.getTitle());

        // 创建报表sheet; a blank or overlong title or one with characters a sheet name may not hold
        // is made into a valid name, while the title row keeps the title as given
        HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(title));
        sheet.setDefaultColumnWidth(15);

        // 创建标题行
        createTitle(workbook, sheet, title);

        // 从配置文件中获取导出属性
        List<String> exportProperties = entity.getEntityKey();
        // An empty property list or header list returns null instead of a stream, and callers must
        // handle that null.
        if (null == exportProperties || exportProperties.size() == 0) {
            logger.info("报表导出失败: 配置文件中未定义导出属性列表");
            return null;
        }

        // Headers and property names are matched by position only; a mismatch in count shifts or
        // drops columns without any error.
        String[] headers = entity.getHeaderKey().toArray(new String[0]);
        if (headers.length == 0) {
            logger.info("报表导出失败: 配置文件中未定义导出的列头");
            return null;
        }
        // 合并标题单元格
        sheet.addMergedRegion(new CellRangeAddress(1, 2, 0, headers.length - 1));

        // Row 3 sits directly below the title merged over rows 1-2; data starts at row 4, so these
        // three row numbers must move together.
        HSSFRow row = sheet.createRow(3); // 创建表格的头部行

        // 写入列头
        for (int i = 0; i < headers.length; i++) {
            HSSFCell cell = row.createCell(i);
            HSSFRichTextString text = new HSSFRichTextString(encodingStr(headers[i]));
            cell.setCellValue(text);
            cell.setCellType(HSSFCell.CELL_TYPE_STRING);
            // A new header style is created for every column; each call adds a style and a font to
            // the workbook.
            cell.setCellStyle(getHeaderStyle(workbook));
        }

        // 取得迭代器
        Iterator<?> it = datalist.iterator();

        // 循环往excel输出数据, 初始行号为4, 标题和表头在其之前
        int index = 4;
        // Fields are resolved once from the first bean's class and reused for every later bean, so
        // the list must hold one type; a missing name throws NoSuchFieldException out of export.
        Field[] fields = null;
        while (it.hasNext()) {
            // 每写入一行，cell下标重置为0
            int cellIndex = 0;
            row = sheet.createRow(index);
            index++;
            // 获取javaBean对象
            Object bean = it.next();
            if (fields == null) {
                fields = new Field[exportProperties.size()];
                for (int i = 0; i < exportProperties.size(); i++) {
                    // 取得私有属性
                    fields[i] = bean.getClass().getDeclaredField(exportProperties.get(i));
                }
            }
            // 循环写入一行的cell
            for (int i = 0; i < fields.length; i++) {
                // A null entry is skipped without advancing cellIndex, so later values shift left
                // one column.
                if (fields[i] == null) {
                    continue;
                }
                Field field = fields[i];
                // Failures are caught per cell and only logged, so a bad value leaves that cell
                // empty or partial while the export continues.
                try {
                    HSSFCell cell = row.createCell(cellIndex);// 创建实体属性对应的表格列
                    cellIndex++;
                    field.setAccessible(true);// 私有属性必须设置可以访问
                    Object value = field.get(bean); // 取得属性值
                    formatData(value, cell, field.getName(), entity);
                    cell.setCellStyle(getCStyle(workbook, style));
                } catch (Exception e) {
                    logger.error("报表导出失败", e);
                }
            }
        }

        // 设置列宽
        sheet.setDisplayFormulas(true);
        // Only the header-count columns are auto-sized; with headers.length 5, columns 0 to 4 are
        // resized.
        for (int i = 0; i < headers.length; i++) {
            sheet.autoSizeColumn(i, true);
        }

        // 输出文件
        FileOutputStream fileOut = null;
        try {
            // The returned stream deletes the temp file when the caller closes it.
            File file = File.createTempFile("exportexcel_", null);
            fileOut = new FileOutputStream(file);
            workbook.write(fileOut);
            // fileOut is closed before the input is opened (the finally block closing it again
            // does nothing), so the workbook is written in full.
            fileOut.close();
            return Files.newInputStream(file.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
        } catch (Exception e) {
            logger.error("导出文件失败", e);
            return null;
        } finally {
            if (null != fileOut) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    logger.error("文件关闭失败", e);
                }
            }
        }
    }

    /**
     * 设置单元格边框线
     *
     * @param workbook
     * @param style
     * @return
     */
    private static HSSFCellStyle getCStyle(HSSFWorkbook workbook, HSSFCellStyle style) {
        style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        style.setBorderRight(HSSFCellStyle.BORDER_THIN);
        style.setBorderTop(HSSFCellStyle.BORDER_THIN);
        // Centred alignment is used for every data cell and for the title and header styles.
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        style.setWrapText(false); // 不自动换行
        return style;
    }

    /**
     * 创建标题行
     *
     * @param workbook
     * @param sheet
     * @param title
     */
    private static void createTitle(HSSFWorkbook workbook, HSSFSheet sheet, String title) {
        // The title is placed in column 0 of row 1; export merges it across columns 0 to
        // headers.length-1 over rows 1 and 2.
        HSSFRow titleRow = sheet.createRow(1); // 创建表格的标题行
        HSSFCell titleCell = titleRow.createCell(0); // 设置标题单元格
        titleCell.setCellValue(title);
        // 设置标题单元格的样式
        HSSFCellStyle style = workbook.createCellStyle();
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER); // 设置文字水平居中对齐
        style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER); // 设置文字垂直居中对齐
        HSSFFont font = workbook.createFont(); // 创建字体样式
        font.setColor((short) 8); // 设置字体颜色
        font.setFontHeightInPoints((short) 15); // 设置字体大小
        font.setFontName("隶书"); // 设置字体名称
        font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL); // 设置字体粗细
        style.setFont(font); // 设置样式字体
        titleCell.setCellStyle(style); // 设置标题单元格样式
    }

    /**
     * 创建列头样式
     *
     * @param workbook
     * @return
     */
    private static HSSFCellStyle getHeaderStyle(HSSFWorkbook workbook) {
        // 定义一个样式
        HSSFCellStyle style = workbook.createCellStyle();
        // 设置样式
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER); // 设置文字水平居中对齐
        style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER); // 设置文字垂直居中对齐

        // 创建字体样式
        HSSFFont font = workbook.createFont();
        font.setColor((short) 8); // 设置字体颜色
        font.setFontHeightInPoints((short) 10); // 设置字体大小
        font.setFontName("宋体"); // 设置字体名称
        font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL); // 设置字体粗细
        style.setFont(font); // 设置样式字体
        return style;
    }

    /**
     * 格式化数值结果
     *
     * @param value
     * @param cell
     * @param fieldName
     * @param entity
     */
    private static void formatData(Object value, HSSFCell cell, String fieldName, ExportParamEntity entity) {
        // A dictionary in dicMap keyed by the field name replaces the raw value with its mapped
        // label; values without a mapping keep the raw value.
        if (entity != null && entity.getDicMap() != null){
            if (entity.getDicMap().get(fieldName) != null){
                String v = entity.getDicMap().get(fieldName).get(value);
                if (v != null){
                    value = v;
                }
            }
        }

        // Boxed numbers and booleans become typed cells; any other type becomes its toString text.
        if (value instanceof Integer) {
            int intValue = (Integer) value;
            cell.setCellValue(intValue);
        } else if (value instanceof Float) {
            float fValue = (Float) value;
            cell.setCellValue(fValue);
        } else if (value instanceof Double) {
            double dValue = (Double) value;
            cell.setCellValue(dValue);
        } else if (value instanceof Long) {
            long lValue = (Long) value;
            cell.setCellValue(lValue);
        } else if (value instanceof Boolean) {
            boolean bValue = (Boolean) value;
            cell.setCellValue(bValue);
        } else {
            // A null value that has no dictionary mapping throws a NullPointerException here,
            // which export's per-cell catch logs.
            cell.setCellValue(value.toString());
        }

    }

    /**
     * 空白字符串转换为空串
     *
     * @param str
     * @return
     */
    private static String encodingStr(String str) {
        try {
            // Null, empty or whitespace-only text becomes ""; export turns a blank title into a
            // usable sheet name.
            if (!StringUtils.isBlank(str)) {
                return str;
            } else {
                return "";
            }
        } catch (Exception e) {
            logger.error("字符编码转换异常", e);
            return "";
        }

    }
}
