/*
 * Holds what a terminal uses to reach the gateway, set field by field before use. Every field
 * except mode starts null. mode starts at TEST, so a terminal whose setMode is never called runs
 * in test mode.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.TerminalType;

/**
 * What identifies a terminal to the gateway: its id and secret, the gateway URL and ISV token,
 * its type and currency, the mode, and the settings it runs with.
 */
public class CoreTerminal {
    private String terminalId;
    private String secret;
    private String url;
    private String isvToken;
    private TerminalType terminalType;
    private Currency currency;
    /**
     * Stays TEST unless setMode is called. setMode(null) leaves it null.
     */
    private CoreMode mode = CoreMode.TEST;
    /**
     * This field is protected and has no setter, so it can only be set by subclasses or by code in
     * this package. getSettings returns null until then.
     */
    protected CoreSettings settings;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIsvToken() {
        return isvToken;
    }

    public void setIsvToken(String isvToken) {
        this.isvToken = isvToken;
    }

    public TerminalType getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public CoreMode getMode() {
        return mode;
    }

    public void setMode(CoreMode mode) {
        this.mode = mode;
    }

    public CoreSettings getSettings() {
        return settings;
    }
}
