/*
 * Drives the HTTP endpoints through MockMvc against a live database, rebuilding the tables and
 * functions before every test through HibernateDao. Each test sends a request, unwraps the JSON
 * success envelope with call, and checks the rows, out values, spreadsheet, Access file or
 * database changes that result. Row keys are upper-case because HibernateDao upper-cases aliases,
 * so assertions read ID, NAME and ORGNAME. Expected ids follow directly from the four seeded
 * pcc_item rows.
 */
package com.melnelor.pcc.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.melnelor.bdf.base.data.HibernateDao;
import com.melnelor.pcc.query.service.DynamicExecuteServiceImpl;

/**
 * The endpoints, one test each through the running Spring context, against PostgreSQL
 * (scripts/setup-db.sh). The SQL configs are src/test/resources/database.xml and query/.
 */
@SpringBootTest
@AutoConfigureMockMvc
class DynamicQueryEndpointsTest {

    /** id, name, org (科室), unit (局), user id, login name */
    private static final String[] SCHEMA = {
        "drop table if exists pcc_item",
        "drop table if exists pcc_org",
        "create table pcc_org(id int primary key, name varchar(50))",
        "create table pcc_item(id int primary key, name varchar(50), org_id int, unit_id int, user_id int,"
            + " login_name varchar(50))",
        "insert into pcc_org values (11, '财务科'), (12, '办公室')",
        "insert into pcc_item values (1, 'a', 11, 101, 2, 'zhangsan'), (2, 'b', 12, 102, 2, 'zhangsan'),"
            + " (3, 'c', 11, 103, 1, 'admin'), (4, 'd', 12, 101, 3, 'lisi')",
        "create or replace function pcc_item_count(p_org_id int, out total int, out items refcursor) as $$"
            + " begin select count(*) into total from pcc_item where org_id = p_org_id;"
            + " open items for select id, name from pcc_item where org_id = p_org_id order by id; end"
            + " $$ language plpgsql",
        "create or replace function pcc_item_rename(p_id int, p_name varchar) returns void as $$"
            + " begin update pcc_item set name = p_name where id = p_id; end $$ language plpgsql",
    };

    @Autowired
    private MockMvc mvc;
    @Autowired
    private HibernateDao dao;
    /**
     * Used directly for callProcedure, which this test reaches without going through HTTP.
     */
    @Autowired
    private DynamicExecuteServiceImpl executeService;
    /**
     * Only parses response bodies; it is separate from the context's ObjectMapper.
     */
    private final ObjectMapper json = new ObjectMapper();

    @BeforeEach
    void createTables() {
        // Dropping and recreating both tables each time keeps inserts and renames from leaking
        // between tests. Each statement runs in its own committed transaction, with the null array
        // meaning no bind arguments.
        for (String sql : SCHEMA) {
            dao.executeSql("", sql, (Object[]) null);
        }
    }

    /**
     * Fails the test, with the body as the message, unless success is true. It then returns only
     * the data node, which is null when the reply has none.
     */
    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString();
        JsonNode node = json.readTree(body);
        assertTrue(node.get("success").asBoolean(), body);
        return node.get("data");
    }

    private JsonNode searchPage(String query, String body, String... headers) throws Exception {
        MockHttpServletRequestBuilder request = post("/pcc/query/v1/searchPage" + query)
            .contentType(MediaType.APPLICATION_JSON).content(body);
        // headers are read as name-value pairs, so a loginName pair sets one header; an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return call(request);
    }

    /**
     * Keeps response order, which is what the ordering assertions compare.
     */
    private static List<Integer> ids(JsonNode list) {
        List<Integer> ids = new ArrayList<Integer>();
        list.forEach(row -> ids.add(row.get("ID").asInt()));
        return ids;
    }

    /**
     * An unknown id gives an empty list, so get(0) in callers would throw.
     */
    private List<Map<String, Object>> item(int id) {
        return dao.sqlAsMap("", "select name, org_id from pcc_item where id = :id", Collections.singletonMap("id", id));
    }

    @Test
    void searchPagePagesFiltersOrdersAndAddsChildFields() throws Exception {
        // Page 2 of size 2 starts at offset (2-1)*2 = 2, so ids 3 and 4 come back while totalCount
        // still counts all four rows.
        JsonNode page = searchPage("", "{\"configId\":\"items\",\"pageIndex\":2,\"pageSize\":2}");
        assertEquals(4, page.get("totalCount").asInt());
        assertEquals(List.of(3, 4), ids(page.get("list")));
        // ORGNAME is not a pcc_item column; row id 3 has org 11, whose pcc_org name is 财务科.
        assertEquals("财务科", page.get("list").get(0).get("ORGNAME").asText());

        // Both orgs together match all four rows, and the empty name adds no filter. Sorting names
        // descending puts d first, so page 1 of size 1 holds id 4.
        JsonNode filtered = searchPage("", "{\"configName\":\"itemList\",\"pageIndex\":1,\"pageSize\":1,"
            + "\"params\":{\"orgId\":[\"11\",\"12\"],\"name\":\"\",\"orderlist\":\"namedesc\"}}");
        assertEquals(4, filtered.get("totalCount").asInt());
        assertEquals(List.of(4), ids(filtered.get("list")));

        // A bare number for orgId keeps only org 11, ids 1 and 3, and sorting i.name descending
        // puts c, id 3, before a.
        JsonNode ordered = searchPage("", "{\"configName\":\"itemList\",\"params\":{\"orgId\":11},"
            + "\"orders\":[{\"name\":\"i.name\",\"asc\":false}]}");
        assertEquals(List.of(3, 1), ids(ordered.get("list")));
        assertEquals(2, ordered.get("totalCount").asInt());
    }

    @Test
    void searchPageNarrowsToTheSignedInUser() throws Exception {
        String all = "{\"configName\":\"itemList\"}";
        // The same unfiltered request narrowed by query flags. The expected ids are exactly the
        // user_id 2 rows, the org 11 rows, and the unit 101 or unit 102 rows of the seed data.
        assertEquals(List.of(1, 2), ids(searchPage("?filterByUser=true", all, "loginName", "zhangsan").get("list")));
        assertEquals(List.of(1, 3), ids(searchPage("?filterByOrg=true", all, "loginName", "zhangsan").get("list")));
        assertEquals(List.of(1, 4), ids(searchPage("?filterByUnit=true&unitType=2", all, "loginName", "zhangsan").get("list")));
        assertEquals(List.of(2), ids(searchPage("?filterByUnit=true&unitType=1", all, "loginName", "zhangsan").get("list")));
        // For this login, both filters together still return every row.
        assertEquals(List.of(1, 2, 3, 4),
            ids(searchPage("?filterByUnit=true&filterByOrg=true", all, "loginName", "admin").get("list")));
        // With proxyLoginName set, the unit filter gives the same unit 101 rows as the unitType 2
        // case above, not the login's all-rows answer.
        assertEquals(List.of(1, 4), ids(searchPage("?filterByUnit=true", all,
            "loginName", "admin", "proxyLoginName", "zhangsan").get("list")));
    }

    @Test
    void searchByProcedureAnswersScalarAndCursorOutParameters() throws Exception {
        // The upper-case ORGID still reaches the p_org_id input. The out values come back under
        // total and items, with the refcursor read into rows that have upper-case keys.
        JsonNode out = call(post("/pcc/query/v1/searchByProcedure").contentType(MediaType.APPLICATION_JSON)
            .content("{\"configName\":\"itemCount\",\"params\":{\"ORGID\":\"11\"}}"));
        // Org 11 holds ids 1 and 3, so total is 2 and the cursor, ordered by id, ends with name c.
        assertEquals(2, out.get("total").asInt());
        assertEquals(List.of(1, 3), ids(out.get("items")));
        assertEquals("c", out.get("items").get(1).get("NAME").asText());
    }

    /**
     * orgId is spliced in as raw JSON, so callers pass a quoted string, a bare number or an array.
     * The xls bytes are reopened with POI to inspect the sheet.
     */
    private HSSFWorkbook exportExcel(String orgId) throws Exception {
        byte[] xls = mvc.perform(get("/pcc/query/v1/export/excel").param("exportFileName", "items")
            .param("exportConfId", "items").param("tableName", "条目")
            .param("queryParamJson", "{\"configName\":\"itemList\",\"params\":{\"orgId\":" + orgId + "}}"))
            .andReturn().getResponse().getContentAsByteArray();
        return new HSSFWorkbook(new ByteArrayInputStream(xls));
    }

    @Test
    void exportExcelWritesConfiguredColumns() throws Exception {
        // Org 12 holds ids 2 and 4, so the sheet has a header row plus two data rows, last row
        // index 2. Cells hold text, so id 2 reads as the string 2.
        try (HSSFWorkbook workbook = exportExcel("\"12\"")) {
            Sheet sheet = workbook.getSheet("条目");
            assertEquals("编号", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("名称", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("2", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("d", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals(2, sheet.getLastRowNum());
        }
        // numbers in queryParamJson filter as their text does
        for (String orgId : new String[] {"12", "[12]"}) {
            // The number 12 and the array [12] must filter exactly like the string "12", giving
            // the same two data rows.
            try (HSSFWorkbook workbook = exportExcel(orgId)) {
                assertEquals(2, workbook.getSheet("条目").getLastRowNum(), orgId);
            }
        }
    }

    private static long openExportFiles() throws Exception {
        // Counts this process's open file descriptors whose target path contains Export_, which
        // needs /proc as on Linux. Links that cannot be read are skipped.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains("Export_");
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    void exportMdbWritesTheRowsAsAnAccessTable() throws Exception {
        // Counting before and comparing after checks that the export leaves no Export_ file open.
        long openBefore = openExportFiles();
        byte[] mdb = mvc.perform(get("/pcc/query/v1/export/mdb").param("exportFileName", "items")
            .param("tableName", "items").param("queryParamJson", "{\"configId\":\"items\"}"))
            .andReturn().getResponse().getContentAsByteArray();
        assertEquals(openBefore, openExportFiles(), "the export file is left open");
        // Jackcess opens a File, so the bytes are written to a temp file first; the finally
        // deletes it even when an assertion fails.
        File file = File.createTempFile("items", ".mdb");
        Files.write(file.toPath(), mdb);
        try (Database database = DatabaseBuilder.open(file)) {
            Table table = database.getTable("items");
            // The items config returns all four rows, with id 1 named a first and the id again
            // stored as text.
            assertEquals(4, table.getRowCount());
            Row first = table.iterator().next();
            assertEquals("1", first.get("编号"));
            assertEquals("a", first.get("名称"));
        } finally {
            file.delete();
        }
    }

    @Test
    void executeRunsTheConfiguredStatement() throws Exception {
        // The upper-case ID key still reaches the insert. org_id is not given, so the new row
        // stores NULL there.
        call(post("/pcc/execute/v1").contentType(MediaType.APPLICATION_JSON)
            .content("{\"configName\":\"itemInsert\",\"params\":{\"ID\":\"5\",\"name\":\"e\"}}"));
        Map<String, Object> inserted = item(5).get(0);
        assertEquals("e", inserted.get("NAME"));
        assertEquals(null, inserted.get("ORG_ID"));

        // An unknown config makes the service throw, and MockMvc rethrows the failure wrapped,
        // hence the check on getCause's message.
        Exception ex = assertThrows(Exception.class, () -> mvc.perform(post("/pcc/execute/v1")
            .contentType(MediaType.APPLICATION_JSON).content("{\"configName\":\"nope\"}")));
        assertTrue(ex.getCause().getMessage().startsWith("the DynamicSqlConfig not found!"), ex.toString());
    }

    @Test
    void callProcedureByNameRunsTheProcedure() {
        // Calls the service directly. Reading row 2 back through a separate DAO session shows the
        // rename is visible outside the call.
        executeService.callProcedure("itemRename", Map.of("ID", 2, "name", "renamed"));
        assertEquals("renamed", item(2).get(0).get("NAME"));
    }
}
