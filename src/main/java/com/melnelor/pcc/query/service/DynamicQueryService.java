/*
 * Contract for the query side: paged search, procedure calls returning out values, export of rows
 * to an Access file and its column config, and parsing a JSON request into QueryParamDTO.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.pcc.query.vo.QueryParamDTO;
import com.melnelor.pcc.query.vo.QueryResultDTO;
import com.melnelor.pcc.query.vo.TitleColumnDTO;

import java.util.List;
import java.util.Map;

/**
 * 说明： 动态查询服务
 */
public interface DynamicQueryService {

    QueryResultDTO searchPageList(QueryParamDTO queryParam);

    Map<String, Object> searchByProcedure(QueryParamDTO queryParam);

    Map<String, String> exportMDB(List<Map<String, Object>> dataList, String tableName, String exportConfId);

    List<TitleColumnDTO> getExportConfig(String configId);

    QueryParamDTO json2QueryParam(String jsonString);
}
