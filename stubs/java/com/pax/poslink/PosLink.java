package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's link to the payment terminal. The caller puts one request in
 * its field, calls ProcessTrans, and reads the matching response field. The stand-in terminal
 * (Terminal) answers at once, on the caller's thread.
 */
public class PosLink {

    public PaymentRequest PaymentRequest;
    public PaymentResponse PaymentResponse;
    public ReportRequest ReportRequest;
    public ReportResponse ReportResponse;
    public BatchRequest BatchRequest;
    public BatchResponse BatchResponse;
    public ManageRequest ManageRequest;
    public ManageResponse ManageResponse;

    private CommSetting commSetting;

    /** Starts with the comm setting given to POSLinkAndroid.init, if any. */
    public PosLink() {
        commSetting = POSLinkAndroid.commSetting;
    }

    public void SetCommSetting(CommSetting setting) {
        commSetting = setting;
    }

    /**
     * Sends the request that is set (payment, report, batch or manage, in that order) and fills
     * the matching response. The request field is cleared, so the next call sends the next request
     * set. Code is ERROR, with Msg telling why, when there is no comm setting or no request.
     */
    public ProcessTransResult ProcessTrans() {
        ProcessTransResult result = new ProcessTransResult();
        if (commSetting == null) {
            result.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            result.Msg = "COMM SETTING NOT SET";
            return result;
        }
        if (PaymentRequest != null) {
            PaymentResponse = Terminal.payment(PaymentRequest);
            PaymentRequest = null;
        } else if (ReportRequest != null) {
            ReportResponse = Terminal.report(ReportRequest);
            ReportRequest = null;
        } else if (BatchRequest != null) {
            BatchResponse = Terminal.batch(BatchRequest);
            BatchRequest = null;
        } else if (ManageRequest != null) {
            ManageResponse = Terminal.manage(ManageRequest);
            ManageRequest = null;
        } else {
            result.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            result.Msg = "NO REQUEST";
            return result;
        }
        result.Code = ProcessTransResult.ProcessTransResultCode.OK;
        result.Msg = "OK";
        return result;
    }
}
