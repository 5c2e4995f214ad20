/*
 * Runs SQL statements or stored procedures that are described by named entries in XML config
 * files. Each public entry point resolves a config path and file, falling back to the two static
 * defaults, and fetches a DynamicSqlConfig through getConfig. It throws when no config is found,
 * then calls the local or non-local baseDao method according to config.isLocal(). Map arguments
 * are first matched case-insensitively against the parameters the config declares and converted by
 * each declared dtype, while array arguments go to the DAO unchanged. The QueryParamDTO entry
 * point can first fill its config fields from an items element in query/QueryConfig.xml, chosen by
 * configId.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.bdf.base.data.HibernateDao;
import com.melnelor.bdf.util.configuration.Configuration;
import com.melnelor.bdf.util.configuration.DynamicSqlConfig;
import com.melnelor.bdf.util.configuration.ParameterProperty;
import com.melnelor.bdf.util.exception.BaseException;
import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.pcc.query.vo.QueryParamDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 说明： DynamicExecuteService接口的实现类
 * 
 */
@Component("dynamicExecuteService")
public class DynamicExecuteServiceImpl implements DynamicExecuteService {
    /** 默认的配置文件路径 **/
    public static String DEFAULT_CONFIGPATH = "";
    /** 默认的配置文件名 **/
    public static String DEFAULT_CONFIGNAME = "database.xml";

    /** 基类Dao **/
    @Autowired
    private HibernateDao baseDao;

    @Override
    @Transactional
    public void executeSql(QueryParamDTO queryParam) {
        // The configId lookup runs before the defaults are applied, so it overwrites whatever
        // path, file and name the caller set, and the defaults then fill only the fields it left
        // empty.
        if (!StringUtil.isEmpty(queryParam.getConfigId())) {
            queryParam = this.getQueryParamById(queryParam.getConfigId(), queryParam);
        }
        if (StringUtil.isEmpty(queryParam.getConfigPath())) {
            queryParam.setConfigPath(DEFAULT_CONFIGPATH);
        }
        if (StringUtil.isEmpty(queryParam.getConfigFile())) {
            queryParam.setConfigFile(DEFAULT_CONFIGNAME);
        }
        this.executeSql(queryParam.getConfigPath(), queryParam.getConfigFile(), queryParam.getConfigName(),
            queryParam.getParams());
    }

    protected QueryParamDTO getQueryParamById(String configId, QueryParamDTO queryParam) {
        // Loads the query index file, whose items elements map a configId to a SQL config
        // location.
        Document doc = Configuration.initConfiguration("query/QueryConfig.xml");
        Element root = doc.getRootElement();
        // configId is bound as an XPath variable rather than concatenated into the expression
        XPath xpath = DocumentHelper.createXPath("//items[@id=$configId]");
        SimpleVariableContext variables = new SimpleVariableContext();
        variables.setVariableValue("configId", configId);
        xpath.setVariableContext(variables);
        // selectSingleNode gives the first matching items element in document order when several
        // share an id, and null when none match.
        Element config = (Element) xpath.selectSingleNode(root);
        // An unknown configId is logged and raised as BaseException rather than falling through to
        // the defaults.
        if (config == null) {
            Loggers.error("查询配置未找到,configId:" + configId);
            throw new BaseException("查询配置未找到,configId:" + configId);
        }
        // dom4j returns null for an absent attribute, so a missing path, fileName or configName
        // clears the caller's value instead of keeping it.
        queryParam.setConfigPath(config.attributeValue("path"));
        queryParam.setConfigFile(config.attributeValue("fileName"));
        queryParam.setConfigName(config.attributeValue("configName"));
        // One entry is kept per child element, in document order; a child without a
        // childConfigName attribute leaves a null slot in the array.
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
     * 使用默认的路径与文件来解析XML
     * 
     * @param configName
     *            配置名称
     * @param args
     *            参数Map
     */
    public void executeSql(String configName, Map<String, Object> args) {
        // Both short overloads pin the path and file to the current static defaults and pass only
        // the config name and arguments through.
        this.executeSql(DEFAULT_CONFIGPATH, DEFAULT_CONFIGNAME, configName, args);
    }

    /**
     * 使用默认的路径与文件来解析XML
     * 
     * @param configName
     *            配置名称
     * @param args
     *            参数数组
     */
    public void executeSql(String configName, Object[] args) {
        this.executeSql(DEFAULT_CONFIGPATH, DEFAULT_CONFIGNAME, configName, args);
    }

    /**
     * 解析XML里的配置,执行SQL
     * 
     * @param configPath
     *            文件路径
     * @param configFile
     *            文件名
     * @param configName
     *            配置名称
     * @param args
     *            参数Map
     */
    public void executeSql(String configPath, String configFile, String configName, Map<String, Object> args) {
        // The lookup goes through getConfig, so an empty configPath selects the path-less form of
        // DynamicSqlConfig.getConfigInfo.
        DynamicSqlConfig config = getConfig(configPath, configFile, configName);
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + configName + "]");
        }
        // The caller's map is replaced by a new one that holds only the parameters the config
        // declares; extra keys are dropped and the original map is not changed.
        args = buildExecuteSqlArgs(args, config);
        // The same dbName and SQL text go to either DAO method; only isLocal decides which one
        // runs.
        if (config.isLocal()) {// 如果执行本地SQL
            baseDao.localExecuteSql(config.getDbName(), config.getSqlStr(), args);
        } else {
            baseDao.executeSql(config.getDbName(), config.getSqlStr(), args);
        }
    }

    /**
     * 解析XML里的配置,执行SQL
     * 
     * @param configPath
     *            文件路径
     * @param configFile
     *            文件名
     * @param configName
     *            配置名称
     * @param args
     *            参数数组
     */
    @Transactional
    public void executeSql(String configPath, String configFile, String configName, Object[] args) {
        // Positional arguments get no dtype conversion or name matching, so their order and types
        // must already fit the SQL placeholders.
        DynamicSqlConfig config = getConfig(configPath, configFile, configName);
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + configName + "]");
        }
        if (config.isLocal()) {// 如果执行本地SQL
            baseDao.localExecuteSql(config.getDbName(), config.getSqlStr(), args);
        } else {
            baseDao.executeSql(config.getDbName(), config.getSqlStr(), args);
        }
    }

    /**
     * 使用默认的路径与文件来解析XML,调用存储过程
     * 
     * @param configName
     *            配置名称
     * @param args
     *            参数Map
     */
    public void callProcedure(String configName, Map<String, Object> args) {
        this.callProcedure(DEFAULT_CONFIGPATH, DEFAULT_CONFIGNAME, configName, args);
    }

    /**
     * 使用默认的路径与文件来解析XML,调用存储过程
     * 
     * @param configName
     *            配置名称
     * @param args
     *            参数数组
     */
    public void callProcedure(String configName, Object[] args) {
        this.callProcedure(DEFAULT_CONFIGPATH, DEFAULT_CONFIGNAME, configName, args);
    }

    /**
     * 解析XML里的配置,调用存储过程
     * 
     * @param configPath
     * @param configFile
     * @param configName
     * @param args
     */
    public void callProcedure(String configPath, String configFile, String configName, Map<String, Object> args) {
        DynamicSqlConfig config = getConfig(configPath, configFile, configName);
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + configName + "]");
        }
        // buildProcedureArgs returns null, not an empty array, when args or the declared
        // parameters are empty, so the DAO receives null in that case.
        Object[] pArgs = this.buildProcedureArgs(args, config);
        if (config.isLocal()) {// 如果执行本地SQL
            baseDao.localCallProcedure(config.getDbName(), config.getSqlStr(), pArgs);
        } else {
            baseDao.callProcedure(config.getDbName(), config.getSqlStr(), pArgs);
        }
    }

    /**
     * 解析XML里的配置,调用存储过程
     * 
     * @param configPath
     * @param configFile
     * @param configName
     * @param args
     */
    public void callProcedure(String configPath, String configFile, String configName, Object[] args) {
        // As in the array form of executeSql, the array is passed unchanged, so its order must
        // match the procedure's parameter order.
        DynamicSqlConfig config = getConfig(configPath, configFile, configName);
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + configName + "]");
        }
        if (config.isLocal()) {// 如果执行本地SQL
            baseDao.localCallProcedure(config.getDbName(), config.getSqlStr(), args);
        } else {
            baseDao.callProcedure(config.getDbName(), config.getSqlStr(), args);
        }
    }

    /**
     * 获取配置
     * 
     * @param configPath
     * @param configFile
     * @param configName
     * @return
     */
    protected DynamicSqlConfig getConfig(String configPath, String configFile, String configName) {
        DynamicSqlConfig config = null;
        // A null or empty path uses the two-argument lookup, which is always the case while
        // DEFAULT_CONFIGPATH keeps its empty value.
        if (configPath == null || configPath.length() == 0) {
            config = DynamicSqlConfig.getConfigInfo(configFile, configName);
        } else {
            config = DynamicSqlConfig.getConfigInfo(configPath, configFile, configName);
        }
        return config;
    }

    /**
     * 组装执行executeSql的参数
     * 
     * @param args
     * @param config
     * @return
     */
    protected Map<String, Object> buildExecuteSqlArgs(Map<String, Object> args, DynamicSqlConfig config) {
        // The result is an empty map, never null, when the config, the args or the declared
        // parameters are missing or empty.
        Map<String, Object> result = new HashMap<String, Object>();
        if (config == null || args == null || args.size() == 0 || config.getParameterMap().size() == 0) {
            return result;
        }
        Map<String, Object> tmp = new HashMap<String, Object>();
        // Keys are lowercased so matching ignores case; two caller keys that differ only in case
        // collapse into one, and which value survives depends on HashMap iteration order. A null
        // key would throw here.
        for (Entry<String, Object> entry : args.entrySet()) {
            tmp.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        // Keys keep the casing from the config. For example, a declared parameter userId with
        // caller entry USERID="5" gives tmp {userid="5"} and then result {userId=getValue("5",
        // dtype)}; a declared parameter the caller omitted is still added, with getValue applied
        // to null.
        for (Entry<String, ParameterProperty> entry : config.getParameterMap().entrySet()) {
            String key = entry.getKey();
            Object value = DynamicSqlConfig.getValue(tmp.get(key.toLowerCase()), entry.getValue().dtype);
            result.put(key, value);
        }
        return result;
    }

    /**
     * 组装执行callProcedure的参数
     * 
     * @param args
     * @param config
     * @return
     */
    protected Object[] buildProcedureArgs(Map<String, Object> args, DynamicSqlConfig config) {
        if (config == null || args == null || args.size() == 0 || config.getParameterMap().size() == 0) {
            return null;
        }
        // The array length and slot order come from the config's paramNameList, which turns named
        // arguments into positional procedure arguments.
        Object[] result = new Object[config.getParamNameList().size()];
        Map<String, Object> tmp = new HashMap<String, Object>();
        for (Entry<String, Object> entry : args.entrySet()) {
            tmp.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        for (int i = 0; i < result.length; i++) {
            String key = config.getParamNameList().get(i);
            // Every name in paramNameList must have an entry in the parameter map, because its
            // dtype is read without a null check.
            Object value = DynamicSqlConfig.getValue(tmp.get(key.toLowerCase()),
                config.getParameterMap().get(key).dtype);
            result[i] = value;
        }
        return result;
    }
}
