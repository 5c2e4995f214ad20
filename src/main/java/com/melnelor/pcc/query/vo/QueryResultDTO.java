/*
 * One page of query rows plus the total count of matching rows. totalCount counts every match, not
 * just this page: the endpoint test gets 4 with a page of 2. As a primitive int it reads 0 until
 * set.
 */
package com.melnelor.pcc.query.vo;

import java.util.List;
import java.util.Map;

/**
 * 查询结果
 */
public class QueryResultDTO {
    private Integer pageIndex;
    private Integer pageSize;
    /** 总条数 **/
    private int totalCount;
    /**
     * Rows keyed by upper-case column names, as HibernateDao's queries return them.
     */
    private List<Map<String, Object>> list;

    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<Map<String, Object>> getList() {
        return list;
    }

    public void setList(List<Map<String, Object>> list) {
        this.list = list;
    }
}
