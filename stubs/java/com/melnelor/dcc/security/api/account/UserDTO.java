package com.melnelor.dcc.security.api.account;

/**
 * Stand-in (stubs/) for the user of the platform's organisation/role/user service:
 * only the members this service calls.
 */
public class UserDTO {
    private Integer id;
    private String loginName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
}
