/*
 * Loads one XML resource from the classpath into a dom4j Document. A missing resource gives null,
 * while a read or parse failure becomes a BaseException carrying the file name and the cause's
 * message.
 */
package com.melnelor.bdf.util.configuration;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

import com.melnelor.bdf.util.exception.BaseException;

/**
 * 读取 classpath 下的 XML 配置文件
 */
public class Configuration {

    /**
     * @param fileName classpath 下的文件，如 query/QueryConfig.xml
     * @return 文件的 Document，文件不存在时返回 null
     */
    public static Document initConfiguration(String fileName) {
        // try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in == null) {
                return null;
            }
            return new SAXReader().read(in);
        } catch (Exception ex) {
            throw new BaseException("配置文件读取失败:" + fileName + " " + ex.getMessage());
        }
    }
}
