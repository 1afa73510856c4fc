package com.dev.framework.http.bean;

/**
 * Sorting of paged queries; SortEnum is the direction a Sort carries.
 */
public class PageSort {
	/**
	 * Nested, so callers write PageSort.SortEnum.ASC or PageSort.SortEnum.DESC.
	 */
	public enum SortEnum {
		ASC, DESC
	}
}
