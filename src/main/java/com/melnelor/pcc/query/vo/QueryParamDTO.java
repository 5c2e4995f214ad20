/*
 * Plain bean carrying one query or execute request from JSON to the services. Every field is a
 * boxed or reference type, so an absent JSON field reads back as null rather than zero.
 */
package com.melnelor.pcc.query.vo;

import java.util.List;
import java.util.Map;

/**
 * 查询参数：配置（configId，或 configPath、configFile、configName）、参数、排序、分页与子配置
 */
public class QueryParamDTO {
    /** query/QueryConfig.xml 中的配置Id **/
    private String configId;
    private String configPath;
    private String configFile;
    private String configName;
    /**
     * Names of further configs to apply alongside the main one.
     */
    private String[] childConfigName;
    /** 页码，从1开始 **/
    private Integer pageIndex;
    /**
     * Rows per page; read together with pageIndex.
     */
    private Integer pageSize;
    /**
     * Raw values as JSON delivers them: strings, numbers or arrays. Keys may differ in case from
     * the configured names when passed to DynamicSqlConfig.buildArgs, which converts the values by
     * dtype and drops empty ones.
     */
    private Map<String, Object> params;
    /**
     * Sort requests, each a field name and a direction.
     */
    private List<OrderParamDTO> orders;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String[] getChildConfigName() {
        return childConfigName;
    }

    public void setChildConfigName(String[] childConfigName) {
        this.childConfigName = childConfigName;
    }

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

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public List<OrderParamDTO> getOrders() {
        return orders;
    }

    public void setOrders(List<OrderParamDTO> orders) {
        this.orders = orders;
    }
}
