package com.melnelor.bdf.util.configuration;

/**
 * 配置中的 &lt;parameter name="" dtype="" otype=""/&gt;
 */
public class ParameterProperty {
    /** 参数名 **/
    public String name;
    /** 数据类型：int、long、double、date、collection，其余按字符串 **/
    public String dtype;
    /** 存储过程输出参数的 java.sql.Types 类型，输入参数为 null **/
    public Integer otype;
}
