package com.melnelor.dcc.orup.adapter;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

import com.melnelor.bdf.util.configuration.Configuration;
import com.melnelor.dcc.security.api.account.OrgDTO;
import com.melnelor.dcc.security.api.account.UserDTO;

/**
 * Stand-in (stubs/) for the platform's organisation/role/user service and its sign-in,
 * which are not rebuilt here. It answers from the classpath file orup.xml (stubs/resources):
 * users with id and loginName, their system roles, orgs (科室), own units (局) and the units
 * of their post roles.
 */
@Component
public class ORUPAdapter {

    private final Document orup = Configuration.initConfiguration("orup.xml");

    public UserDTO getUser(String loginName) {
        for (Element ele : orup.getRootElement().elements("user")) {
            if (ele.attributeValue("loginName").equals(loginName)) {
                UserDTO user = new UserDTO();
                user.setId(Integer.valueOf(ele.attributeValue("id")));
                user.setLoginName(loginName);
                return user;
            }
        }
        return null;
    }

    public boolean isUserInSysRole(String roleName, Integer userId) {
        Element user = findUser(userId);
        if (user != null) {
            for (Element role : user.elements("role")) {
                if (roleName.equals(role.attributeValue("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 用户所在科室 */
    public List<OrgDTO> listUserOrg(Integer userId) {
        return list(userId, "org");
    }

    /** 用户岗位角色所属局 */
    public List<OrgDTO> listUserOrgRoleUnit(Integer userId) {
        return list(userId, "postRoleUnit");
    }

    /** 用户所属局与岗位角色所属局 */
    public List<OrgDTO> listUserUnit(Integer userId) {
        return listUserUnit(userId, false);
    }

    /** ownOnly 为 true 时只有用户所属局 */
    public List<OrgDTO> listUserUnit(Integer userId, boolean ownOnly) {
        List<OrgDTO> units = list(userId, "unit");
        if (!ownOnly) {
            units.addAll(listUserOrgRoleUnit(userId));
        }
        return units;
    }

    private Element findUser(Integer userId) {
        for (Element ele : orup.getRootElement().elements("user")) {
            if (ele.attributeValue("id").equals(String.valueOf(userId))) {
                return ele;
            }
        }
        return null;
    }

    private List<OrgDTO> list(Integer userId, String kind) {
        List<OrgDTO> list = new ArrayList<OrgDTO>();
        Element user = findUser(userId);
        if (user != null) {
            for (Element ele : user.elements(kind)) {
                list.add(new OrgDTO(Integer.valueOf(ele.attributeValue("id"))));
            }
        }
        return list;
    }
}
