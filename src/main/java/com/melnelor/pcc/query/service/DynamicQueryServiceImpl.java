/*
 * Runs SQL queries and stored procedures described by XML configurations and returns their rows as
 * maps keyed by column name. A request either names an entry in query/QueryConfig.xml, which
 * supplies the config path, file, name and child config names, or carries those values directly.
 * searchPageList resolves them, builds bound arguments, runs the main query through searchList
 * and, when paging, a wrapped count query. searchList picks where the ordering comes from, applies
 * paging or a size cap, then fetches each child config's rows in chunks of at most InLimit parents
 * and merges them into the matching parent rows. Separate paths call a stored procedure over a raw
 * JDBC connection, export rows to an Access file, and parse a JSON request into a QueryParamDTO.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.bdf.base.data.HibernateDao;
import com.melnelor.bdf.util.configuration.Configuration;
import com.melnelor.bdf.util.configuration.DynamicSqlConfig;
import com.melnelor.bdf.util.configuration.FilterProperty;
import com.melnelor.bdf.util.configuration.ParameterProperty;
import com.melnelor.bdf.util.exception.BaseException;
import com.melnelor.bdf.util.format.Parse;
import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.properties.GlobalProperties;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.pcc.query.vo.OrderParamDTO;
import com.melnelor.pcc.query.vo.QueryParamDTO;
import com.melnelor.pcc.query.vo.QueryResultDTO;
import com.melnelor.pcc.query.vo.TitleColumnDTO;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring bean dynamicQueryServiceImpl. It keeps no per-request fields, only the
 * shared static settings and the injected DAO.
 */
@Component("dynamicQueryServiceImpl")
public class DynamicQueryServiceImpl implements DynamicQueryService {

    /**
     * Path used when a request gives none; while it stays empty, searchPageList looks
     * configurations up by file and name only.
     */
    public static String DEFAULT_CONFIGPATH = "";

    /**
     * Config file used when a request names none.
     */
    public static String DEFAULT_CONFIGNAME = "database.xml";

    /**
     * Largest number of parent rows whose key values go into one child query; with 800, listChild
     * splits 2000 parents into three child queries.
     */
    public static int InLimit = 800;

    static {
        try {
            // Read from the global property ds_limit_in, with 800 as the fallback; an exception
            // here is ignored, so the field keeps its initial 800.
            InLimit = Parse.getInt(GlobalProperties.getProperty("ds_limit_in"), 800);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs every query, count and session; a config's isLocal flag chooses between its local and
     * non-local methods.
     */
    @Autowired
    private HibernateDao baseDao;

    /**
     * Fills queryParam from the QueryConfig.xml entry with this id, then runs it; searchPageList
     * looks an id up again only if queryParam itself carries a configId.
     */
    public QueryResultDTO searchByConfigId(String configId, QueryParamDTO queryParam) {
        return searchPageList(getQueryParamById(configId, queryParam));
    }

    /**
     * Mutates and returns the same queryParam: the matching items element's path, fileName and
     * configName attributes are copied onto it, and each child element adds its childConfigName
     * attribute, in document order, to the child config array. Throws BaseException when no entry
     * matches.
     */
    private QueryParamDTO getQueryParamById(String configId, QueryParamDTO queryParam) {

        Document doc = Configuration.initConfiguration("query/QueryConfig.xml");
        Element root = doc.getRootElement();
        // an id containing a quote would break out of the XPath literal
        Element config = configId != null && configId.contains("'") ? null : (Element) root
                .selectSingleNode("//items[@id='" + configId + "']");
        if (config == null) {
            Loggers.error("查询配置未找到,configId:" + configId);
            throw new BaseException("查询配置未找到,configId:" + configId);
        }
        queryParam.setConfigPath(config.attributeValue("path"));
        queryParam.setConfigFile(config.attributeValue("fileName"));
        queryParam.setConfigName(config.attributeValue("configName"));
        List<Element> childs = config.elements();
        if (childs != null) {
            String[] childNames = new String[childs.size()];
            for (int i = 0; i < childs.size(); i++) {
                Element ele = childs.get(i);
                childNames[i] = ele.attributeValue("childConfigName");
            }
            queryParam.setChildConfigName(childNames);
        }
        return queryParam;
    }

    /**
     * Runs the configured main query with child merging and fills a QueryResultDTO. A configId on
     * the request overrides any path, file and name it carries. With a positive page size the
     * total comes from a separate count query; otherwise it is the number of rows returned, which
     * the config's maximum size can cap.
     */
    @Override
    public QueryResultDTO searchPageList(QueryParamDTO queryParam) {

        if (!StringUtil.isEmpty(queryParam.getConfigId())) {
            queryParam = getQueryParamById(queryParam.getConfigId(), queryParam);
        }
        QueryResultDTO result = new QueryResultDTO();
        result.setPageSize(queryParam.getPageSize());
        result.setPageIndex(queryParam.getPageIndex());

        // While DEFAULT_CONFIGPATH is empty, an empty path here leads to the two-argument lookup
        // below.
        if (StringUtil.isEmpty(queryParam.getConfigPath())) {
            queryParam.setConfigPath(DEFAULT_CONFIGPATH);
        }

        if (StringUtil.isEmpty(queryParam.getConfigFile())) {
            queryParam.setConfigFile(DEFAULT_CONFIGNAME);
        }


        DynamicSqlConfig config = null;
        if (StringUtil.isEmpty(queryParam.getConfigPath())) {
            config = DynamicSqlConfig.getConfigInfo(queryParam.getConfigFile(), queryParam.getConfigName());
        } else {
            config = DynamicSqlConfig.getConfigInfo(queryParam.getConfigPath(), queryParam.getConfigFile(), queryParam.getConfigName());
        }

        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found!configName:" + queryParam.getConfigName() + " " + "childConfigName:" + queryParam.getChildConfigName());
        }

        // buildArgs turns the request params into bound arguments; the same key set is passed to
        // getMixSqlStr here and in searchList.
        Map<String, Object> args = config.buildArgs(queryParam.getParams());
        List<Map<String, Object>> list = searchList(queryParam.getConfigPath(), queryParam.getConfigFile(), config, queryParam.getChildConfigName(), args, queryParam.getOrders(), queryParam.getPageIndex(), queryParam.getPageSize());


        // Unlike searchList, no end SQL or ordering is appended to this SQL.
        String sql = config.getMixSqlStr(args == null ? null : args.keySet(), args == null ? null : args.keySet());

        if (queryParam.getPageSize() != null && queryParam.getPageSize() > 0) {
            // Wrapping the query as a derived table counts its rows whatever its select list; for
            // example, pageSize 20 with 53 matches gives a page of 20 rows and a total of 53.
            sql = "select count(*) from (" + sql + ") t ";
            Object objCount = null;
            if (config.isLocal()) {
                objCount = baseDao.LocalSQLUnique(config.getDbName(), sql, args);
            } else {
                objCount = baseDao.SQLUnique(config.getDbName(), sql, args);
            }

            result.setTotalCount(Parse.getInt(objCount));
        } else {
            // Without paging, the total is the size of what searchList returned, or 0 for null.
            result.setTotalCount(list == null ? 0 : list.size());
        }
        result.setList(list);
        return result;
    }

    /**
     * Resolves the config the same way searchPageList does and passes the request params to the
     * path-based overload as procedure arguments.
     */
    @Override
    public Map<String, Object> searchByProcedure(QueryParamDTO queryParam) {

        if (!StringUtil.isEmpty(queryParam.getConfigId())) {
            queryParam = getQueryParamById(queryParam.getConfigId(), queryParam);
        }

        if (StringUtil.isEmpty(queryParam.getConfigPath())) {
            queryParam.setConfigPath(DEFAULT_CONFIGPATH);
        }

        if (StringUtil.isEmpty(queryParam.getConfigFile())) {
            queryParam.setConfigFile(DEFAULT_CONFIGNAME);
        }
        return searchByProcedure(queryParam.getConfigPath(), queryParam.getConfigFile(), queryParam.getConfigName(), queryParam.getParams());
    }


    /**
     * Opens a session on the config's database, runs the procedure on its JDBC connection inside
     * doWork and returns out-parameter names mapped to values. Argument keys are lower-cased first
     * so the lookup by lower-cased parameter name matches whatever case the caller used. Any
     * failure is rethrown wrapped in RuntimeException, and the session is closed in every case.
     */
    public Map<String, Object> searchByProcedure(String confPath, String confFile, final String confName, final Map<String, Object> args) {
        final DynamicSqlConfig dsqlConfig = DynamicSqlConfig.getConfigInfo(confPath, confFile, confName);
        final Map<String, Object> result = new HashMap<String, Object>();
        final Map<String, Object> fArgs = new HashMap<String, Object>();

        if (args != null) {
            for (String key : args.keySet()) {
                fArgs.put(key.toLowerCase(), args.get(key));
            }
        }

        Session session = null;
        try {

            if (dsqlConfig.isLocal()) {
                session = baseDao.getLocalSession(dsqlConfig.getDbName());
            } else {
                session = baseDao.getSession(dsqlConfig.getDbName());
            }

            // Work gives the raw Connection that prepareCall needs; result is filled inside the
            // callback and read after doWork returns, which is why it is a final local.
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    // For local configs auto-commit is switched on, so the driver commits each
                    // statement the procedure runs; other connections keep their current setting.
                    if (dsqlConfig.isLocal()) {
                        connection.setAutoCommit(true);
                    }
                    searchByProcedure(dsqlConfig, connection, fArgs, result);
                }
            });

            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }



    /**
     * Binds each configured parameter by position, following paramNameList and starting at 1,
     * executes the call and copies each out parameter into result under its configured name. A
     * parameter with no otype is an input: its value comes from args by lower-cased name,
     * converted by DynamicSqlConfig.getValue to its dtype, or null when absent.
     */
    protected Map<String, Object> searchByProcedure(DynamicSqlConfig dsqlConfig, Connection connection, Map<String, Object> args, Map<String, Object> result) throws SQLException {
        if (result == null) {
            result = new HashMap<String, Object>();
        }

        // try-with-resources closes the statement only after all out values are read, and also on
        // failure.
        try (CallableStatement cstmt = connection.prepareCall(dsqlConfig.getSqlStr())) {
            List<String> paramNameList = dsqlConfig.getParamNameList();
            // Keeps each out parameter's position so its value can be fetched after execute.
            Map<Integer, ParameterProperty> outMap = new HashMap<Integer, ParameterProperty>();
            for (int i = 0; i < paramNameList.size(); i++) {
                String paramName = paramNameList.get(i);

                ParameterProperty param = dsqlConfig.getParameterMap().get(paramName);
                if (param.otype == null) {
                    if (args != null && args.containsKey(param.name.toLowerCase())) {
                        cstmt.setObject(i + 1, DynamicSqlConfig.getValue(args.get(param.name.toLowerCase()), param.dtype));
                    } else {
                        cstmt.setObject(i + 1, null);
                    }
                } else {
                    cstmt.registerOutParameter(i + 1, param.otype);
                    outMap.put(i + 1, param);
                }
            }

            cstmt.execute();
            for (Map.Entry<Integer, ParameterProperty> entry : outMap.entrySet()) {
                ParameterProperty param = entry.getValue();
                Object obj = cstmt.getObject(entry.getKey());

                // A collection out parameter is returned as a cursor; it is read into a list of
                // rows and then closed by this try block.
                if ("collection".equalsIgnoreCase(param.dtype)) {
                    try (ResultSet rst = (ResultSet) obj) {
                        result.put(param.name, getCollection(rst));
                    }
                } else {
                    result.put(param.name, obj);
                }
            }
            return result;
        }
    }


    /**
     * Reads every remaining row into a map keyed by upper-cased column name. CLOB and NCLOB values
     * are read whole as strings; if reading one fails, the error is logged and that column is left
     * out of the row map instead of being stored.
     */
    protected List<Map<String, Object>> getCollection(ResultSet rst) throws SQLException {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        ResultSetMetaData rsmd = rst.getMetaData();
        int colCount = rsmd.getColumnCount();
        while (rst.next()) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < colCount; i++) {
                int colType = rsmd.getColumnType(i + 1);
                String colName = rsmd.getColumnName(i + 1).toUpperCase();
                Object objValue = rst.getObject(i + 1);
                if (Types.CLOB == colType || Types.NCLOB == colType) {
                    Clob clob = (Clob) objValue;
                    try {
                        // getSubString is 1-based, so starting at 1 with the full length yields
                        // the whole text.
                        String strValue = clob.getSubString(1, (int) clob.length());
                        map.put(colName, strValue);
                    } catch (Exception e) {
                        Loggers.error(e);
                    }
                } else {
                    map.put(colName, objValue);
                }
            }
            data.add(map);
        }

        return data;
    }

    /**
     * Writes dataList into a new Access 2000 file and returns state and data entries: on success
     * data holds the file path, and on a missing export config or empty data it holds a message.
     * Each configured column becomes a VARCHAR column named by its title and filled from the row
     * value under its column attribute. Any exception is logged and an empty map is returned.
     */
    @Override
    public Map<String, String> exportMDB(List<Map<String, Object>> dataList, String tableName, String exportConfId) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            List<TitleColumnDTO> columnList = getExportConfig(exportConfId);
            if (columnList == null || columnList.size() == 0) {
                result.put("state", "fail");
                result.put("data", "导出参数未配置");
                return result;
            }

            if (dataList == null || dataList.size() == 0) {
                result.put("state", "fail");
                result.put("data", "没有数据可以导出");
                return result;
            }
            // The name starts with Export_ and, since the suffix is null, ends with .tmp; the file
            // is left in place for the caller, who gets its path.
            File mdbFile = File.createTempFile("Export_", null);

            // Closing the database writes it out before the path is reported.
            try (Database database = DatabaseBuilder.create(Database.FileFormat.V2000, mdbFile)) {
                // Falls back to the table name table when none is given.
                TableBuilder tableBuilder = new TableBuilder(StringUtil.isEmpty(tableName) ? "table" : tableName);
                for (TitleColumnDTO column : columnList) {
                    ColumnBuilder columnBuilder = new ColumnBuilder(column.getTitle());
                    columnBuilder.setSQLType(Types.VARCHAR);
                    tableBuilder.addColumn(columnBuilder.toColumn());
                }

                Table table = tableBuilder.toTable(database);

                for (Map<String, Object> row : dataList) {
                    Object[] values = new Object[columnList.size()];
                    int i = 0;
                    for (TitleColumnDTO column : columnList) {
                        // A missing key gives null; the column attribute is used exactly as
                        // written, so its case must match the row map keys.
                        values[i] = row.get(column.getColumn());
                        i++;
                    }
                    table.addRow(values);
                }
            }

            result.put("state", "success");
            result.put("data", mdbFile.getPath());

        } catch (Exception ex) {
            Loggers.error(ex);
        }
        return result;
    }


    /**
     * Reads the column list for one export id from query/ExportConfig.xml; each child of the
     * matching items element yields its title and column attributes in document order. Returns
     * null when the file cannot be loaded, the id contains a quote, or no entry matches.
     */
    @Override
    public List<TitleColumnDTO> getExportConfig(String configId) {
        List<TitleColumnDTO> result = new ArrayList<TitleColumnDTO>();

        Document doc = Configuration.initConfiguration("query/ExportConfig.xml");
        if (doc == null) {
            return null;
        }
        // an id containing a quote would break out of the XPath literal
        if (configId != null && configId.contains("'")) {
            return null;
        }
        // The path is relative to the document, so the root element must be export, with items
        // directly under it.
        String xpath = "export/items[@id='" + configId + "']";
        Element node_item = (Element) doc.selectSingleNode(xpath);
        if (node_item == null) {
            return null;
        }

        List<Element> children = node_item.elements();
        if (children == null) {
            return null;
        }

        for (Element ele : children) {
            TitleColumnDTO dto = new TitleColumnDTO();

            dto.setTitle(ele.attributeValue("title"));
            dto.setColumn(ele.attributeValue("column"));
            result.add(dto);
        }

        return result;
    }

    /**
     * Builds a QueryParamDTO from a JSON request; optString and optInt give empty strings and 0
     * for missing fields. Each params value is stored as a String, or as a String array when it is
     * a JSON array; for example, {"a":1,"b":["x","y"]} gives a="1" and b=["x","y"]. If parsing
     * fails partway, the error is logged and the partly filled DTO is returned.
     */
    @Override
    public QueryParamDTO json2QueryParam(String jsonString) {
        QueryParamDTO queryParamDTO = new QueryParamDTO();
        try {
            JSONObject jsonObj = new JSONObject(jsonString);

            queryParamDTO.setConfigPath(jsonObj.optString("configPath"));
            queryParamDTO.setConfigFile(jsonObj.optString("configFile"));
            queryParamDTO.setConfigName(jsonObj.optString("configName"));
            queryParamDTO.setConfigId(jsonObj.optString("configId"));
            // Absent values become 0; a page size of 0 later turns paging off in searchPageList
            // and searchList.
            queryParamDTO.setPageIndex(jsonObj.optInt("pageIndex"));
            queryParamDTO.setPageSize(jsonObj.optInt("pageSize"));

            JSONArray arr_childConf = jsonObj.optJSONArray("childConfigName");
            if (arr_childConf != null && arr_childConf.length() > 0) {

                String[] childConfigName = new String[arr_childConf.length()];
                for (int i = 0; i < arr_childConf.length(); i++) {
                    childConfigName[i] = arr_childConf.optString(i);
                }

                queryParamDTO.setChildConfigName(childConfigName);
            }

            JSONObject json_param = jsonObj.optJSONObject("params");
            if (json_param != null) {
                Map<String, Object> map_param = new HashMap<String, Object>();
                Iterator<String> iterator = json_param.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONArray arr_value = json_param.optJSONArray(key);
                    if (arr_value == null) {
                        String value = json_param.optString(key);
                        map_param.put(key, value);
                    } else {
                        String[] values = new String[arr_value.length()];
                        for (int i = 0; i < arr_value.length(); i++) {
                            values[i] = arr_value.optString(i);
                        }
                        map_param.put(key, values);
                    }
                }
                queryParamDTO.setParams(map_param);
            }


            JSONArray arr_order = jsonObj.optJSONArray("orders");
            if (arr_order != null && arr_order.length() > 0) {
                queryParamDTO.setOrders(new ArrayList<OrderParamDTO>());

                for (int i = 0; i < arr_order.length(); i++) {
                    // Each element must be a JSON object; anything else makes the cast throw,
                    // which ends parsing through the catch below.
                    JSONObject json_order = (JSONObject) arr_order.get(i);
                    OrderParamDTO orderParam = new OrderParamDTO();
                    orderParam.setName(json_order.optString("name"));
                    // Only a value rendered as the lower-case text true counts as ascending, which
                    // includes a JSON boolean true; any other or missing value means descending.
                    orderParam.setAsc(json_order.optString("asc").equals("true"));
                    queryParamDTO.getOrders().add(orderParam);
                }
            }

        } catch (Exception ex) {
            Loggers.error(ex);
        }
        return queryParamDTO;
    }

    /**
     * Builds the final SQL from the filtered query plus an end clause, runs it with paging, a size
     * cap or neither, then merges child rows and converts configured CLOB fields. Client orders
     * take precedence; otherwise an orderlist argument, separated by commas or vertical bars, is
     * matched against the config; otherwise the config's end SQL is used.
     */
    protected List<Map<String, Object>> searchList(String configPath, String configFile, DynamicSqlConfig config, String[] childConfigName,
                                                   Map<String, Object> args, List<OrderParamDTO> orders, Integer pageIndex, Integer pageSize) {

        List<Map<String, Object>> list = null;
        String sql = "";
        String endSql = "";
        String orderSql = buildOrderSql(orders);
        if (StringUtil.isEmpty(orderSql)) {

            // orderlist is read from the bound arguments built from the request params and is
            // lower-cased before splitting.
            String confOrders = (String) args.get("orderlist");
            if (confOrders == null || confOrders.length() == 0) {
                sql = config.getMixSqlStr(args.keySet(), args.keySet());
                endSql = config.getEndsqlStr();
            } else {
                List<String> orderlist = getStringList(confOrders.toLowerCase());
                orderlist = config.buildOrderArgs(orderlist);
                sql = config.mixSql(args.keySet(), args.keySet(), orderlist);
                endSql = config.getOrderSql(orderlist);
            }
        } else {
            // 如果客户端指定排序，配置文件中将不再支持排序
            sql = config.getMixSqlStr(args.keySet(), args.keySet());
            endSql = orderSql;
        }

        sql = sql + " " + endSql;
        // A positive page size pages the query; a missing or negative page index becomes 1, while
        // 0 is passed through unchanged.
        if (pageSize != null && pageSize > 0) {

            if (pageIndex == null || pageIndex < 0) {
                pageIndex = 1;
            }

            if (config.isLocal()) {
                list = baseDao.localQueryMap(config.getDbName(), sql, pageIndex, pageSize, args);
            } else {
                list = baseDao.sqlAsMap(config.getDbName(), sql, pageIndex, pageSize, args);
            }

        } else if (config.getMaxSize() > 0) {
            if (config.isLocal()) {
                list = baseDao.localQueryMap(config.getDbName(), sql, 1, config.getMaxSize(), args);
            } else {
                list = baseDao.sqlAsMap(config.getDbName(), sql, 1, config.getMaxSize(), args);
            }
        } else {
            if (config.isLocal()) {
                list = baseDao.localQueryMap(config.getDbName(), sql, args);
            } else {
                list = baseDao.sqlAsMap(config.getDbName(), sql, args);
            }
        }

        // Child queries run only when the main query returned rows. Each child's rows are merged
        // in turn, so a later child can overwrite fields of the same name set by an earlier one.
        if (list == null || list.size() <= 0) {
            // nothing
        } else if (childConfigName != null && childConfigName.length > 0) {

            for (String item : childConfigName) {
                DynamicSqlConfig childConfig = null;
                if (configPath == null || configPath.length() == 0) {
                    childConfig = DynamicSqlConfig.getConfigInfo(configFile, item);
                } else {
                    childConfig = DynamicSqlConfig.getConfigInfo(configPath, configFile, item);
                }
                // A null childConfig makes listChild return null, so that child is skipped.
                List<Map<String, Object>> childList = listChild(list, childConfig);

                if (childList != null && childList.size() > 0) {
                    list = appendField(list, childList, childConfig);
                }
            }
        }

        // After a child merge this runs on the upper-cased copies; setClobToString looks up
        // upper-cased field names in either case.
        setClobToString(config.getClobFields(), list);
        return list;
    }


    /**
     * Fetches child rows for all parents in chunks of at most InLimit parents. The child key is
     * the config's parameter names joined by underscores, so ORG and YEAR give ORG_YEAR. With one
     * parameter and no filter named after that key, each chunk's non-null key values go in as one
     * list argument; otherwise the filter SQL is repeated once per complete parent, joined with
     * or, and the values are bound positionally. Returns null when there is nothing to query or
     * several parameters lack a filter.
     */
    protected List<Map<String, Object>> listChild(List<Map<String, Object>> mainList, DynamicSqlConfig childConfig) {
        if (mainList == null || mainList.size() == 0 || childConfig == null || childConfig.getParamNameList() == null || childConfig.getParamNameList().size() == 0) {
            return null;
        }
        // Upper-casing a copy lets the lookups below use upper-cased names whatever case the DAO
        // returned.
        mainList = toUpperCase(mainList);

        String childKey = childConfig.getParamNameList().get(0);
        for (int i = 1; i < childConfig.getParamNameList().size(); i++) {
            childKey += "_" + childConfig.getParamNameList().get(i);
        }

        FilterProperty fp = null;
        // Filter names are matched to the joined key without regard to case, and the first match
        // wins.
        for (String key : childConfig.getFilterMap().keySet()) {
            if (childKey.equalsIgnoreCase(key)) {
                fp = childConfig.getFilterMap().get(key);
                break;
            }
        }

        List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
        if (fp == null && childConfig.getParamNameList().size() > 1) { // 多参数
            return null;
        } else if (fp == null && childConfig.getParamNameList().size() == 1) { // 单参数
            int childIndex = 0;
            while (true) {
                List<Object> vList = new ArrayList<Object>();
                // Each pass moves childIndex forward by up to InLimit rows; 1700 parents at 800
                // give passes over rows 0-799, 800-1599 and 1600-1699.
                for (int i = 0; i < InLimit && childIndex < mainList.size(); i++, childIndex++) {

                    Object value = mainList.get(childIndex).get(childKey.toUpperCase());
                    if (value != null) {
                        vList.add(value);
                    }
                }

                // A chunk whose key values were all null is skipped; the loop ends only after a
                // pass that starts at the end of the list and collects nothing.
                if (vList.size() == 0) {
                    if (childIndex < mainList.size()) {
                        continue;
                    }
                    break;
                }

                Map<String, Object> childArgs = new HashMap<String, Object>();
                childArgs.put(childKey, vList);
                // buildArgs converts the raw value list into the bound arguments the child SQL
                // expects.
                childArgs = childConfig.buildArgs(childArgs);
                String childSql = childConfig.getMixSqlStr() + " " + childConfig.getEndsqlStr();
                List<Map<String, Object>> cList = null;

                if (childConfig.isLocal()) {
                    cList = baseDao.localQueryMap(childConfig.getDbName(), childSql, childArgs);
                } else {
                    cList = baseDao.sqlAsMap(childConfig.getDbName(), childSql, childArgs);
                }

                if (mainList != null && mainList.size() > 0) {
                    listMap.addAll(cList);
                }
            }

            return listMap;
        }

        int childIndex = 0;
        // Wrapping keeps each parent's conditions grouped once they are joined with or; a = ? and
        // b = ? becomes (a = ? and b = ?).
        String sqlTemplate = fp.sql.trim();

        if (!sqlTemplate.startsWith("(") || !sqlTemplate.endsWith(")")) {
            sqlTemplate = "(" + sqlTemplate + ")";
        }

        while (true) {
            StringBuilder sb = new StringBuilder();
            List<Object> vList = new ArrayList<Object>();
            List<Object> temp = new ArrayList<Object>();
            int i = 0;
            for (; i < InLimit && childIndex < mainList.size(); i++, childIndex++) {
                temp.clear();
                Map<String, Object> item = mainList.get(childIndex);
                // Stops at the first null key value, so the size check below adds a parent only
                // when every parameter column has a value.
                for (String name : childConfig.getParamNameList()) {
                    Object value = item.get(name.toUpperCase());
                    if (value == null) {
                        break;
                    } else {
                        temp.add(value);
                    }
                }

                if (temp.size() == childConfig.getParamNameList().size()) {
                    // Every clause gets a leading or, so substring(3) below strips the first one's
                    // space and or.
                    sb.append(" or ");
                    sb.append(sqlTemplate);
                    vList.addAll(temp);
                }
            }

            if (vList.size() == 0) {
                if (childIndex < mainList.size()) {
                    continue;
                }
                break;
            }

            // For two complete parents with two parameters, this appends and ( (…) or (…)) after
            // the mixed SQL and binds four values in parent order.
            String childSql = childConfig.getMixSqlStr() + " " + " and (" + sb.toString().substring(3) + ")" + childConfig.getEndsqlStr();
            List<Map<String, Object>> cList = null;
            if (childConfig.isLocal()) {
                cList = baseDao.localQueryMap(childConfig.getDbName(), childSql, vList);
            } else {
                cList = baseDao.sqlAsMapByCollection(childConfig.getDbName(), childSql, vList);
            }
            if (mainList != null && mainList.size() > 0) {
                listMap.addAll(cList);
            }
        }
        return listMap;
    }

    /**
     * Returns new maps with upper-cased keys and leaves the input maps as they were; keys that
     * differ only in case collapse into one, and the later one in iteration order wins.
     */
    protected List<Map<String, Object>> toUpperCase(List<Map<String, Object>> list) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : list) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (String key : item.keySet()) {
                map.put(key.toUpperCase(), item.get(key));
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Builds an ORDER BY clause from the client orders, for example " order by a asc ,b desc " for
     * a ascending and b descending; returns an empty string when there are none.
     */
    protected String buildOrderSql(List<OrderParamDTO> orders) {
        String orderSql = "";
        if (orders != null && orders.size() > 0) {
            orderSql = " order by " + checkOrderName(orders.get(0).getName()) + (orders.get(0).getAsc() ? " asc " : " desc ");
            for (int i = 1; i < orders.size(); i++) {
                orderSql += "," + checkOrderName(orders.get(i).getName()) + (orders.get(i).getAsc() ? " asc " : " desc ");
            }
        }
        return orderSql;
    }

    // order names are concatenated into the SQL, so only plain column identifiers are accepted
    private static String checkOrderName(String name) {
        // Letters, digits, underscore, dot and dollar are allowed, so a qualified name such as
        // t.col passes; null and the empty string also pass.
        if (name != null && !name.matches("[\\p{L}\\p{N}_.$]*")) {
            throw new IllegalArgumentException("invalid order name: " + name);
        }
        return name;
    }

    /**
     * Merges child rows into upper-cased copies of the parent rows and returns those copies, so
     * the caller must replace its list with the result. One parameter joins on that single column;
     * several join on a composite key that getKey builds from every parameter column.
     */
    protected List<Map<String, Object>> appendField(List<Map<String, Object>> source, List<Map<String, Object>> appendInfo, DynamicSqlConfig childConfig) {
        source = toUpperCase(source);
        appendInfo = toUpperCase(appendInfo);
        List<String> keys = new ArrayList<String>();
        String childKey = childConfig.getParamNameList().get(0).toUpperCase();
        keys.add(childKey);
        for (int i = 1; i < childConfig.getParamNameList().size(); i++) {
            String item = childConfig.getParamNameList().get(i).toUpperCase();
            childKey = childKey + "_" + item;
            keys.add(item);
        }

        if (childConfig.getParamNameList().size() == 1) {
            source = appendField(source, appendInfo, childKey.toUpperCase());
        } else {
            source = appendField(source, appendInfo, keys, childKey);
        }

        return source;
    }

    /**
     * Copies every child field into the parent row, overwriting parent fields of the same name,
     * the key included.
     */
    protected Map<String, Object> appendField(Map<String, Object> source, Map<String, Object> appendInfo) {
        if (source == null || appendInfo == null || appendInfo.size() == 0) {
            return source;
        }

        source.putAll(appendInfo);
        return source;
    }

    /**
     * Indexes child rows by the key column's value and appends the matching one to each parent.
     * Values must be equal by equals and hashCode, so an Integer 5 and a Long 5 do not match. When
     * several child rows share a key, only the last one is appended.
     */
    protected List<Map<String, Object>> appendField(List<Map<String, Object>> source, List<Map<String, Object>> appendInfo, String keyField) {
        if (source == null || appendInfo == null || appendInfo.size() == 0) {
            return source;
        }

        Map<Object, Map<String, Object>> keyMap = new HashMap<Object, Map<String, Object>>();
        for (Map<String, Object> map : appendInfo) {
            if (!map.containsKey(keyField)) {
                continue;
            }
            keyMap.put(map.get(keyField), map);
        }

        for (Map<String, Object> map : source) {
            if (!map.containsKey(keyField)) {
                continue;
            }
            Object key = map.get(keyField);
            if (!keyMap.containsKey(key)) {
                continue;
            }
            appendField(map, keyMap.get(key));
        }
        return source;
    }

    /**
     * Works like the single-key merge, but both sides are indexed by the composite string getKey
     * builds from all key columns.
     */
    protected List<Map<String, Object>> appendField(List<Map<String, Object>> source, List<Map<String, Object>> appendInfo, List<String> keys, String keyField) {
        if (source == null || appendInfo == null || appendInfo.size() == 0) {
            return source;
        }

        Map<Object, Map<String, Object>> keyMap = new HashMap<Object, Map<String, Object>>();
        for (Map<String, Object> map : appendInfo) {
            String key = getKey(map, keys);
            keyMap.put(key, map);
        }

        for (Map<String, Object> map : source) {
            String key = getKey(map, keys);
            if (!keyMap.containsKey(key)) {
                continue;
            }
            appendField(map, keyMap.get(key));
        }
        return source;
    }

    /**
     * Prefixes each column's value, rendered as text by Parse.getString with an empty default,
     * with an underscore; a missing column adds only the underscore. Two columns whose values
     * render as A and B give _A_B.
     */
    protected String getKey(Map<String, Object> map, List<String> keys) {
        if (keys == null || keys.size() == 0) {
            return "";
        }

        StringBuilder sbKey = new StringBuilder();

        for (String key : keys) {
            sbKey.append("_");
            if (map.containsKey(key)) {
                sbKey.append(Parse.getString(map.get(key), ""));
            }
        }

        return sbKey.toString();
    }

    /**
     * Replaces Blob and Clob values in the named fields with their text, in place. Only the first
     * row is checked for the field, so a field missing there is skipped for all rows. A failed
     * conversion is logged and leaves the original value.
     */
    protected void setClobToString(String[] clobFields, List<Map<String, Object>> list) {
        if (clobFields == null || clobFields.length == 0 || list == null || list.size() == 0) {
            return;
        }

        for (String clobField : clobFields) {
            String key = clobField.toUpperCase();
            if (!list.get(0).containsKey(key)) {
                continue;
            }

            for (Map<String, Object> map : list) {
                Object value = map.get(key);
                if (value == null) {
                    continue;
                }

                if (value instanceof Blob) {
                    try {
                        String strValue = Parse.blob2String((Blob) value);
                        map.put(key, strValue);
                    } catch (Exception e) {
                        Loggers.error(e);
                    }

                } else if (value instanceof Clob) {
                    Clob clob = (Clob) value;
                    try {
                        String strValue = clob.getSubString(1, (int) clob.length());
                        map.put(key, strValue);
                    } catch (Exception e) {
                        Loggers.error(e);
                    }
                }
            }
        }
    }

    /**
     * Splits on runs of commas and vertical bars, trims each part and drops empty ones; "a, b||c,"
     * gives [a, b, c].
     */
    protected List<String> getStringList(String str) {

        if (str == null || str.length() == 0) {
            return new ArrayList<String>();
        }

        List<String> list = new ArrayList<>();
        String[] arr = str.split("[\\|,]+");
        for (String part : arr) {
            if (part == null || part.trim().length() == 0) {
                continue;
            }
            list.add(part.trim());
        }
        return list;
    }
}
