package com.elvevo.core.admin.rest;

/**
 * An answer of the gateway: code ("A" approved, "D" declined), description, and the terminal id
 * and date-time it was made for. Its hash is built as a request's is (see ProtectedMethod): the
 * subclass fields, then code, description, terminal id, date-time and the terminal secret.
 */
class Response extends WNObject {
    protected String code;
    protected String description;
    protected String terminalId;
    protected String dateTime;
    protected String hash;
    protected transient String secret;

    @Override
    public String calcHash() {
        appendStringToHash(this.code);
        appendStringToHash(this.description);
        appendStringToHash(this.terminalId);
        appendStringToHash(this.dateTime);
        appendStringToHash(this.secret);
        return super.calcHash();
    }

    /**
     * True when the hash the gateway sent is the one this answer gives with the secret.
     */
    boolean verify(String secret) {
        this.secret = secret;
        return hash != null && hash.equalsIgnoreCase(RestConnector.sha512(calcHash()));
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getDateTime() {
        return dateTime;
    }
}
