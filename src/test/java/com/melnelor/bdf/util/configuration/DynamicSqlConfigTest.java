/*
 * Checks DynamicSqlConfig against the itemList config, loaded for each test instance from
 * database.xml. The tests cover argument conversion and dropping, filter concatenation, order name
 * matching and lookups that find nothing.
 */
package com.melnelor.bdf.util.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules of the SQL configs, on itemList of src/test/resources/database.xml.
 */
class DynamicSqlConfigTest {

    private final DynamicSqlConfig config = DynamicSqlConfig.getConfigInfo("database.xml", "itemList");

    @Test
    void buildArgsKeepsConfiguredValuesConvertedUnderTheirNames() {
        // ORGID matches orgId ignoring case and its strings become ints. name="" is dropped, other
        // is not configured, and 7L is narrowed to 7.
        Map<String, Object> args = config.buildArgs(Map.of("ORGID", new String[] {"11", "12"}, "name", "",
            "userId", 7L, "other", "x"));
        assertEquals(Map.of("orgId", List.of(11, 12), "userId", 7), args);
        // A ten-character value parses to midnight; the longer form keeps its time of day.
        assertEquals(Timestamp.valueOf("2026-01-02 00:00:00"), DynamicSqlConfig.getValue("2026-01-02", "date"));
        assertEquals(Timestamp.valueOf("2026-01-02 03:04:05"), DynamicSqlConfig.getValue("2026-01-02 03:04:05", "date"));
    }

    @Test
    void onlyTheGivenParametersBringInTheirFilters() {
        assertEquals("select i.id, i.name, i.org_id as orgId from pcc_item i where 1=1 and i.org_id in (:orgId)"
            + " and i.user_id = :userId", config.getMixSqlStr(Set.of("userId", "orgId"), Set.of("userId", "orgId")));
        // No filter names leave the base sql unchanged.
        assertEquals(config.getSqlStr(), config.getMixSqlStr(Set.of(), Set.of()));
    }

    @Test
    void ordersKeepOnlyConfiguredNames() {
        // bogus is not configured, and namedesc matches nameDesc ignoring case.
        List<String> orders = config.buildOrderArgs(List.of("bogus", "namedesc"));
        assertEquals(List.of("nameDesc"), orders);
        assertEquals(" order by i.name desc", config.getOrderSql(orders));
        // With no configured names left, getOrderSql gives "" instead of a bare order by.
        assertEquals("", config.getOrderSql(config.buildOrderArgs(List.of("bogus"))));
    }

    @Test
    void anUnknownConfigIsNull() {
        assertNull(DynamicSqlConfig.getConfigInfo("database.xml", "nope"));
        // A missing resource, query/nope.xml, gives null rather than an exception.
        assertNull(DynamicSqlConfig.getConfigInfo("query", "nope.xml", "itemList"));
    }
}
