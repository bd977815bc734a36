package com.elvevo.core.admin.rest;

/**
 * A refund request: referenced (to an earlier transaction) or unreferenced.
 */
class RefundBaseMethod extends Transaction {
    protected RefundType refundType;

    @Override
    public String calcHash() {
        appendObjectToHash(this.refundType);
        return super.calcHash();
    }

    public void setRefundType(RefundType refundType) {
        this.refundType = refundType;
    }

    enum RefundType {
        REFERENCED, UNREFERENCED
    }
}
