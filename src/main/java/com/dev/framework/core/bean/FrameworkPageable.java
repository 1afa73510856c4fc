/*
 * Paging state accessors: page number and page size, total record count and total page count, each
 * with a getter and a setter.
 */
package com.dev.framework.core.bean;

/**
 * 扩展分页功能
 *
 */
public interface FrameworkPageable {
    int getPageNo();

    void setPageNo(int pageNo);

    int getPageSize();

    void setPageSize(int pageSize);

    long getTotalRecord();

    void setTotalRecord(long totalRecord);

    int getTotalPage();

    void setTotalPage(int totalPage);
}
