/*
 * Carries the result of a card transaction: AVS and CVV results, approval and bank response codes,
 * authorized and cash-back amounts, currency, EMV tags, tip, surcharge, taxes, receipt fields,
 * stored-card references, extra fields and available balances. calcHash appends a fixed subset of
 * these, in a fixed order, to the buffer inherited from WNObject and then hands over to the parent
 * calcHash. Nested values contribute through their own calcHash. The list members are created on
 * first read, and the two nested list wrappers grow by one entry per setter call.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.AvsResponseCode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.CvvResponseCode;
import com.elvevo.core.common.enums.SaleRequestType;

import java.io.Serializable;
import java.math.BigDecimal;

class TransactionResponse extends Response {
    protected AvsResponseCode aVSResponseCode;
    protected String approvalCode;
    protected BigDecimal authorizedAmount;
    protected CvvResponseCode cVVResponseCode;
    protected Currency currency;
    protected WNArray<EmvTag> emvTags;
    protected Tip tip;
    protected TransactionSurcharge surcharge;
    protected WNArray<Tax> taxes;
    protected String uniqueRef;
    protected ReceiptFields receiptFields;
    protected String secureCardReference;
    protected String secureCardMerchantRef;
    protected String bankResponseCode;
    protected AdditionalFields additionalFields;
    protected SaleRequestType requestType;
    protected BigDecimal cashBackAmount;
    protected AvailableBalanceList availableBalanceList;


    /**
     * The order of these calls defines the hash layout, so reordering them or adding a field
     * changes every result. Null or empty values are skipped without a placeholder. The amount is
     * scaled to two decimals and truncated, so both 10.50 and 10.505 give 1050. Stored-card
     * references, additional fields, request type, cash-back amount and available balances are not
     * appended.
     */
    @Override
    public String calcHash() {
        appendObjectToHash(aVSResponseCode);
        appendStringToHash(approvalCode);
        appendNumberToHash(authorizedAmount, 2);
        appendStringToHash(bankResponseCode);
        appendObjectToHash(cVVResponseCode);
        appendObjectToHash(currency);
        appendArrayToHash(emvTags);
        appendObjectToHash(surcharge);
        appendArrayToHash(taxes);
        appendObjectToHash(tip);
        appendStringToHash(uniqueRef);
        appendObjectToHash(receiptFields);
        return super.calcHash();
    }

    public TransactionResponse() {
    }

    public AvsResponseCode getAVSResponseCode() {
        return aVSResponseCode;
    }

    public void setAVSResponseCode(AvsResponseCode value) {
        this.aVSResponseCode = value;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String value) {
        this.approvalCode = value;
    }

    public BigDecimal getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(BigDecimal value) {
        this.authorizedAmount = value;
    }

    public CvvResponseCode getCVVResponseCode() {
        return cVVResponseCode;
    }

    public void setCVVResponseCode(CvvResponseCode value) {
        this.cVVResponseCode = value;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency value) {
        this.currency = value;
    }

    /**
     * There is no setter, so callers add tags to the returned array, which is created empty on
     * first read. An empty array adds nothing to the hash, the same as null.
     */
    public WNArray<EmvTag> getEmvTags() {
        if (emvTags == null) {
            emvTags = new WNArray<EmvTag>();
        }
        return this.emvTags;
    }

    /**
     * Created lazily like the EMV tags, and taxes are added through the returned array.
     */
    public WNArray<Tax> getTaxes() {
        if (taxes == null) {
            taxes = new WNArray<Tax>();
        }
        return this.taxes;
    }

    public Tip getTip() {
        return tip;
    }

    public void setTip(Tip tip) {
        this.tip = tip;
    }

    public TransactionSurcharge getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(TransactionSurcharge surcharge) {
        this.surcharge = surcharge;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String value) {
        this.uniqueRef = value;
    }


    public ReceiptFields getReceiptFields() {
        return receiptFields;
    }

    public void setReceiptFields(ReceiptFields value) {
        this.receiptFields = value;
    }

    public String getSecureCardReference() {
        return secureCardReference;
    }

    public void setSecureCardReference(String value) {
        this.secureCardReference = value;
    }

    public String getSecureCardMerchantRef() {
        return secureCardMerchantRef;
    }

    public void setSecureCardMerchantRef(String value) {
        this.secureCardMerchantRef = value;
    }

    public String getBankResponseCode() {
        return bankResponseCode;
    }

    public void setBankResponseCode(String value) {
        this.bankResponseCode = value;
    }

    public AdditionalFields getAdditionalFields() {
        return additionalFields;
    }

    public void setAdditionalFields(AdditionalFields value) {
        this.additionalFields = value;
    }

    public SaleRequestType getSaleRequestType() {
        return requestType;
    }

    public void setSaleRequestType(SaleRequestType requestType) {
        this.requestType = requestType;
    }

    public BigDecimal getCashBackAmount() {
        return cashBackAmount;
    }

    public void setCashBackAmount(BigDecimal cashBackAmount) {
        this.cashBackAmount = cashBackAmount;
    }

    public AvailableBalanceList getAvailableBalanceList() {
        return availableBalanceList;
    }

    public void setAvailableBalanceList(AvailableBalanceList availableBalanceList) {
        this.availableBalanceList = availableBalanceList;
    }

    /**
     * calcHash appends each balance's own hash, then returns the joined text and clears the
     * buffer. It returns null when no balance produced any text.
     */
    public static class AvailableBalanceList extends WNObject implements Serializable {

        @Override
        public String calcHash() {
            appendArrayToHash(availableBalance);
            return super.calcHash();
        }

        protected WNArray<AvailableBalance> availableBalance;

        /**
         * Despite its name this setter appends. Each call adds one more balance and creates the
         * array on the first call, so passing the same value twice stores it twice.
         */
        public void setAvailableBalance(AvailableBalance availableBalance) {
            if (this.availableBalance == null) {
                this.availableBalance = new WNArray<AvailableBalance>();
            }
            this.availableBalance.add(availableBalance);
        }

        /**
         * Returns the live array, created empty if needed, so additions made through it are seen
         * by calcHash.
         */
        public WNArray<AvailableBalance> getAvaiableBalance() {
            if (this.availableBalance == null) {
                this.availableBalance = new WNArray<AvailableBalance>();
            }
            return this.availableBalance;
        }
    }

    /**
     * Works like AvailableBalanceList: each field's hash is joined in insertion order.
     */
    public static class AdditionalFields extends WNObject implements Serializable {

        @Override
        public String calcHash() {
            appendArrayToHash(additionalField);
            return super.calcHash();
        }

        protected WNArray<AdditionalField> additionalField;

        /**
         * Appends rather than replaces, so repeated calls build up the list one field at a time.
         */
        public void setAdditionalField (AdditionalField additionalField){
            if (this.additionalField == null) {
                this.additionalField = new WNArray<AdditionalField>();
            }
            this.additionalField.add(additionalField);
        }

        /**
         * Returns the live array, created on first read, so it can be filled directly as an
         * alternative to the setter.
         */
        public WNArray<AdditionalField> getAdditionalField() {
            if (this.additionalField == null) {
                this.additionalField = new WNArray<AdditionalField>();
            }
            return this.additionalField;
        }
    }
}
