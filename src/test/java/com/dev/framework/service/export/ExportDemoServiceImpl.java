/*
 * Builds count rows numbered from 1, with odd numbers marked M and even F. For example, count 2
 * gives name1/M and name2/F. A count of zero or less gives an empty list.
 */
package com.dev.framework.service.export;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;

@Named("exportDemoService")
public class ExportDemoServiceImpl implements ExportDemoService {

	@Override
	public List<ExportDemoRow> list(int count) {
		List<ExportDemoRow> rows = new ArrayList<ExportDemoRow>();
		for (int i = 1; i <= count; i++) {
			rows.add(new ExportDemoRow("name" + i, i % 2 == 0 ? "F" : "M"));
		}
		return rows;
	}
}
