package com.melnelor.bdf.util.configuration;

/**
 * 配置中的 &lt;filter name="" sql=""/&gt;：同名参数有值时拼接到 sql 之后
 */
public class FilterProperty {
    /** 过滤条件 sql **/
    public String sql;
}
