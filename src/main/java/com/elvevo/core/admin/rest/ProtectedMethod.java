package com.elvevo.core.admin.rest;

/**
 * A request signed for the gateway. The hash is the SHA-512, in lowercase hex, of the
 * colon-joined field string that calcHash builds: the subclass fields first, then the terminal id,
 * the date-time and last the terminal secret. The secret itself is never sent.
 */
class ProtectedMethod extends WNObject {
    protected String terminalId;
    protected String dateTime;
    protected String hash;
    protected transient String secret;

    @Override
    public String calcHash() {
        appendStringToHash(this.terminalId);
        appendStringToHash(this.dateTime);
        appendStringToHash(this.secret);
        return super.calcHash();
    }

    /**
     * Fills the terminal id, date-time and secret, then the hash over them and the other fields.
     */
    void sign(String terminalId, String dateTime, String secret) {
        this.terminalId = terminalId;
        this.dateTime = dateTime;
        this.secret = secret;
        this.hash = RestConnector.sha512(calcHash());
    }

    /**
     * For a signed object read from the gateway: true when its hash is the one its fields give
     * with the secret.
     */
    boolean verify(String secret) {
        this.secret = secret;
        return hash != null && hash.equalsIgnoreCase(RestConnector.sha512(calcHash()));
    }
}
