/*
 * Stand-in for me.chyxion.xls.TableToXls (an HTML table to Excel converter), which no package
 * registry serves. Built on jsoup and Apache POI HSSF.
 */
package me.chyxion.xls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Converts the tables of an HTML text into an Excel (.xls) workbook: one sheet per table, one
 * row per tr, cell text per td/th, colspan/rowspan as merged regions. th cells are bold.
 */
public class TableToXls {
	private static final int MAX_SPAN = 1000;

	private TableToXls() {
	}

	/**
	 * @param html HTML text holding one or more tables
	 * @return the bytes of the .xls workbook (one empty sheet when there is no table)
	 */
	public static byte[] process(CharSequence html) {
		Document doc = Jsoup.parse(html == null ? "" : html.toString());
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFCellStyle headerStyle = workbook.createCellStyle();
		HSSFFont bold = workbook.createFont();
		bold.setBold(true);
		headerStyle.setFont(bold);

		Elements tables = doc.select("table");
		int sheetNo = 0;
		for (Element table : tables) {
			sheetNo++;
			writeTable(table, workbook.createSheet("Sheet" + sheetNo), headerStyle);
		}
		if (sheetNo == 0) {
			workbook.createSheet("Sheet1");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			workbook.write(out);
			workbook.close();
		} catch (IOException e) {
			throw new IllegalStateException("xls could not be written", e);
		}
		return out.toByteArray();
	}

	private static void writeTable(Element table, HSSFSheet sheet, HSSFCellStyle headerStyle) {
		// cells covered by a rowspan/colspan of an earlier cell, as "row:col"
		Set<String> occupied = new HashSet<String>();
		int rowIndex = 0;
		for (Element tr : table.select("tr")) {
			// rows of nested tables belong to those tables' own sheets
			if (tr.closest("table") != table) {
				continue;
			}
			HSSFRow row = sheet.getRow(rowIndex);
			if (row == null) {
				row = sheet.createRow(rowIndex);
			}
			int col = 0;
			for (Element td : tr.children()) {
				String tag = td.tagName();
				if (!"td".equals(tag) && !"th".equals(tag)) {
					continue;
				}
				while (occupied.contains(rowIndex + ":" + col)) {
					col++;
				}
				int colspan = span(td.attr("colspan"));
				int rowspan = span(td.attr("rowspan"));
				HSSFCell cell = row.createCell(col);
				cell.setCellValue(td.text());
				if ("th".equals(tag)) {
					cell.setCellStyle(headerStyle);
				}
				for (int r = rowIndex; r < rowIndex + rowspan; r++) {
					for (int c = col; c < col + colspan; c++) {
						occupied.add(r + ":" + c);
					}
				}
				if (colspan > 1 || rowspan > 1) {
					sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex + rowspan - 1, col, col + colspan - 1));
				}
				col += colspan;
			}
			rowIndex++;
		}
	}

	private static int span(String value) {
		if (value == null || value.trim().isEmpty()) {
			return 1;
		}
		try {
			int n = Integer.parseInt(value.trim());
			return n < 1 ? 1 : Math.min(n, MAX_SPAN);
		} catch (NumberFormatException e) {
			return 1;
		}
	}
}
