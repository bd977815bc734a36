package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's manage response. SigFileName is the path of a text file of
 * "x,y^" points, where y 65535 lifts the pen.
 */
public class ManageResponse {

    public String ResultTxt = "";
    public String SigFileName = "";

    @Override
    public String toString() {
        return "ManageResponse{ResultTxt=" + ResultTxt + ", SigFileName=" + SigFileName + "}";
    }
}
