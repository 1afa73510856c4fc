/*
 * Exports rows of exportDemoService.list through ExportServiceFactoryService for each output type
 * and parses every result back with POI, iText or Jsoup. Setup enables the PDF watermark through
 * system properties before the context starts. It then creates two members with a random suffix:
 * one holding the ExportDemoService.list right, one holding only rights of another service. Each
 * export logs the permitted member in through LogonService and passes the new session id. The JSON
 * entity gives the title, columns, header labels, a gender dictionary and the template name.
 */
package com.dev.framework.service.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.authenticate.LogonService;
import com.dev.framework.core.exception.PermissionException;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.LoginFixture;
import com.dev.framework.test.Contexts;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Each export type through ExportServiceFactoryService.export, over a business service called with
 * the rights of a user logged in through LogonService; every produced file is read back.
 */
public class ExportJobTest {

	/**
	 * Watermark text passed as export.mark.text. The PDF test expects it on every page.
	 */
	private static final String MARK = "内部资料";

	/**
	 * Eight characters of a random UUID, appended to the login ids so each run creates new
	 * members.
	 */
	private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);

	private static XmlWebApplicationContext context;

	private static ExportServiceFactoryService factory;

	@BeforeClass
	public static void start() throws Exception {
		// Both properties are set before Contexts.start, ahead of every bean that start creates.
		System.setProperty("export.pdf.mark", "true");
		System.setProperty("export.mark.text", MARK);
		context = Contexts.start();
		factory = context.getBean(ExportServiceFactoryService.class);
		LoginFixture.memberWithRight(context, "exp_ok_" + SUFFIX, "service:ExportDemoService.list");
		LoginFixture.memberWithRight(context, "exp_no_" + SUFFIX, "service:OtherService.*");
	}

	@AfterClass
	public static void stop() {
		CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
		context.close();
	}

	private static FrameworkSession login(String loginId) throws Exception {
		// Logs in with the fixed password "pwd" from localhost. The returned session's id is what
		// export passes to the factory.
		return context.getBean(LogonService.class).login(loginId, "pwd", "sso", "localhost", "127.0.0.1", null, null);
	}

	private static ExportParamEntity entity(String ftlFile, String extra) {
		// extra is spliced in just before the closing brace, so it must begin with a comma. The
		// title test relies on a repeated title key in extra taking effect over the first one.
		String json = "{\"title\":\"Users\",\"entityKey\":[\"name\",\"gender\"],\"headerKey\":[\"姓名\",\"性别\"],"
				+ "\"dicMap\":{\"gender\":{\"M\":\"男\",\"F\":\"女\"}},\"ftlFile\":\"" + ftlFile + "\"" + extra + "}";
		return context.getBean(FrameworkJsonService.class).fromJson(json, ExportParamEntity.class);
	}

	private static InputStream export(String type, ExportParamEntity entity, int rows) throws Exception {
		FrameworkSession session = login("exp_ok_" + SUFFIX);
		// Arguments travel as a JSON array, so rows = 2 becomes "[2]" and runs list(2).
		return factory.export(type, entity, "exportDemoService", "list", "[" + rows + "]", session.getSessionId());
	}

	private static String cell(HSSFSheet sheet, int row, int col) {
		// Row and column indexes are 0-based. A row or cell that was never written throws a
		// NullPointerException here.
		return sheet.getRow(row).getCell(col).getStringCellValue();
	}

	@Test
	public void excelPutsRowsUnderHeadersWithDictionaryLabels() throws Exception {
		try (HSSFWorkbook wb = new HSSFWorkbook(export("excel", entity("", ""), 2))) {
			HSSFSheet sheet = wb.getSheetAt(0);
			// The title sits in row 1 and the headers in row 3, with data from row 4. Two rows
			// therefore end at last row index 5, and the dictionary turns M and F into their
			// labels.
			assertEquals("Users", cell(sheet, 1, 0));
			assertEquals("姓名", cell(sheet, 3, 0));
			assertEquals("性别", cell(sheet, 3, 1));
			assertEquals("name1", cell(sheet, 4, 0));
			assertEquals("男", cell(sheet, 4, 1));
			assertEquals("name2", cell(sheet, 5, 0));
			assertEquals("女", cell(sheet, 5, 1));
			assertEquals(5, sheet.getLastRowNum());
		}
	}

	@Test
	public void freemarkerAndJxlsTemplatesPutTheRowsInTheSheet() throws Exception {
		try (HSSFWorkbook wb = new HSSFWorkbook(export("excel_f", entity("table_excel", ""), 2))) {
			HSSFSheet sheet = wb.getSheetAt(0);
			// The freemarker template puts the title at row 0, the headers at row 1 and the data
			// from row 2.
			assertEquals("Users", cell(sheet, 0, 0));
			assertEquals("姓名", cell(sheet, 1, 0));
			assertEquals("name1", cell(sheet, 2, 0));
			assertEquals("男", cell(sheet, 2, 1));
			assertEquals("name2", cell(sheet, 3, 0));
			assertEquals("女", cell(sheet, 3, 1));
		}
		try (HSSFWorkbook wb = new HSSFWorkbook(export("excel_jxls", entity("table_jxls", ""), 2))) {
			HSSFSheet sheet = wb.getSheetAt(0);
			assertEquals("Users", cell(sheet, 0, 0));
			assertEquals("性别", cell(sheet, 1, 1));
			assertEquals("name1", cell(sheet, 2, 0));
			// The jxls template shows the raw codes M and F, not the dictionary labels.
			assertEquals("M", cell(sheet, 2, 1));
			assertEquals("name2", cell(sheet, 3, 0));
			assertEquals("F", cell(sheet, 3, 1));
		}
	}

	@Test
	public void pdfHoldsTheRowsAndTheWatermarkOnEveryPage() throws Exception {
		// Eighty rows make the table span at least two pages, so the watermark is checked on more
		// than one page.
		PdfReader reader = new PdfReader(export("pdf", entity("table_pdf", ""), 80));
		assertTrue(reader.getNumberOfPages() >= 2);
		StringBuilder all = new StringBuilder();
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			String text = PdfTextExtractor.getTextFromPage(reader, i);
			assertTrue("page " + i, text.contains(MARK));
			all.append(text).append('\n');
		}
		assertTrue(all.toString().contains("姓名"));
		// The extracted text joins a row's cells with a space. name80 is even, so it carries the F
		// label.
		assertTrue(all.toString().contains("name1 男"));
		assertTrue(all.toString().contains("name80 女"));
		reader.close();
	}

	@Test
	public void wordDocumentHoldsTheRows() throws Exception {
		String html = IOUtils.toString(export("word", entity("table_word", ""), 2), StandardCharsets.UTF_8);
		Element table = Jsoup.parse(html).select("table").first();
		// The word export is HTML. The first tr holds the headers, followed by one tr per row.
		assertEquals("姓名 性别", table.select("tr").get(0).text());
		assertEquals("name1 男", table.select("tr").get(1).text());
		assertEquals("name2 女", table.select("tr").get(2).text());
	}

	@Test
	public void callerWithoutTheRightIsRefused() throws Exception {
		FrameworkSession session = login("exp_no_" + SUFFIX);
		try {
			// The exp_no member holds only OtherService rights, so the call must raise
			// PermissionException.
			factory.export("excel", entity("", ""), "exportDemoService", "list", "[1]", session.getSessionId());
			fail("exported without the right");
		} catch (PermissionException e) {
			// refused
		}
	}

	@Test
	public void svgChartBecomesAnImageInThePdf() throws Exception {
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='120' height='60'><rect width='120' height='60' fill='#3366cc'/></svg>";
		// Adds an svgs array holding one chart to the entity.
		ExportParamEntity entity = entity("table_pdf", ",\"svgs\":[\"" + svg + "\"]");
		PdfReader reader = new PdfReader(export("pdf", entity, 1));
		// A one-element array lets the anonymous listener count images. Exactly one image is
		// expected across all pages.
		final int[] images = { 0 };
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			parser.processContent(i, new RenderListener() {
				public void renderImage(ImageRenderInfo info) {
					images[0]++;
				}

				public void renderText(TextRenderInfo info) {
				}

				public void beginTextBlock() {
				}

				public void endTextBlock() {
				}
			});
		}
		reader.close();
		assertEquals(1, images[0]);
	}

	@Test
	public void excelTakesABlankOrALongTitle() throws Exception {
		String title = "Monthly report of every user of the framework";
		// Both a blank and a long title land in row 1, cell 0, and data still starts at row 4.
		for (String t : new String[] { "", title }) {
			try (HSSFWorkbook wb = new HSSFWorkbook(export("excel", entity("", ",\"title\":\"" + t + "\""), 1))) {
				assertEquals(t, cell(wb.getSheetAt(0), 1, 0));
				assertEquals("name1", cell(wb.getSheetAt(0), 4, 0));
			}
		}
	}

	@Test
	public void pdfTempFilesGoWhenTheStreamIsClosed() throws Exception {
		// The stream stays open while the open files are listed, because the exportpdf_ temp files
		// are expected to exist only while it is open.
		InputStream in = export("pdf", entity("table_pdf", ""), 1);
		List<File> temps = openFiles("exportpdf_");
		assertFalse(temps.isEmpty());
		// Closing the stream must remove every temp file found above.
		in.close();
		for (File temp : temps) {
			assertFalse(temp + " left", temp.exists());
		}
	}

	/** The files named prefix* that this JVM holds open (Linux). */
	private static List<File> openFiles(String prefix) throws IOException {
		List<File> files = new ArrayList<File>();
		// Each entry under /proc/self/fd is a symbolic link to the file behind one open descriptor
		// of this process.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					String target = Files.readSymbolicLink(fd).toString();
					if (target.contains(File.separator + prefix)) {
						// A file deleted while open reads as "path (deleted)". The suffix is
						// stripped so exists() checks the plain path.
						files.add(new File(target.replace(" (deleted)", "")));
					}
				} catch (IOException closed) {
					// closed meanwhile
				}
			}
		}
		return files;
	}
}
