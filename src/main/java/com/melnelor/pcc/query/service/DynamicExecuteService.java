/*
 * Contract for running one configured write statement from request parameters, with no result
 * returned.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.pcc.query.vo.QueryParamDTO;

/**
 * 说明： 动态执行服务，例如新增，删除，修改
 */
public interface DynamicExecuteService {

    void executeSql(QueryParamDTO queryParam);
}
