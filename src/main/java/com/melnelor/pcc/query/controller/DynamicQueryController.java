/*
 * Serves configured generic queries over HTTP: paged search, stored-procedure search, and export
 * of paged results as an .xls workbook or an .mdb file. Each endpoint obtains a QueryParamDTO and
 * may narrow it by adding unitId, orgId, or userId and loginName entries to its params map, taken
 * from the current user through helpers that consult ORUPAdapter. Only then does it call
 * DynamicQueryService. The helpers never overwrite a key the caller already supplied, and the unit
 * and org filters are skipped for users in the "系统管理员" role. The two export endpoints write
 * straight to the servlet response instead of returning a success string.
 */
package com.melnelor.pcc.query.controller;

import com.melnelor.bdf.base.controller.LoggedinController;
import com.melnelor.bdf.util.format.Parse;
import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.orup.adapter.ORUPAdapter;
import com.melnelor.dcc.security.api.account.OrgDTO;
import com.melnelor.dcc.security.api.account.UserDTO;
import com.melnelor.pcc.query.service.DynamicQueryService;
import com.melnelor.pcc.query.vo.QueryParamDTO;
import com.melnelor.pcc.query.vo.QueryResultDTO;
import com.melnelor.pcc.query.vo.TitleColumnDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"PCC-通用查询"})
@RestController
@RequestMapping(value = QueryRestURL.query_v1)
public class DynamicQueryController extends LoggedinController {
    // Runs the configured queries and also parses JSON parameters, loads export column configs and
    // builds mdb files.
    @Resource
    private DynamicQueryService dynamicQueryService;
    // Source of the user's role, org and unit memberships, used for the admin check and for
    // building filter id lists.
    @Autowired
    private ORUPAdapter orupAdapter;


    // Paged search whose filter flags all default to off. With every flag false, the posted
    // parameters reach the service unchanged.
    @ResponseBody
    @ApiOperation(value = "查询：分页列表", notes = "根据配置进行分页列表查询", response = QueryResultDTO.class)
    @RequestMapping(value = "/searchPage", method = RequestMethod.POST)
    public String searchPage(
            @ApiParam(value = "是否按局过滤", required = false)
            @RequestParam(value = "filterByUnit", required = false, defaultValue = "false")
                    boolean filterByUnit,
            @ApiParam(value = "局过滤类型：1-用户所在的岗位角色所属局,2-用户所属局", required = false, allowableValues = "1,2")
            @RequestParam(value = "unitType", required = false, defaultValue = "2")
                    Integer unitType,
            @ApiParam(value = "是否按科室过滤", required = false)
            @RequestParam(value = "filterByOrg", required = false, defaultValue = "false")
                    boolean filterByOrg,
            @ApiParam(value = "是否按用户过滤", required = false)
            @RequestParam(value = "filterByUser", required = false, defaultValue = "false")
                    boolean filterByUser,
            @ApiParam(value = "查询参数", required = true) @RequestBody QueryParamDTO queryParam,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // 获取用户，替代用户比真实登录用户优先级高
        UserDTO user = (this.getProxyUser(request) == null ? getUser(request) : this.getProxyUser(request));
        // 只查看同一个局的
        if (filterByUnit) {
            // Each helper mutates the same QueryParamDTO and returns it, so the reassignment keeps
            // the reference but adds nothing. The helpers touch different keys, so the order of
            // the three filters does not change the result.
            queryParam = addFilterByUnitParam(user, unitType, queryParam);
        }
        // 只查看本人的
        if (filterByUser) {
            queryParam = addFilterByUserParam(user, queryParam);
        }
        // 只查看同一个科室的
        if (filterByOrg) {
            queryParam = addFilterByOrgParam(user, queryParam);
        }
        // The service receives the params map with whatever filter keys were added above.
        QueryResultDTO queryResultDTO = dynamicQueryService.searchPageList(queryParam);
        return success(queryResultDTO);
    }

    // Same user resolution and filter steps as searchPage, but the filtered parameters go to the
    // stored-procedure search instead of the paged list.
    @ResponseBody
    @ApiOperation(value = "查询：通过存储过程查询", notes = "查询：通过存储过程查询", response = QueryResultDTO.class)
    @RequestMapping(value = "/searchByProcedure", method = RequestMethod.POST)
    public String searchByProcedure(
            @ApiParam(value = "是否按局过滤", required = false)
            @RequestParam(value = "filterByUnit", required = false, defaultValue = "false")
                    boolean filterByUnit,
            @ApiParam(value = "局过滤类型：1-用户所在的岗位角色所属局,2-用户所属局", required = false, allowableValues = "1,2")
            @RequestParam(value = "unitType", required = false, defaultValue = "2")
                    Integer unitType,
            @ApiParam(value = "是否按科室过滤", required = false)
            @RequestParam(value = "filterByOrg", required = false, defaultValue = "false")
                    boolean filterByOrg,
            @ApiParam(value = "是否按用户过滤", required = false)
            @RequestParam(value = "filterByUser", required = false, defaultValue = "false")
                    boolean filterByUser,
            @ApiParam(value = "查询参数", required = true) @RequestBody QueryParamDTO queryParam,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // 获取用户，替代用户比真实登录用户优先级高
        UserDTO user = (this.getProxyUser(request) == null ? getUser(request) : this.getProxyUser(request));
        // 只查看同一个局的
        if (filterByUnit) {
            queryParam = addFilterByUnitParam(user, unitType, queryParam);
        }
        // 只查看本人的
        if (filterByUser) {
            queryParam = addFilterByUserParam(user, queryParam);
        }
        // 只查看同一个科室的
        if (filterByOrg) {
            queryParam = addFilterByOrgParam(user, queryParam);
        }
        // The service's result is wrapped by success() as the response body.
        return success(dynamicQueryService.searchByProcedure(queryParam));
    }

    // A GET endpoint, so the query parameters arrive as a JSON string in queryParamJson instead of
    // a request body, and the export column config is named by exportConfId.
    @ResponseBody
    @ApiOperation(value = "查询：并导出Excel", notes = "根据配置进行查询并导出Excel", response = QueryResultDTO.class)
    @RequestMapping(value = "/export/excel", method = RequestMethod.GET)
    public void searchExport(
            @ApiParam(value = "是否按局过滤", required = false)
            @RequestParam(value = "filterByUnit", required = false, defaultValue = "false")
                    boolean filterByUnit,
            @ApiParam(value = "局过滤类型：1-用户所在的岗位角色所属局,2-用户所属局", required = false, allowableValues = "1,2")
            @RequestParam(value = "unitType", required = false, defaultValue = "2")
                    Integer unitType,
            @ApiParam(value = "是否按科室过滤", required = false)
            @RequestParam(value = "filterByOrg", required = false, defaultValue = "false")
                    boolean filterByOrg,
            @ApiParam(value = "是否按用户过滤", required = false)
            @RequestParam(value = "filterByUser", required = false, defaultValue = "false")
                    boolean filterByUser,
            @ApiParam(value = "导出文件名", required = true) @RequestParam(value = "exportFileName", required = true)
                    String exportFileName,
            @ApiParam(value = "导出列配置Id", required = true) @RequestParam(required = true)
                    String exportConfId,
            @ApiParam(value = "表名", required = false) @RequestParam(required = false)
                    String tableName,
            @ApiParam(value = "查询参数", required = true) @RequestParam(value = "queryParamJson", required = true)
                    String queryParamJson,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Turns the JSON text into the same QueryParamDTO that the POST endpoints bind from the
        // body.
        QueryParamDTO queryParam = dynamicQueryService.json2QueryParam(queryParamJson);
        // The configured columns set both the header titles and the cell order of every row in the
        // workbook.
        List<TitleColumnDTO> columnList = dynamicQueryService.getExportConfig(exportConfId);
        // The name is URL-decoded as UTF-8 here. The framework has already decoded the request
        // parameter once, so this is a second decoding pass.
        exportFileName = URLDecoder.decode(exportFileName, "UTF-8");
        // Unlike the search endpoints, the user here comes from getUser alone, without consulting
        // getProxyUser.
        UserDTO user = getUser(request);
        if (filterByUnit) {
            queryParam = addFilterByUnitParam(user, unitType, queryParam);
        }
        if (filterByOrg) {
            queryParam = addFilterByOrgParam(user, queryParam);
        }
        if (filterByUser) {
            queryParam = addFilterByUserParam(user, queryParam);
        }
        // The export uses the same paged search as searchPage, and only its list of row maps is
        // written out.
        QueryResultDTO queryResultDTO = dynamicQueryService.searchPageList(queryParam);
        Map<String, List<Map<String, Object>>> exportData = new HashMap<>();
        // The single map entry produces one sheet, named "table" when tableName is null or empty,
        // or named tableName otherwise.
        exportData.put(StringUtil.isEmpty(tableName) ? "table" : tableName, queryResultDTO.getList());
        exportExcel(exportData, columnList, exportFileName, response);
    }


    // Like the Excel export, but it builds an .mdb file through the service and streams that file
    // back. The exportConfId parameter is optional here.
    @ResponseBody
    @ApiOperation(value = "查询：并导出mdb", notes = "根据配置进行查询并导出mdb", response = QueryResultDTO.class)
    @RequestMapping(value = "/export/mdb", method = RequestMethod.GET)
    public void exportMdb(
            @ApiParam(value = "是否按局过滤", required = false)
            @RequestParam(required = false, defaultValue = "false")
                    boolean filterByUnit,
            @ApiParam(value = "局过滤类型：1-用户所在的岗位角色所属局,2-用户所属局", required = false, allowableValues = "1,2")
            @RequestParam(required = false, defaultValue = "2")
                    Integer unitType,
            @ApiParam(value = "是否按科室过滤", required = false)
            @RequestParam(required = false, defaultValue = "false")
                    boolean filterByOrg,
            @ApiParam(value = "是否按用户过滤", required = false)
            @RequestParam(required = false, defaultValue = "false")
                    boolean filterByUser,
            @ApiParam(value = "导出文件名", required = true) @RequestParam(required = true)
                    String exportFileName,
            @ApiParam(value = "导出列配置Id", required = false) @RequestParam(required = false)
                    String exportConfId,
            @ApiParam(value = "表名", required = false) @RequestParam(required = false)
                    String tableName,
            @ApiParam(value = "查询参数", required = true) @RequestParam(required = true)
                    String queryParamJson,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The JSON is parsed first because the fallback config id below is read from it.
        QueryParamDTO queryParam = dynamicQueryService.json2QueryParam(queryParamJson);
        // 没提供导出配置的话，默认使用 查询的配置
        if (StringUtil.isEmpty(exportConfId)) {
            // Without an export config, the query's own config id also selects the exported
            // columns.
            exportConfId = queryParam.getConfigId();
        }
        if (StringUtil.isEmpty(exportFileName)) {
            // The default name already ends in "mdb", so the suffix check below leaves it
            // unchanged.
            exportFileName = "exportFile.mdb";
        }
        // The test is on the bare letters "mdb" with no dot. For example, "report" becomes
        // "report.mdb", while "reportmdb" passes unchanged. The name is trimmed only for the
        // check, so "a.mdb " keeps its trailing space.
        if (!exportFileName.trim().endsWith("mdb")) {
            exportFileName += ".mdb";
        }
        UserDTO user = getUser(request);
        if (filterByUnit) {
            queryParam = addFilterByUnitParam(user, unitType, queryParam);
        }
        if (filterByOrg) {
            queryParam = addFilterByOrgParam(user, queryParam);
        }
        if (filterByUser) {
            queryParam = addFilterByUserParam(user, queryParam);
        }

        // The filters are applied before the search, so the mdb holds only rows this user may see
        // under the chosen flags.
        QueryResultDTO queryResultDTO = dynamicQueryService.searchPageList(queryParam);
        // 调用 查询到的数据，导出成mdb格式
        Map<String, String> map = dynamicQueryService.exportMDB(queryResultDTO.getList(), tableName, exportConfId);
        // The result map must contain "state", because a missing key makes equals throw. For any
        // value other than "success", nothing is written and the response carries no body.
        if (map.get("state").equals("success")) {
            response.setContentType("application/vnd.ms-excel;charset=utf-8");
            // The file name's bytes in the platform default charset are reinterpreted as
            // ISO-8859-1, so the header carries those raw bytes one char per byte.
            response.setHeader("Content-disposition", "attachment;filename=" + new String(exportFileName.getBytes(), "iso-8859-1"));
            // When the state is "success", the "data" entry holds the path of the generated file
            // on the server.
            File file = new File(map.get("data"));
            // Try-with-resources closes the file input even if copying fails. The response stream
            // is closed only on the normal path.
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                OutputStream outputStream = response.getOutputStream();
                byte[] bytes = new byte[2048];
                int len = 0;
                // Copies in 2048-byte chunks. read returns -1 at end of file, which ends the loop.
                while ((len = fileInputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, len);
                }
                outputStream.close();
            }
        }
    }

    // Ensures params exists, then adds a unitId list only for a non-admin user and only when the
    // caller sent no unitId. If the lookup yields no units, no key is added and the query is not
    // narrowed by unit.
    private QueryParamDTO addFilterByUnitParam(UserDTO user, Integer unitType, QueryParamDTO queryParam) {
        if (queryParam.getParams() == null) {
            queryParam.setParams(new HashMap<>());
        }
        // 如果已经有unitId条件了，则不作处理
        if (!queryParam.getParams().containsKey("unitId")) {
            // A null user counts as non-admin, and listUserUnitId then returns an empty list, so
            // no unitId is added.
            boolean isAdmin = this.isAdmin(user);
            // 添加从用户过来的局过滤
            if (!isAdmin) {
                List<Integer> unitId = this.listUserUnitId(user, unitType);
                // An empty list is not put into the map, so a user with no units gets no unit
                // condition at all.
                if (unitId != null && unitId.size() > 0) {
                    queryParam.getParams().put("unitId", unitId);
                }
            }
        }
        return queryParam;
    }

    // Same pattern as the unit filter but keyed "orgId", with ids from the user's orgs and no
    // unitType choice.
    private QueryParamDTO addFilterByOrgParam(UserDTO user, QueryParamDTO queryParam) {
        if (queryParam.getParams() == null) {
            queryParam.setParams(new HashMap<>());
        }
        // 如果已经有orgId条件了，则不作处理
        if (!queryParam.getParams().containsKey("orgId")) {
            boolean isAdmin = this.isAdmin(user);
            // 添加从用户过来的科室过滤
            if (!isAdmin) {
                // The user must be non-null here, because listUserOrgId calls user.getId() without
                // a null check.
                List<Integer> orgId = this.listUserOrgId(user);
                if (orgId != null && orgId.size() > 0) {
                    queryParam.getParams().put("orgId", orgId);
                }
            }
        }
        return queryParam;
    }

    // Adds userId and loginName independently, so a caller who supplied only one of them still
    // gets the other. There is no admin exemption for this filter.
    private QueryParamDTO addFilterByUserParam(UserDTO user, QueryParamDTO queryParam) {
        if (queryParam.getParams() == null) {
            queryParam.setParams(new HashMap<>());
        }
        // 如果已经有userId条件了，则不作处理
        if (!queryParam.getParams().containsKey("userId")) {
            // The user must be non-null, because both values are read from it directly.
            queryParam.getParams().put("userId", user.getId());
        }
        if (!queryParam.getParams().containsKey("loginName")) {
            queryParam.getParams().put("loginName", user.getLoginName());
        }
        return queryParam;
    }

    // A user is treated as admin only when ORUPAdapter reports membership in the "系统管理员" system
    // role. A null user is never admin.
    private boolean isAdmin(UserDTO user) {
        if (user == null) {
            return false;
        }
        return orupAdapter.isUserInSysRole("系统管理员", user.getId());
    }

    // Collects the ids of the user's orgs. It returns an empty list, never null, when the adapter
    // returns null or nothing.
    private List<Integer> listUserOrgId(UserDTO user) {
        List<Integer> list = new ArrayList<>();
        // 获取用户科室id
        List<OrgDTO> orgList = orupAdapter.listUserOrg(user.getId());
        if (orgList != null && orgList.size() > 0) {
            for (OrgDTO organ : orgList) {
                list.add(organ.getId());
            }
        }
        return list;
    }

    // Picks the adapter lookup by unitType. A value of 1 lists the units of the user's org roles,
    // and 2 calls listUserUnit with true. Any other value, including a null that is turned into 0,
    // calls the one-argument listUserUnit. A null user yields an empty list.
    private List<Integer> listUserUnitId(UserDTO user, Integer unitType) {
        if (unitType == null) {
            unitType = 0;
        }
        List<Integer> list = new ArrayList<>();
        if (user == null) {
            return list;
        }
        List<OrgDTO> unitList = null;
        // Integer.equals with an autoboxed literal compares by value, so this avoids reference
        // comparison of Integer objects.
        if (unitType.equals(1)) {
            unitList = orupAdapter.listUserOrgRoleUnit(user.getId());
        } else if (unitType.equals(2)) {
            unitList = orupAdapter.listUserUnit(user.getId(), true);
        } else {
            unitList = orupAdapter.listUserUnit(user.getId());
        }
        if (unitList != null && unitList.size() > 0) {
            for (OrgDTO organ : unitList) {
                list.add(organ.getId());
            }
        }
        return list;
    }


    /**
     * 导出Excel
     */
    protected void exportExcel(Map<String, List<Map<String, Object>>> exportData, List<TitleColumnDTO> columns,
                               String exportFileName, HttpServletResponse response) {
        // Everything, including writing the response, sits in one try block, so any failure is
        // logged and rethrown unchecked.
        try {
            // HSSFWorkbook produces the binary .xls format, which matches the .xls suffix enforced
            // below.
            HSSFWorkbook wb = new HSSFWorkbook();
            // The two styles are created once per workbook and shared by all header and data
            // cells, instead of one style per cell.
            HSSFCellStyle titleStyle = buildCellStyle(wb, HSSFFont.BOLDWEIGHT_BOLD, HSSFColor.SKY_BLUE.index);
            HSSFCellStyle dataStyle = buildCellStyle(wb, HSSFFont.BOLDWEIGHT_NORMAL, HSSFColor.LIGHT_YELLOW.index);
            // Each map key becomes a sheet. With several keys, sheet order follows the map's
            // iteration order.
            for (String sheetName : exportData.keySet()) {
                List<Map<String, Object>> list = exportData.get(sheetName);
                Sheet sheet = wb.createSheet(sheetName);
                // Row 0 holds the column titles, and data rows start at 1 through rowIndex.
                Row titleRow = sheet.createRow(0);
                int cellIndex = 0;
                int rowIndex = 1;
                for (TitleColumnDTO column : columns) {
                    Cell cell = titleRow.createCell(cellIndex++);
                    cell.setCellStyle(titleStyle);
                    cell.setCellValue(column.getTitle());
                }
                // cellIndex restarts at 0 for each record, so every data row lines up under the
                // same header columns.
                for (Map<String, Object> map : list) {
                    cellIndex = 0;
                    Row row = sheet.createRow(rowIndex++);
                    for (TitleColumnDTO column : columns) {
                        Cell cell = row.createCell(cellIndex++);
                        cell.setCellStyle(dataStyle);
                        // Each value is looked up by the column's key and converted through
                        // Parse.getString with "" as the fallback argument.
                        cell.setCellValue(
                                Parse.getString(map.get(column.getColumn()), ""));
                    }
                }
            }
            // Null or empty names fall back to "exportFile.xls".
            if (exportFileName == null || exportFileName.length() == 0) {
                exportFileName = "exportFile.xls";
            }
            // The suffix test has no dot. For example, "data" becomes "data.xls", while "dataxls"
            // is kept as is.
            if (!exportFileName.trim().endsWith("xls")) {
                exportFileName += ".xls";
            }
            // The headers must be set before getOutputStream and write, because once the body is
            // committed, headers can no longer change.
            response.setContentType("application/vnd.ms-excel;charset=utf-8");
            response.setHeader("Content-disposition",
                    "attachment;filename="
                            + new String(exportFileName.getBytes(), "iso-8859-1"));
            OutputStream outputStream = response.getOutputStream();
            wb.write(outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            Loggers.error(ex);
            // Wrapping in RuntimeException lets this method declare no checked exceptions while
            // still failing the request.
            throw new RuntimeException(ex);
        }
    }

    // Builds a solid-filled cell style with the given background colour index, thin borders on all
    // four sides, centred text, and a 12-point font using the given bold weight.
    private static HSSFCellStyle buildCellStyle(HSSFWorkbook workbook, short boldWeight, short index) {
        HSSFCellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(index);
        // 设置图案样式
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);
        // 设置底边框;
        style.setBorderBottom(CellStyle.BORDER_THIN);
        // 设置左边框;
        style.setBorderLeft(CellStyle.BORDER_THIN);
        // 设置右边框;
        style.setBorderRight(CellStyle.BORDER_THIN);
        // 设置顶边框;
        style.setBorderTop(CellStyle.BORDER_THIN);
        // 设置居中;
        style.setAlignment(CellStyle.ALIGN_CENTER);
        // 设置字体样式;
        HSSFFont font = workbook.createFont();
        // Every style gets a violet font, so header and data cells differ only in fill colour and
        // weight.
        font.setColor(HSSFColor.VIOLET.index);
        font.setFontHeightInPoints((short) 12);
        font.setBoldweight(boldWeight);
        style.setFont(font);
        return style;
    }


}
