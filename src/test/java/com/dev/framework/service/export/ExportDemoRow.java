/*
 * Immutable export row whose getters, name and gender, match the entityKey values.
 */
package com.dev.framework.service.export;

public class ExportDemoRow {

	private String name;

	private String gender;

	public ExportDemoRow(String name, String gender) {
		this.name = name;
		this.gender = gender;
	}

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}
}
