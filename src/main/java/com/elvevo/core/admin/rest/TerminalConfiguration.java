/*
 * Holds a terminal's settings: flags for keyed entry, magnetic-stripe fallback, tips, tax,
 * unreferenced use, surcharges, receipts, settlement, AVS and signature bypass, plus nested groups
 * of applications, CA certificates, revoked certificates, currencies, EMV tags, tips and taxes.
 * getFeatures gives callers the flags as a name-to-value map. Each nested group is a WNObject
 * whose calcHash appends its items' hashes to its own colon-separated buffer, then returns that
 * text and clears the buffer. The nested groups create their lists on first read, so callers fill
 * a group by getting its list and adding to it.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.Currency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TerminalConfiguration extends ProtectedMethod {
    private MerchantDetails merchantDetails;

    /**
     * Flags with no initializer stay null until set, and getFeatures then reports null for them
     * rather than false.
     */
    protected Boolean allowKeyed;
    protected Boolean allowMsrFallback;
    protected Boolean allowTip;
    protected Boolean allowTax;
    protected Boolean allowUnreferenced;
    /**
     * Starts as false rather than null, so isAllowSurcharges and the allowSurcharges feature entry
     * report false until a caller sets it.
     */
    protected Boolean allowSurcharges = false;
    /**
     * Field initializers run in declaration order, so this copies the false already assigned to
     * allowSurcharges. After that the two fields are independent, and setAllowSurcharges does not
     * change this one.
     */
    protected Boolean allowSurchargesForMobile = allowSurcharges;

    protected Boolean enableCardHolderReceipt;
    protected Boolean enableAutomaticSettle;

    private Boolean avsEnabled;
    private Boolean avsCompulsory;
    private Boolean allowCardholderSignatureBypass;

    /**
     * Written only through setDefaultSurchargePercent. No code here checks its range or scale.
     */
    protected BigDecimal surchargePercentage;

    protected Applications applications;
    protected RevokedCaCertificates revokedCaCertificates;
    protected CaCertificates caCertificates;
    protected Currencies currencies;
    protected EmvTags emvTags;
    protected TerminalTips terminalTips;
    protected TerminalTaxes terminalTaxes;

    public TerminalConfiguration() {
    }

    /**
     * Adds none of this class's flags or nested groups to the hash itself, so the result is
     * whatever the inherited calcHash produces.
     */
    @Override
    public String calcHash() {
        return super.calcHash();
    }

    RevokedCaCertificates getRevokedCaCertificate() {
        return revokedCaCertificates;
    }

    void setRevokedCaCertificate(RevokedCaCertificates RevokedCaCertificates) {
        this.revokedCaCertificates = RevokedCaCertificates;
    }

    MerchantDetails getMerchantDetails() {
        return merchantDetails;
    }

    void setMerchantDetails(MerchantDetails merchantDetails) {
        this.merchantDetails = merchantDetails;
    }

    public Boolean isAllowKeyed() {
        return allowKeyed;
    }

    void setAllowKeyed(Boolean allowKeyed) {
        this.allowKeyed = allowKeyed;
    }

    public Boolean isAllowMsrFallback() {
        return allowMsrFallback;
    }

    void setAllowMsrFallback(Boolean allowMsrFallback) {
        this.allowMsrFallback = allowMsrFallback;
    }

    public Boolean isAllowTip() {
        return allowTip;
    }

    void setAllowTip(Boolean allowTip) {
        this.allowTip = allowTip;
    }

    public Boolean isAllowTax() {
        return allowTax;
    }

    void setAllowTax(Boolean allowTax) {
        this.allowTax = allowTax;
    }

    public Boolean isAllowUnreferenced() {
        return allowUnreferenced;
    }

    void setAllowUnreferenced(Boolean allowUnreferenced) {
        this.allowUnreferenced = allowUnreferenced;
    }

    public Boolean getEnableCardHolderReceipt() {
        return enableCardHolderReceipt;
    }

    void setEnableCardHolderReceipt(Boolean cardHolderReceipt) {
        this.enableCardHolderReceipt = cardHolderReceipt;
    }

    public Boolean getEnableAutomaticSettle() {
        return enableAutomaticSettle;
    }

    void setEnableAutomaticSettle(Boolean automaticSettle) {
        this.enableAutomaticSettle = automaticSettle;
    }

    Applications getApplications() {
        return applications;
    }

    void setApplications(Applications applications) {
        this.applications = applications;
    }

    CaCertificates getCaCertificates() {
        return caCertificates;
    }

    void setCaCertificates(CaCertificates caCertificates) {
        this.caCertificates = caCertificates;
    }

    Currencies getCurrencies() {
        return currencies;
    }

    void setCurrencies(Currencies currencies) {
        this.currencies = currencies;
    }

    EmvTags getEmvTags() {
        return emvTags;
    }

    void setEmvTags(EmvTags emvTags) {
        this.emvTags = emvTags;
    }

    TerminalTaxes getTerminalTaxes() {
        return terminalTaxes;
    }

    void setTerminalTaxes(TerminalTaxes terminalTaxes) {
        this.terminalTaxes = terminalTaxes;
    }

    TerminalTips getTerminalTips() {
        return terminalTips;
    }

    void setTerminalTips(TerminalTips terminalTips) {
        this.terminalTips = terminalTips;
    }

    public Boolean isAllowSurcharges() {
        return allowSurcharges;
    }

    void setAllowSurcharges(Boolean allowSurcharges) {
        this.allowSurcharges = allowSurcharges;
    }

    public Boolean isAllowSurchargesForMobile() {
        return allowSurchargesForMobile;
    }

    void setAllowSurchargesForMobile(Boolean allowSurchargesForMobile) {
        this.allowSurchargesForMobile = allowSurchargesForMobile;
    }

    public BigDecimal getSurchargePercentage() {
        return surchargePercentage;
    }

    /**
     * This is the setter for surchargePercentage even though its name differs, and
     * getSurchargePercentage reads the same field.
     */
    void setDefaultSurchargePercent(BigDecimal surchargePercentage) {
        this.surchargePercentage = surchargePercentage;
    }

    /**
     * Builds a new HashMap on each call, so changes to the returned map do not alter this object.
     * Each of the twelve flags goes in under its field name, including avsEnabled, whose getter is
     * isAvsEnable. HashMap accepts null values, so unset flags still appear as keys mapped to
     * null, while the two surcharge flags show false until set.
     */
    public Map<String, Boolean> getFeatures() {
        Map<String, Boolean> features = new HashMap<String, Boolean>();
        features.put("allowKeyed", isAllowKeyed());
        features.put("allowMsrFallback", isAllowMsrFallback());
        features.put("allowTip", isAllowTip());
        features.put("allowTax", isAllowTax());
        features.put("allowUnreferenced", isAllowUnreferenced());
        features.put("avsEnabled", isAvsEnable());
        features.put("avsCompulsory", isAvsCompulsory());
        features.put("allowCardholderSignatureBypass", isAllowCardholderSignatureBypass());
        features.put("enableCardHolderReceipt", getEnableCardHolderReceipt());
        features.put("enableAutomaticSettle", getEnableAutomaticSettle());
        features.put("allowSurcharges", isAllowSurcharges());
        features.put("allowSurchargesForMobile", isAllowSurchargesForMobile());
        return features;
    }

    public Boolean isAvsEnable() {
        return avsEnabled;
    }

    public void setAvsEnabled(Boolean avsEnabled) {
        this.avsEnabled = avsEnabled;
    }

    public Boolean isAvsCompulsory() {
        return avsCompulsory;
    }

    public void setAvsCompulsory(Boolean avsCompulsory) {
        this.avsCompulsory = avsCompulsory;
    }

    public Boolean isAllowCardholderSignatureBypass() {
        return allowCardholderSignatureBypass;
    }

    public void setAllowCardholderSignatureBypass(Boolean allowCardholderSignatureBypass) {
        this.allowCardholderSignatureBypass = allowCardholderSignatureBypass;
    }


    /**
     * Wraps the tip list. calcHash adds each tip's own hash to this wrapper's buffer, skipping
     * null tips and tips whose hash is null or empty, then returns the joined text and clears the
     * buffer. With no tips it returns null.
     */
    static class TerminalTips extends WNObject {
        @Override
        public String calcHash() {
            appendArrayToHash(terminalTip);
            return super.calcHash();
        }

        protected WNArray<TerminalTip> terminalTip;

        /**
         * Creates the array on first read, so callers add tips through the returned array. An
         * empty array hashes the same as a missing one.
         */
        public WNArray<TerminalTip> getTerminalTip() {
            if (terminalTip == null) {
                terminalTip = new WNArray<TerminalTip>();
            }
            return this.terminalTip;
        }
    }

    /**
     * Same pattern as TerminalTips, for tax entries: item hashes are joined in list order, and the
     * result is null when nothing was added.
     */
    static class TerminalTaxes extends WNObject {
        @Override
        public String calcHash() {
            appendArrayToHash(terminalTax);
            return super.calcHash();
        }

        protected WNArray<TerminalTax> terminalTax;

        public WNArray<TerminalTax> getTerminalTax() {
            if (terminalTax == null) {
                terminalTax = new WNArray<TerminalTax>();
            }
            return this.terminalTax;
        }
    }

    /**
     * Same pattern as TerminalTips, for EMV tag entries. Their order in the array decides their
     * order in the hash.
     */
    static class EmvTags extends WNObject {
        @Override
        public String calcHash() {
            appendArrayToHash(emvTag);
            return super.calcHash();
        }

        protected WNArray<EmvTag> emvTag;

        public WNArray<EmvTag> getEmvTag() {
            if (emvTag == null) {
                emvTag = new WNArray<EmvTag>();
            }
            return this.emvTag;
        }
    }

    /**
     * Holds a plain List of Currency rather than a WNArray, so calcHash loops over it directly
     * instead of calling appendArrayToHash. appendObjectToHash adds an entry only when it is an
     * enum constant, using its toString, or a WNObject, and skips null entries.
     */
    static class Currencies extends WNObject {
        @Override
        public String calcHash() {
            if (currency != null) {
                // The loop variable shadows the field only inside the loop body, so the expression
                // after the colon still reads the field.
                for (Currency currency : currency) {
                    appendObjectToHash(currency);
                }
            }
            return super.calcHash();
        }

        protected List<Currency> currency;

        public List<Currency> getCurrency() {
            if (currency == null) {
                currency = new ArrayList<Currency>();
            }
            return this.currency;
        }
    }

    /**
     * Revoked certificates use the same CaCertificate type as the trusted list but sit in a
     * separate group with its own hash.
     */
    static class RevokedCaCertificates extends WNObject {
        @Override
        public String calcHash() {
            appendArrayToHash(revokedCaCertificate);
            return super.calcHash();
        }

        protected WNArray<CaCertificate> revokedCaCertificate;

        /**
         * Has the same name as the getter in CaCertificates but returns the revoked list, creating
         * it empty on first read.
         */
        public WNArray<CaCertificate> getCaCertificate() {
            if (revokedCaCertificate == null) {
                revokedCaCertificate = new WNArray<CaCertificate>();
            }
            return this.revokedCaCertificate;
        }
    }

    /**
     * Same pattern as TerminalTips, for trusted CA certificates.
     */
    static class CaCertificates extends WNObject {
        @Override
        public String calcHash() {
            appendArrayToHash(caCertificate);
            return super.calcHash();
        }

        protected WNArray<CaCertificate> caCertificate;

        public WNArray<CaCertificate> getCaCertificate() {
            if (caCertificate == null) {
                caCertificate = new WNArray<CaCertificate>();
            }
            return this.caCertificate;
        }
    }

    /**
     * Same pattern as TerminalTips, for application entries. An application's share of the hash
     * comes from its own calcHash.
     */
    static class Applications extends WNObject {
        @Override
        public String calcHash() {
            appendArrayToHash(application);
            return super.calcHash();
        }

        protected WNArray<Application> application;

        public WNArray<Application> getApplication() {
            if (application == null) {
                application = new WNArray<Application>();
            }
            return this.application;
        }
    }
}
