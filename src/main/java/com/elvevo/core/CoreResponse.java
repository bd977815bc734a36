package com.elvevo.core;

import java.io.Serializable;

/**
 * Answer of the gateway: code "A" for approved, "D" for declined, and its description.
 */
public class CoreResponse implements Serializable {
    protected String code;
    protected String description;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
