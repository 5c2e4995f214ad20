package com.melnelor.pcc.query.controller;

/**
 * RestURL定义
 */
public class QueryRestURL {
    
    /**
     * 通用查询
     */
    public static final String query_v1 = "pcc/query/v1";
    /**
     * 通用执行，例如新增，删除，修改
     */
    public static final String execute_v1 = "pcc/execute/v1";
    
}
