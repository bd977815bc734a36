package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's report response. A total report fills CreditCount; a detail
 * report fills TotalRecord and, for the record asked for, BatchNum. Unfilled fields are "".
 */
public class ReportResponse {

    public String CreditCount = "";
    public String TotalRecord = "";
    public String BatchNum = "";
}
