/*
 * Null-or-zero-length test; a string made only of spaces counts as not empty.
 */
package com.melnelor.bdf.util.string;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
