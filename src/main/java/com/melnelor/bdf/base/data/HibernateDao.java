/*
 * Every public query, update and call method fixes a local flag and hands off to queryMap, unique,
 * execute or callProcedure. Each of these wraps its statement in a lambda for run. run is the one
 * place that opens the session, decides whether a transaction exists, commits, rolls back and
 * closes, so the lambdas only build, bind and execute. bind is shared by all native queries and
 * handles named versus positional arguments; callProcedure alone binds on a raw JDBC
 * CallableStatement. The factory cache is the only state shared across calls and threads.
 */
package com.melnelor.bdf.base.data;

import java.sql.CallableStatement;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.hikaricp.internal.HikariCPConnectionProvider;
import org.hibernate.jpa.TypedParameterValue;
import org.hibernate.query.NativeQuery;
import org.hibernate.resource.jdbc.spi.PhysicalConnectionHandlingMode;
import org.hibernate.transform.BasicTransformerAdapter;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import com.melnelor.bdf.util.string.StringUtil;

/**
 * 原生 SQL 数据访问。每个数据库名（空为 default）一个 SessionFactory，首次使用时由
 * db.&lt;name&gt;.url、db.&lt;name&gt;.username、db.&lt;name&gt;.password 配置创建。
 * 非 local 的调用在一个事务中执行并提交；local 的调用自动提交。
 * 查询的每一行是以大写列名为键的 Map。
 */
@Component
public class HibernateDao {

    /**
     * Result transformer for queryMap. It pairs each value with its alias by index and upper-cases
     * the alias, so "select id as Id" yields key ID. Aliases that differ only in case collide in
     * the HashMap, and the later column wins.
     */
    private static final BasicTransformerAdapter UPPER_CASE_MAP = new BasicTransformerAdapter() {
        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < tuple.length; i++) {
                row.put(aliases[i].toUpperCase(), tuple[i]);
            }
            return row;
        }
    };

    /** SQL NULL 按字符串类型绑定，连接串带 stringtype=unspecified 时由数据库推断类型 **/
    private static final TypedParameterValue NULL = new TypedParameterValue(StandardBasicTypes.STRING, null);

    @Autowired
    private Environment environment;

    /**
     * Keyed by the resolved name, "default" for an empty dbName. Nothing in this class removes
     * entries, so the settings read the first time for a name are the ones used from then on.
     */
    private final Map<String, SessionFactory> sessionFactories = new ConcurrentHashMap<String, SessionFactory>();

    private SessionFactory getSessionFactory(String dbName) {
        // computeIfAbsent builds at most one factory per name, even under concurrent first calls.
        // If the url property is missing, getRequiredProperty throws, nothing is stored, and the
        // next call tries again.
        return sessionFactories.computeIfAbsent(StringUtil.isEmpty(dbName) ? "default" : dbName, name -> {
            // For dbName "report" the keys read are db.report.url, db.report.username and
            // db.report.password. Username and password fall back to empty strings when unset.
            String prefix = "db." + name + ".";
            return new MetadataSources(new StandardServiceRegistryBuilder()
                    .applySetting(AvailableSettings.URL, environment.getRequiredProperty(prefix + "url"))
                    .applySetting(AvailableSettings.USER, environment.getProperty(prefix + "username", ""))
                    .applySetting(AvailableSettings.PASS, environment.getProperty(prefix + "password", ""))
                    // 连接池：归还时回滚未提交的工作（如读取游标的会话），并恢复不自动提交
                    .applySetting(AvailableSettings.CONNECTION_PROVIDER, HikariCPConnectionProvider.class.getName())
                    .applySetting(AvailableSettings.AUTOCOMMIT, "false")
                    // 会话持有同一个连接直到关闭，local 会话设置的自动提交因此一直有效
                    .applySetting(AvailableSettings.CONNECTION_HANDLING,
                            PhysicalConnectionHandlingMode.DELAYED_ACQUISITION_AND_HOLD)
                    .applySetting(AvailableSettings.ALLOW_UPDATE_OUTSIDE_TRANSACTION, "true")
                    .build()).buildMetadata().buildSessionFactory();
        });
    }

    /**
     * 新会话，连接不自动提交，由调用方关闭
     */
    public Session getSession(String dbName) {
        return getSessionFactory(dbName).openSession();
    }

    /**
     * 新会话，连接自动提交，由调用方关闭
     */
    public Session getLocalSession(String dbName) {
        Session session = getSession(dbName);
        // This runs on the session's single held connection, so every later statement in this
        // session auto-commits.
        session.doWork(connection -> connection.setAutoCommit(true));
        return session;
    }

    public List<Map<String, Object>> sqlAsMap(String dbName, String sql, Map<String, Object> args) {
        // A pageIndex and pageSize of 0 mean no paging, because queryMap only pages when pageSize
        // is positive.
        return queryMap(dbName, false, sql, 0, 0, args);
    }

    public List<Map<String, Object>> sqlAsMap(String dbName, String sql, int pageIndex, int pageSize, Map<String, Object> args) {
        return queryMap(dbName, false, sql, pageIndex, pageSize, args);
    }

    /**
     * The List goes to bind as positional ? arguments, not named ones.
     */
    public List<Map<String, Object>> sqlAsMapByCollection(String dbName, String sql, List<Object> args) {
        return queryMap(dbName, false, sql, 0, 0, args);
    }

    /**
     * Same as sqlAsMap, but on an auto-committing session with no transaction.
     */
    public List<Map<String, Object>> localQueryMap(String dbName, String sql, Map<String, Object> args) {
        return queryMap(dbName, true, sql, 0, 0, args);
    }

    public List<Map<String, Object>> localQueryMap(String dbName, String sql, int pageIndex, int pageSize, Map<String, Object> args) {
        return queryMap(dbName, true, sql, pageIndex, pageSize, args);
    }

    public List<Map<String, Object>> localQueryMap(String dbName, String sql, List<Object> args) {
        return queryMap(dbName, true, sql, 0, 0, args);
    }

    public Object SQLUnique(String dbName, String sql, Map<String, Object> args) {
        return unique(dbName, false, sql, args);
    }

    public Object LocalSQLUnique(String dbName, String sql, Map<String, Object> args) {
        return unique(dbName, true, sql, args);
    }

    public void executeSql(String dbName, String sql, Map<String, Object> args) {
        execute(dbName, false, sql, args);
    }

    /**
     * An array binds positionally; a null array means no arguments, as the endpoint test's schema
     * setup relies on.
     */
    public void executeSql(String dbName, String sql, Object[] args) {
        execute(dbName, false, sql, args);
    }

    public void localExecuteSql(String dbName, String sql, Map<String, Object> args) {
        execute(dbName, true, sql, args);
    }

    public void localExecuteSql(String dbName, String sql, Object[] args) {
        execute(dbName, true, sql, args);
    }

    /**
     * 执行 {call ...}，参数按位置传入，null 为无参数
     */
    public void callProcedure(String dbName, String sql, Object[] args) {
        callProcedure(dbName, false, sql, args);
    }

    public void localCallProcedure(String dbName, String sql, Object[] args) {
        callProcedure(dbName, true, sql, args);
    }

    /**
     * Runs the {call ...} text as a JDBC CallableStatement on the session's connection. Arguments
     * are set by position starting at 1, and no out parameters are registered here.
     */
    private void callProcedure(String dbName, boolean local, String sql, Object[] args) {
        run(dbName, local, session -> {
            session.doWork(connection -> {
                // try-with-resources closes the statement even if execute throws. The exception
                // then propagates through run, which rolls back a non-local transaction.
                try (CallableStatement cstmt = connection.prepareCall(sql)) {
                    for (int i = 0; args != null && i < args.length; i++) {
                        cstmt.setObject(i + 1, args[i]);
                    }
                    cstmt.execute();
                }
            });
            // The work has no result; returning null satisfies run's Function signature.
            return null;
        });
    }

    private Object unique(String dbName, boolean local, String sql, Map<String, Object> args) {
        // uniqueResult gives null when no row comes back and throws when more than one row does.
        return run(dbName, local, session -> bind(session.createNativeQuery(sql), args).uniqueResult());
    }

    private void execute(String dbName, boolean local, String sql, Object args) {
        // executeUpdate's row count is returned to run but dropped by this void method.
        run(dbName, local, session -> bind(session.createNativeQuery(sql), args).executeUpdate());
    }

    /**
     * 分页时 pageIndex 从1开始，pageSize 为0时不分页
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> queryMap(String dbName, boolean local, String sql, int pageIndex, int pageSize, Object args) {
        return run(dbName, local, session -> {
            NativeQuery<?> query = bind(session.createNativeQuery(sql), args);
            // Example: pageIndex 2 with pageSize 2 gives offset (2-1)*2 = 2 and limit 2, that is
            // the third and fourth rows. pageIndex must be at least 1 for the offset to be
            // non-negative.
            if (pageSize > 0) {
                query.setFirstResult((pageIndex - 1) * pageSize);
                query.setMaxResults(pageSize);
            }
            // Set after binding and paging; it applies to every returned row, so list() yields the
            // upper-case maps the cast below assumes.
            query.setResultTransformer(UPPER_CASE_MAP);
            return (List<Map<String, Object>>) query.list();
        });
    }

    /**
     * Map 按名称绑定 SQL 中用到的参数（集合按列表绑定，null 为 SQL NULL），List 与数组按位置绑定 ?
     */
    private static NativeQuery<?> bind(NativeQuery<?> query, Object args) {
        // Iterates the parameter names found in the SQL, not the map. Extra map keys are ignored,
        // and a name the map lacks is left unbound.
        if (args instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) args;
            for (String name : query.getParameterMetadata().getNamedParameterNames()) {
                // containsKey rather than a null check: a key mapped to null binds as SQL NULL,
                // while an absent key is skipped.
                if (!map.containsKey(name)) {
                    continue;
                }
                Object value = map.get(name);
                // A Collection expands into a comma list, which matches "in (:name)" clauses.
                if (value instanceof Collection) {
                    query.setParameterList(name, (Collection<?>) value);
                } else {
                    query.setParameter(name, value == null ? NULL : value);
                }
            }
        } else if (args != null) {
            // Any non-Map, non-List argument is cast to Object[], so another type throws
            // ClassCastException here. Positions start at 1, so values[0] binds the first ?.
            Object[] values = args instanceof List ? ((List<?>) args).toArray() : (Object[]) args;
            for (int i = 0; i < values.length; i++) {
                query.setParameter(i + 1, values[i] == null ? NULL : values[i]);
            }
        }
        return query;
    }

    /**
     * 非 local 在事务中执行并提交，出错回滚；local 自动提交
     */
    private <T> T run(String dbName, boolean local, Function<Session, T> work) {
        // Non-local sessions start a transaction at once. Local ones have none, so each statement
        // commits on its own.
        Session session = local ? getLocalSession(dbName) : getSession(dbName);
        Transaction transaction = local ? null : session.beginTransaction();
        try {
            T result = work.apply(session);
            // commit runs only after the work returns, so an exception skips it and goes straight
            // to the finally.
            if (transaction != null) {
                transaction.commit();
            }
            return result;
        } finally {
            // After a successful commit the status no longer allows rollback, so this only undoes
            // work when the work or the commit threw. The session is closed in every case,
            // returning its connection to the pool.
            if (transaction != null && transaction.getStatus().canRollback()) {
                transaction.rollback();
            }
            session.close();
        }
    }
}
