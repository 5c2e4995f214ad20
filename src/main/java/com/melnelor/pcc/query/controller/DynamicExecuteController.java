/*
 * Exposes one POST endpoint under the execute path that passes the posted QueryParamDTO to
 * DynamicExecuteService and replies with the inherited success() response, with no data from the
 * service in the reply.
 */
package com.melnelor.pcc.query.controller;

import com.melnelor.bdf.base.controller.LoggedinController;
import com.melnelor.pcc.query.service.DynamicExecuteService;
import com.melnelor.pcc.query.vo.QueryParamDTO;
import com.melnelor.pcc.query.vo.QueryResultDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"PCC-动态Sql执行服务"})
@RestController
@RequestMapping(value = QueryRestURL.execute_v1)
public class DynamicExecuteController extends LoggedinController {
    // Service injected by name through @Resource, which carries out the statement described by the
    // posted parameters.
    @Resource
    private DynamicExecuteService dynamicExecuteService;

    // Maps POST on the base execute path itself, since the mapping value is an empty string.
    @ResponseBody
    @ApiOperation(value = "查询：分页列表", notes = "根据配置进行分页列表查询", response = QueryResultDTO.class)
    @RequestMapping(value = "", method = RequestMethod.POST)
    public String executeSql(
            @ApiParam(value = "参数", required = true) @RequestBody QueryParamDTO queryParam,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // An exception from the service propagates out of this method, so success() is reached
        // only when execution finishes without throwing.
        dynamicExecuteService.executeSql(queryParam);
        return success();
    }
}
