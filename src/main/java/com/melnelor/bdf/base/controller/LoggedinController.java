/*
 * Gives subclasses two helpers: a JSON success envelope serialized through the application's
 * ObjectMapper, and lookups of the acting user and the user acted for. Both users come from
 * request headers and are resolved through the ORUPAdapter. The two lookups share findUser, which
 * skips the adapter entirely when the header is absent or empty. Nothing here keeps per-request
 * state, so the only shared state is the two injected beans.
 */
package com.melnelor.bdf.base.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.orup.adapter.ORUPAdapter;
import com.melnelor.dcc.security.api.account.UserDTO;

/**
 * 需要登录用户的控制器基类：JSON 应答与当前用户。
 * 登录由平台完成，这里信任请求头 loginName（替代用户为 proxyLoginName）。
 */
public abstract class LoggedinController {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ORUPAdapter loginAdapter;

    /**
     * {"success":true}
     */
    protected String success() throws JsonProcessingException {
        return success(null);
    }

    /**
     * {"success":true,"data":data}
     */
    protected String success(Object data) throws JsonProcessingException {
        // LinkedHashMap keeps insertion order, so success is always written before data in the
        // JSON text. A null data is left out rather than written as "data":null.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("success", true);
        if (data != null) {
            result.put("data", data);
        }
        return objectMapper.writeValueAsString(result);
    }

    /**
     * 登录用户，请求头 loginName 没有或找不到用户时为 null
     */
    protected UserDTO getUser(HttpServletRequest request) {
        return findUser(request.getHeader("loginName"));
    }

    /**
     * 替代用户，请求头 proxyLoginName 没有或找不到用户时为 null
     */
    protected UserDTO getProxyUser(HttpServletRequest request) {
        return findUser(request.getHeader("proxyLoginName"));
    }

    private UserDTO findUser(String loginName) {
        // An absent header and an empty header both short-circuit to null without calling the
        // adapter.
        return StringUtil.isEmpty(loginName) ? null : loginAdapter.getUser(loginName);
    }
}
