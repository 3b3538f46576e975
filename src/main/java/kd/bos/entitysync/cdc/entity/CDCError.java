/*
 * Error body of a CDC call: @JSONField maps each #-prefixed key to a plain field, and a key that
 * is absent leaves its field null.
 */
package kd.bos.entitysync.cdc.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Error body of a CDC call: the JSON keys #code, #message and #stacktrace.
 */
public class CDCError {
    @JSONField(name = "#code")
    private String code;
    @JSONField(name = "#message")
    private String message;
    @JSONField(name = "#stacktrace")
    private String stacktrace;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }
}
