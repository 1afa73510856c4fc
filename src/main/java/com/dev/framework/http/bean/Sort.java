/*
 * Simple bean pairing a field name with a PageSort.SortEnum direction; it can be built empty and
 * filled through setters, or set in one step with the two-argument constructor, and has no checks,
 * so either value may be null.
 */
package com.dev.framework.http.bean;

public class Sort {
	private String sortField;
	private PageSort.SortEnum sortEnum;
	
	public Sort() {
	}
	
	public Sort(String sortField, PageSort.SortEnum sortEnum){
		this.sortField = sortField;
		this.sortEnum = sortEnum;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public PageSort.SortEnum getSortEnum() {
		return sortEnum;
	}

	public void setSortEnum(PageSort.SortEnum sortEnum) {
		this.sortEnum = sortEnum;
	}

}
