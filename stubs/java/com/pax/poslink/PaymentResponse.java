package com.pax.poslink;

/**
 * Stand-in for the PAX POSLink SDK's payment response. ResultTxt is "OK" for an approval. ExtData
 * is a run of sibling XML elements (PLEntryMode, PLNameOnCard, BatchNum, TipAmount).
 * BogusAccountNum is the card's last four digits.
 */
public class PaymentResponse {

    public String ResultTxt = "";
    public String ExtData = "";
    public String CardType = "";
    public String BogusAccountNum = "";
    public String RefNum = "";

    @Override
    public String toString() {
        return "PaymentResponse{ResultTxt=" + ResultTxt + ", RefNum=" + RefNum + ", CardType=" + CardType
                + ", BogusAccountNum=" + BogusAccountNum + ", ExtData=" + ExtData + "}";
    }
}
