/*
 * Unchecked exception for configuration and conversion errors, carrying only a message.
 */
package com.melnelor.bdf.util.exception;

/**
 * 业务异常
 */
public class BaseException extends RuntimeException {

    public BaseException(String message) {
        super(message);
    }
}
