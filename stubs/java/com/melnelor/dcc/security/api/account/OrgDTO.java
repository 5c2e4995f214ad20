package com.melnelor.dcc.security.api.account;

/**
 * Stand-in (stubs/) for an organisation (科室) or unit (局) of the platform's
 * organisation/role/user service: only the members this service calls.
 */
public class OrgDTO {
    private Integer id;

    public OrgDTO(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
