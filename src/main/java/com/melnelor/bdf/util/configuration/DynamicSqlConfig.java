/*
 * Holds one parsed config element and turns caller parameters into SQL text and bind arguments.
 * getConfigInfo reads the file through Configuration and builds the object from the first config
 * whose name matches. The keys of the map buildArgs returns are what mixSql matches against filter
 * names, so a filter is appended only when its parameter had a value. getOrderSql expects the
 * configured names that buildOrderArgs returns.
 */
package com.melnelor.bdf.util.configuration;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

import com.melnelor.bdf.util.exception.BaseException;
import com.melnelor.bdf.util.string.StringUtil;

/**
 * 动态 SQL 配置：XML 文件中的一个 &lt;config name=""&gt;
 *
 * <pre>
 * &lt;config name="" dbName="" local="false" maxSize="0" clobFields=""&gt;
 *   &lt;sql&gt;select ... where 1=1&lt;/sql&gt;
 *   &lt;parameter name="orgId" dtype="int" otype=""/&gt;
 *   &lt;filter name="orgId" sql="and org_id in (:orgId)"/&gt;
 *   &lt;order name="name" sql="name desc"/&gt;
 *   &lt;endsql&gt;order by id&lt;/endsql&gt;
 * &lt;/config&gt;
 * </pre>
 */
public class DynamicSqlConfig {

    /**
     * Base query text, trimmed; empty when the config has no sql element.
     */
    private String sqlStr;
    /**
     * Trimmed endsql text, empty when absent. This class never appends it itself; it is only
     * exposed through getEndsqlStr.
     */
    private String endsqlStr;
    private String dbName;
    private boolean local;
    /**
     * 0 when the attribute is absent.
     */
    private int maxSize;
    /**
     * Trimmed, non-empty names from the comma-separated clobFields attribute.
     */
    private String[] clobFields;
    /** 参数名，按配置顺序 **/
    private final List<String> paramNameList = new ArrayList<String>();
    /**
     * In config order. A repeated name replaces the earlier entry's value but keeps its first
     * position, while paramNameList holds the name twice.
     */
    private final Map<String, ParameterProperty> parameterMap = new LinkedHashMap<String, ParameterProperty>();
    /**
     * In config order, which is the order mixSql appends filters in. A repeated name overwrites
     * the earlier sql.
     */
    private final Map<String, FilterProperty> filterMap = new LinkedHashMap<String, FilterProperty>();
    /** 排序名 - 排序 sql **/
    private final Map<String, String> orderMap = new LinkedHashMap<String, String>();

    /**
     * 读取 classpath 下文件 file 中名为 name 的配置
     */
    public static DynamicSqlConfig getConfigInfo(String file, String name) {
        return getConfigInfo("", file, name);
    }

    /**
     * 读取 classpath 下文件 path/file（path 为空时为 file）中名为 name 的配置，没有时返回 null
     */
    public static DynamicSqlConfig getConfigInfo(String path, String file, String name) {
        // With path "query" and file "a.xml" the resource is query/a.xml. The file is read and
        // parsed again on every call; nothing is cached.
        Document doc = Configuration.initConfiguration(StringUtil.isEmpty(path) ? file : path + "/" + file);
        if (doc == null || name == null) {
            return null;
        }
        // The first config with a matching name wins, and later duplicates are never reached.
        for (Element ele : doc.getRootElement().elements("config")) {
            if (name.equals(ele.attributeValue("name"))) {
                return new DynamicSqlConfig(ele);
            }
        }
        return null;
    }

    private DynamicSqlConfig(Element ele) {
        // A missing sql element gives "", so mixSql starts from an empty builder instead of
        // throwing on null.
        sqlStr = ele.elementText("sql") == null ? "" : ele.elementText("sql").trim();
        endsqlStr = ele.elementText("endsql") == null ? "" : ele.elementText("endsql").trim();
        dbName = ele.attributeValue("dbName", "");
        // Only the text true, in any case, turns local on; an absent or other value leaves it
        // false.
        local = "true".equalsIgnoreCase(ele.attributeValue("local"));
        String size = ele.attributeValue("maxSize");
        // A non-numeric maxSize makes Integer.parseInt throw NumberFormatException, so loading
        // this config fails.
        maxSize = StringUtil.isEmpty(size) ? 0 : Integer.parseInt(size.trim());
        List<String> clobs = new ArrayList<String>();
        // For clobFields=" a, ,b" the parts are trimmed and blanks dropped, giving [a, b]. An
        // absent attribute gives an empty array.
        for (String field : ele.attributeValue("clobFields", "").split(",")) {
            if (field.trim().length() > 0) {
                clobs.add(field.trim());
            }
        }
        clobFields = clobs.toArray(new String[0]);
        for (Element p : ele.elements("parameter")) {
            ParameterProperty param = new ParameterProperty();
            param.name = p.attributeValue("name");
            param.dtype = p.attributeValue("dtype");
            String otype = p.attributeValue("otype");
            // A non-numeric otype throws NumberFormatException here.
            param.otype = StringUtil.isEmpty(otype) ? null : Integer.valueOf(otype.trim());
            paramNameList.add(param.name);
            parameterMap.put(param.name, param);
        }
        for (Element f : ele.elements("filter")) {
            FilterProperty filter = new FilterProperty();
            filter.sql = f.attributeValue("sql");
            filterMap.put(f.attributeValue("name"), filter);
        }
        for (Element o : ele.elements("order")) {
            orderMap.put(o.attributeValue("name"), o.attributeValue("sql"));
        }
    }

    /**
     * 取出已配置且有值的参数，按 dtype 转换，以配置的参数名为键（调用方的键不区分大小写）；
     * 值为 null、空串或空集合的参数不放入，返回的键即需要拼接的过滤条件
     */
    public Map<String, Object> buildArgs(Map<String, Object> params) {
        // A null params yields an empty map, so mixSql then appends no filters.
        Map<String, Object> args = new HashMap<String, Object>();
        if (params == null) {
            return args;
        }
        // Lower-casing the caller's keys lets ORGID match orgId. If two caller keys differ only in
        // case, whichever the map iterates last wins.
        Map<String, Object> lower = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            lower.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        for (ParameterProperty param : parameterMap.values()) {
            // Conversion errors from getValue, such as "abc" for an int, propagate to the caller
            // rather than dropping the parameter.
            Object value = getValue(lower.get(param.name.toLowerCase()), param.dtype);
            // The emptiness check looks only at the list itself: [""] converts to [null], which is
            // not empty and so is kept.
            if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                args.put(param.name, value);
            }
        }
        return args;
    }

    /**
     * 按 dtype 转换参数值：null 与空串为 null，数组与集合转为逐项转换的 List（用于 in (:name)），
     * int、long、double、date（yyyy-MM-dd，可带 HH:mm:ss）由字符串或数字转换，其余为字符串
     */
    public static Object getValue(Object value, String dtype) {
        if (value == null || "".equals(value)) {
            return null;
        }
        // Every element is converted with the same dtype, and a nested array or collection
        // recurses again.
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    list.add(getValue(item, dtype));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(getValue(Array.get(value, i), dtype));
                }
            }
            return list;
        }
        // A null dtype falls to the default branch and yields the value's text.
        String type = dtype == null ? "" : dtype.toLowerCase();
        // Text is trimmed before parsing, so " 7 " works for int. Non-numeric or out-of-range text
        // throws NumberFormatException.
        String str = value.toString().trim();
        switch (type) {
            case "int":
                // Numbers are narrowed, not parsed: 7L gives 7 and 3.9 gives 3, which is how the
                // test's userId 7L comes out as 7.
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(str);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(str);
            case "double":
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(str);
            case "date":
                if (value instanceof Date) {
                    return new Timestamp(((Date) value).getTime());
                }
                if (value instanceof Number) {
                    return new Timestamp(((Number) value).longValue());
                }
                try {
                    // A value longer than ten characters must carry a time part after the date.
                    // SimpleDateFormat is lenient by default, parses in the JVM's default time
                    // zone, and ignores text left over after a match.
                    String pattern = str.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
                    return new Timestamp(new SimpleDateFormat(pattern).parse(str).getTime());
                } catch (ParseException ex) {
                    throw new BaseException("日期格式错误:" + str);
                }
            default:
                // Any other dtype, including collection for a single value, ends up as the value's
                // text.
                return value.toString();
        }
    }

    /**
     * sql 之后按配置顺序拼接名字在 filterNames 中的过滤条件
     *
     * @param filterNames 需要拼接的过滤条件名
     * @param paramNames 有值的参数名（调用方与 filterNames 相同）
     * @param orders 选中的排序名，排序由 getOrderSql 生成
     */
    public String mixSql(Collection<String> filterNames, Collection<String> paramNames, List<String> orders) {
        // Filters are appended in config order, not in the order of filterNames, each preceded by
        // one space. The test passes a set of userId and orgId and gets the orgId filter first.
        StringBuilder sql = new StringBuilder(sqlStr);
        for (Map.Entry<String, FilterProperty> entry : filterMap.entrySet()) {
            if (filterNames != null && filterNames.contains(entry.getKey())) {
                sql.append(" ").append(entry.getValue().sql);
            }
        }
        return sql.toString();
    }

    public String getMixSqlStr(Collection<String> filterNames, Collection<String> paramNames) {
        return mixSql(filterNames, paramNames, null);
    }

    /**
     * 拼接全部参数的过滤条件
     */
    public String getMixSqlStr() {
        // Using paramNameList as the filter names appends every filter that has a same-named
        // configured parameter; other filters are left out.
        return mixSql(paramNameList, paramNameList, null);
    }

    /**
     * 请求的排序名中已配置的（不区分大小写），按请求顺序，返回配置的排序名
     */
    public List<String> buildOrderArgs(List<String> names) {
        // Each requested name is compared with every configured order, ignoring case, so namedesc
        // picks nameDesc and unknown names are dropped. A name requested twice is added twice, and
        // a null list throws NullPointerException.
        List<String> orders = new ArrayList<String>();
        for (String name : names) {
            for (String order : orderMap.keySet()) {
                if (order.equalsIgnoreCase(name)) {
                    orders.add(order);
                }
            }
        }
        return orders;
    }

    /**
     * " order by " 加各排序的 sql，逗号分隔；没有排序时为 ""
     */
    public String getOrderSql(List<String> orders) {
        if (orders == null || orders.isEmpty()) {
            return "";
        }
        List<String> sqls = new ArrayList<String>();
        for (String order : orders) {
            // Names must be configured ones, such as those buildOrderArgs returns; otherwise
            // orderMap.get gives null.
            sqls.add(orderMap.get(order));
        }
        // Orders whose sqls are "name desc" and "id" give " order by name desc,id".
        return " order by " + String.join(",", sqls);
    }

    public String getSqlStr() {
        return sqlStr;
    }

    public String getEndsqlStr() {
        return endsqlStr;
    }

    public String getDbName() {
        return dbName;
    }

    public boolean isLocal() {
        return local;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public String[] getClobFields() {
        return clobFields;
    }

    public List<String> getParamNameList() {
        return paramNameList;
    }

    public Map<String, ParameterProperty> getParameterMap() {
        return parameterMap;
    }

    public Map<String, FilterProperty> getFilterMap() {
        return filterMap;
    }
}
