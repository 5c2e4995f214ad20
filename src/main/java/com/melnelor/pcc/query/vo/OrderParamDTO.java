/*
 * Requested sort field and direction. asc is a Boolean, so an absent value stays null rather than
 * false.
 */
package com.melnelor.pcc.query.vo;

/**
 * 排序参数
 */
public class OrderParamDTO {
    /** 排序字段 **/
    private String name;
    /** 是否升序 **/
    private Boolean asc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getAsc() {
        return asc;
    }

    public void setAsc(Boolean asc) {
        this.asc = asc;
    }
}
