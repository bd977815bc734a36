/*
 * Builds every server address as a static string when the class loads. The scheme and host come
 * from the system properties "tca.urlscheme" and "tca.domain", with built-in fallbacks. baseURL
 * joins them as scheme + "://" + host + "/", the image folders and the webservices folder extend
 * it, and each endpoint appends a path to the webservices folder. Because the fields are computed
 * once and are not final, assigning domain or baseURL later changes none of the strings already
 * derived from them.
 */
package com.app.tca.webservices;

public class TcaAPI {

    /**
     * The property is read once at class initialisation, so setting it afterwards has no effect on
     * any URL here.
     */
    public static String domain = System.getProperty("tca.domain", "api.pos-backend.example");
    /**
     * Only feeds imageBaseUrl, giving the folder images/merchantlogo/.
     */
    public static String subdomain = "merchantlogo";

    public static String urlscheme = System.getProperty("tca.urlscheme", "https");

    public static String baseURL = urlscheme + "://" + domain + "/";
    public static String imageBaseUrl = baseURL + "images/" + subdomain + "/";
    public static String productImageBaseUrl = baseURL + "images/product/";
    public static String resellerImageBaseUrl = baseURL + "images/resellerlogo/";
    public static String signatureBaseUrl = baseURL + "images/signature/";
    /**
     * Every endpoint below is this folder plus one path segment, with no trailing slash.
     */
    public static String webServiceURL = baseURL + "webservices/";

    public static String fetchresellerinfo = webServiceURL + "fetchresellerinfo";
    /**
     * The field name and path differ: this posts to the makepayment path. NetworkUtils gives it
     * the 60 s single-attempt retry policy.
     */
    public static String sendpayment = webServiceURL + "makepayment";
    public static String login = webServiceURL + "login";
    public static String setpin = webServiceURL + "setpin";
    public static String sendreceipt = webServiceURL + "sendreceipt";
    public static String paymenthistory = webServiceURL + "paymenthistory";
    public static String paymentsearch = webServiceURL + "paymentsearch";
    public static String voidtransaction = webServiceURL + "voidtransaction";
    public static String adjusttip = webServiceURL + "adjusttip";

    public static String paymentdetails = webServiceURL + "paymentdetails";
    public static String privacypolicy = webServiceURL + "privacypolicy";
    public static String tos = webServiceURL + "termsofservice";
    public static String forgotpassword = webServiceURL + "forgotpassword";
    public static String uploadlogs = webServiceURL + "uploadlogs";

    public static String fetchproductlist = webServiceURL + "fetchproducts";
    public static String fetchproductliste500 = webServiceURL + "fetchproductse500";
    public static String searchproducts = webServiceURL + "searchproducts";

    public static String addcategory = webServiceURL + "addcategory";
    public static String updatecategory = webServiceURL + "updatecategory";
    public static String deletecategory = webServiceURL + "deletecategory";
    public static String getcategory = webServiceURL + "getcategory";
    public static String updatecategoryorder = webServiceURL + "updatecategoryorder";

    public static String fetchproductdetails = webServiceURL + "fetchproductdetails";
    public static String addproduct = webServiceURL + "addproduct";
    public static String updateproduct = webServiceURL + "updateproduct";
    public static String deleteproduct = webServiceURL + "deleteproduct";
    /**
     * Resolves to the same URL as fetchproductlist above.
     */
    public static String fetchproducts = webServiceURL + "fetchproducts";
    public static String fetchusersettings = webServiceURL + "fetchusersettings";

    public static String updatetaxrate = webServiceURL + "updatetaxrate";
    /**
     * This field targets updatesignaturesetting; the updatesignature path belongs to
     * uploadsignature below.
     */
    public static String updatesignature = webServiceURL + "updatesignaturesetting";
    public static String updatetip = webServiceURL + "updatetipsetting";
    public static String updatetaxsetting = webServiceURL + "updatetaxsetting";
    public static String updatereceipt = webServiceURL + "updatereceiptsetting";
    public static String updateconfigsetting = webServiceURL + "updateconfigsetting";
    public static String updatesecuritysetting = webServiceURL + "updatesecuritysetting";
    public static String updatereceiptformat = webServiceURL + "updatereceiptformat";
    public static String changepassword = webServiceURL + "changepassword";
    public static String updatepin = webServiceURL + "updatepin";
    public static String updatesummary = webServiceURL + "updatesummary";

    public static String makeworldnetpayment = webServiceURL + "makepaymentworldnet";
    /**
     * The background transaction sync posts here. NetworkUtils compares against this exact string
     * to pick the 60 s, no-retry policy.
     */
    public static String makepaymentpax = webServiceURL + "makepaymentpax";

    public static String batchhistory = webServiceURL + "batchhistory";
    public static String batchsearch = webServiceURL + "batchsearch";
    public static String batchdetails = webServiceURL + "batchdetails";
    public static String batchdetailssearch = webServiceURL + "batchdetailssearch";
    public static String batchprint = webServiceURL + "batchprint";
    public static String allbatchclose = webServiceURL + "allbatchclose";
    public static String batchclose = webServiceURL + "batchclose";
    public static String uploadsignature = webServiceURL + "updatesignature";

    public static String fetchmodifiergroup = webServiceURL + "fetchmodifiergroup";
    public static String savemodifiergroupnew = webServiceURL + "savemodifiergroupnew";
    public static String savemodifiergroupsingle = webServiceURL + "savemodifiergroupsingle";
    public static String savemodifiergroupsinglenew = webServiceURL + "savemodifiergroupsinglenew";
    public static String saveorder = webServiceURL + "saveorder";
    public static String fetchorder = webServiceURL + "fetchorder";
    public static String deleteorder = webServiceURL + "deleteorder";

    public static String validatepass = webServiceURL + "validatepass";
    /**
     * The field name differs from its path: this field calls findbylastname.
     */
    public static String searchpass = webServiceURL + "findbylastname";

}
