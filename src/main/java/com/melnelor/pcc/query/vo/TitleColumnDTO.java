/*
 * One export column, pairing header text with the row key whose values fill it.
 */
package com.melnelor.pcc.query.vo;

/**
 * 导出列：标题与数据列
 */
public class TitleColumnDTO {
    private String title;
    private String column;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }
}
