/*
 * Builds a customer receipt as an Android view and prints it. Output goes either as a bitmap to
 * the built-in printer of a PAX terminal, or as command buffers to Star printers for the receipt
 * and a kitchen ticket. The constructor inflates a layout chosen by device model and fills it from
 * its arguments and the stored preferences, keeping plain-text copies of most lines in fields.
 * print() completes the tip, change and void sections, renders tax and item rows, lays the view
 * out at a fixed width and draws it into a bitmap. A worker thread started by print() sends that
 * bitmap to the PAX printer when the device is PAX and the preference allows it. Otherwise, or
 * after a PAX error, it calls printExternalPrinter, which builds Star line-mode or raster receipts
 * from the text fields; callers set printFrom and printSource before print(), whose tax rendering
 * fills taxText for those builders.
 */
package com.app.tca.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.tca.R;
import com.app.tca.models.Inventory;
import com.app.tca.models.Payment;
import com.app.tca.models.PrinterSettings;
import com.app.tca.models.Tax;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import com.starmicronics.starioextension.StarIoExt.Emulation;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PrintController {
    /**
     * Set by the caller before print(). It is compared with "R", which adds the change rows for
     * cash, check and gift payments, and with "H", which hides the signature. Combined with the
     * print-when preference, it also decides whether a kitchen ticket goes out.
     */
    public String printFrom = "";
    /**
     * Holds the job most recently built by print(); each call replaces it and runs it on a new
     * thread rather than posting it to a handler.
     */
    Runnable runnable;
    Handler handler;
    /**
     * An empty value hides the batch line in print() and leaves batchText empty, so the Star
     * receipts skip it as well.
     */
    public String batchNum = "";
    /**
     * Captured in print() and dismissed after a PAX print ends and in the finally block of every
     * printDataExternal call, so a job that reaches several printers dismisses it more than once.
     */
    KProgressHUD progressDialog;
    /**
     * Running amount shown in the Amount row. print() resets it to 0, adds the subtotal, and adds
     * the non-cash adjustment in the blank-tip case; renderTaxItemContainer then adds each
     * computed tax. Example: subtotal 10.00, adjustment 0.40 and one 8% tax give 10.00 + 0.40 +
     * 0.80 = 11.20.
     */
    double tipAdjustAmount = 0;
    /**
     * Label printed as the receipt type and as the last line of both Star receipts. The exact
     * value "CUSTOMER COPY" stops the kitchen ticket in printExternalPrinter.
     */
    public String copyFromText;
    public PrintCompleteListener printCompleteListener;
    private int cutMode = 0;
    /**
     * Defaults to "N". Only with "N" does a credit payment with no tip get the blank Tip and Total
     * lines for the customer to fill in.
     */
    public String printSource = "N";
    /**
     * A positive value makes print() show the keypad price row; zero or less leaves the row as the
     * layout defines it.
     */
    float keypadPrice = 0;
    /**
     * Maps each tax label to its rate in percent, stored as text. renderTaxItemContainer parses
     * every value with Double.parseDouble, so a non-numeric rate throws NumberFormatException
     * there.
     */
    public HashMap<String, String> taxList;
    /**
     * Single-letter payment code: C credit, D debit, E EBT, K cash, G gift card, Q check. Any
     * other value hides the method line.
     */
    public String paymenttype = "";
    /**
     * Both are built in the constructor from the non-empty header and footer preferences, one per
     * line. The Star line-mode receipt prints footer from here but rebuilds its header locally.
     */
    String header = "";
    String footer = "";
    public String signaturepath;
    Context context;
    private View orderItemHeadView;
    private ViewGroup orderItemContainer;
    private TextView header1, header2, header3, header4, header5, footer1, footer2, footer3, footer4, footer5;
    private TextView receiptType, subtotalLabel, changeGiven, changeDue, checkoutType, paymentDateTime, voidInformation, cardNumber, cardHolder, cardType, batch, cardHolderInfo;
    private TextView paymentReference, paymentAmount, paymentNca, paymentTip, paymentTotal, serviceFeeName, signInstruction;
    private TextView printPriceTxtView, printTotalTxtView, tipSuggestion1, tipSuggestion2, tipSuggestion3;
    private ViewGroup taxContainer;
    private LinearLayout changeLayout, tipOptionLayout;
    private RelativeLayout ncaLayout, tipLayout, amountLayout, keypadPriceLayout, taxLayout;
    /**
     * amount is copied from subtotal in the constructor and is the base every tax percentage is
     * applied to. ncaText holds the same value as ncaFinal and is what the Star receipts print on
     * the adjustment line.
     */
    float totalFinal, tipFinal, amount, ncaFinal, ncaText, subtotal;
    String paymentDateTimeText = "";
    View productLine;
    TextView keypadPriceText, amountAmount;
    /**
     * Plain-text copies of what the constructor and print() put into the view. The Star line-mode
     * and raster builders read these so external receipts match the on-screen one, and an empty
     * string means the line is left out.
     */
    String chkType = "", batchText = "", ncaName = "", cardTypeText = "", cardHolderText = "", paymentTipText = "", paymentAmountText = "", paymentTotalText = "", taxText = "", paymentReferenceText = "";
    /**
     * 40-column formatters used for the raster receipt and the indented modifier lines. The 40
     * columns match the widths that generateString and the kitchen helpers add up to.
     */
    StringFormat utilLeft = new StringFormat(40, StringFormat.Alignment.LEFT);
    StringFormat utilCenter = new StringFormat(40, StringFormat.Alignment.CENTER);
    /**
     * Passed in through print(). createTextReceiptRasterData replaces it with a scaled and padded
     * copy before appending it to the Star raster receipt.
     */
    Bitmap signatureBitmap;
    String taxExempt, cardHolderName;
    MyPreference pref;
    private View printViewContainer;
    private View rootView, tipLine, amountLine, ncaLine;
    String paymentTaxText = "";
    /**
     * flagCount counts the Star printers printExternalPrinter expects to use, and currentFlagCount
     * counts printDataExternal calls. Both keep growing across calls on the same instance and are
     * written to the log in printDataExternal.
     */
    int flagCount = 0, currentFlagCount = 0;

    /**
     * Callback type a caller can store in printCompleteListener to be told about a finished print.
     */
    public interface PrintCompleteListener {
        void callback();
    }


    /**
     * Inflates the layout for the device, fixes its width, looks every view up once and fills
     * whatever is known before printing. That covers headers and footers, payment method, card
     * type and holder, date, reference, amounts, and whether tax, adjustment and tip rows show.
     * All string arguments except taxexempt must be non-null, since equals is called on them
     * directly. Views and amounts are kept in fields for print() and the Star builders.
     */
    public PrintController(Context c, float tip, HashMap<String, String> tax, float total, float subtotal, float nca, String rptPaymentReference, String rptPaymentDateTime,
                           String signatuePath, List<Inventory> orderList, String cardTypeTxt, String entryModeTxt, String batch_num, boolean isSignRequired,
                           String paymenttyperpt, String taxexempt, String cardholdername, float keypadPriceText) {
        context = c;
        // Kept by reference; the item renderers read it when print() or the Star builders run, so
        // changes the caller makes later still show up.
        orderSelected = orderList;
        signaturepath = signatuePath;
        taxExempt = taxexempt;
        totalFinal = total;
        ncaFinal = nca;
        taxList = tax;
        tipFinal = tip;
        paymenttype = paymenttyperpt;
        this.subtotal = subtotal;
        batchNum = batch_num;
        ncaText = nca;
        cardHolderName = cardholdername;
        keypadPrice = keypadPriceText;
        // The A80 and E800 have their own layouts; other PAX models and non-PAX devices share the
        // default one. The row renderers below make the same three-way choice so rows match their
        // parent layout.
        if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            if (AndroidUtils.getDeviceModel().equals("A80")) {
                rootView = LayoutInflater.from(c).inflate(R.layout.print_receipt_a80, null);
            } else if (AndroidUtils.getDeviceModel().equals("E800")) {
                rootView = LayoutInflater.from(c).inflate(R.layout.print_receipt_e800, null);
            } else {
                rootView = LayoutInflater.from(c).inflate(R.layout.print_receipt, null);
            }
        } else {
            rootView = LayoutInflater.from(c).inflate(R.layout.print_receipt, null);
        }
        // The container that print() measures, draws and snapshots; its width decides the width of
        // the printed bitmap.
        printViewContainer = rootView.findViewById(R.id.my_scroll_view);
        pref = new MyPreference(c);
        /** Set View Width */
        ViewGroup.LayoutParams viewparams = printViewContainer.getLayoutParams();
        // Creates params when the container has none so the width below can still be set. Both
        // sizes start at 0, the value makeMeasureSpec(0, UNSPECIFIED) produces.
        if (viewparams == null) {
            viewparams = new ViewGroup.LayoutParams(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        // E500 and E800 get 576 pixels and every other device 404. print() measures with exactly
        // this width, so it becomes the bitmap width sent to the printer.
        if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")) {
            viewparams.width = 576;
        } else if (AndroidUtils.getDeviceName().equals("PAX A80")) {
           viewparams.width = 404;
        } else {
            viewparams.width = 404;
        }
        printViewContainer.setLayoutParams(viewparams);
        orderItemContainer = (ViewGroup) rootView.findViewById(R.id.itemContainer);
        signatureImg = (ImageView) rootView.findViewById(R.id.signature);
        // The five header and five footer rows are kept only in these local arrays. The loop below
        // shows a row only when its preference holds text.
        TextView[] headerAll = new TextView[5];
        headerAll[0] = (TextView) rootView.findViewById(R.id.header1);
        headerAll[1] = (TextView) rootView.findViewById(R.id.header2);
        headerAll[2] = (TextView) rootView.findViewById(R.id.header3);
        headerAll[3] = (TextView) rootView.findViewById(R.id.header4);
        headerAll[4] = (TextView) rootView.findViewById(R.id.header5);
        productLine = (View) rootView.findViewById(R.id.productLine);
        keypadPriceLayout = (RelativeLayout) rootView.findViewById(R.id.keypadPriceLayout);
        this.keypadPriceText = (TextView) rootView.findViewById(R.id.keypadPrice);
        TextView[] footerAll = new TextView[5];
        footerAll[0] = (TextView) rootView.findViewById(R.id.footer1);
        footerAll[1] = (TextView) rootView.findViewById(R.id.footer2);
        footerAll[2] = (TextView) rootView.findViewById(R.id.footer3);
        footerAll[3] = (TextView) rootView.findViewById(R.id.footer4);
        footerAll[4] = (TextView) rootView.findViewById(R.id.footer5);
        changeLayout = (LinearLayout) rootView.findViewById(R.id.changeLayout);
        changeGiven = (TextView) rootView.findViewById(R.id.changeGiven);
        changeDue = (TextView) rootView.findViewById(R.id.changeDue);
        checkoutType = (TextView) rootView.findViewById(R.id.method);
        paymentDateTime = (TextView) rootView.findViewById(R.id.paymentDateTime);
        cardNumber = (TextView) rootView.findViewById(R.id.cardNumber);
        cardHolder = (TextView) rootView.findViewById(R.id.cardHolder);
        cardHolderInfo = (TextView) rootView.findViewById(R.id.cardHolderName);
        cardType = (TextView) rootView.findViewById(R.id.cardType);
        batch = (TextView) rootView.findViewById(R.id.batch);
        voidInformation = (TextView) rootView.findViewById(R.id.voidInformation);
        subtotalLabel = (TextView) rootView.findViewById(R.id.subtotalLabel);
        paymentReference = (TextView) rootView.findViewById(R.id.paymentReference);
        paymentAmount = (TextView) rootView.findViewById(R.id.paymentAmount);
        paymentTip = (TextView) rootView.findViewById(R.id.paymentTip);
        paymentTotal = (TextView) rootView.findViewById(R.id.paymentTotal);
        paymentNca = (TextView) rootView.findViewById(R.id.paymentNca);
        receiptType = (TextView) rootView.findViewById(R.id.receiptType);
        signInstruction = (TextView) rootView.findViewById(R.id.signInstruction);
        tipOptionLayout = (LinearLayout) rootView.findViewById(R.id.tipOptionLayout);
        tipSuggestion1 = (TextView) rootView.findViewById(R.id.tipSuggestion1);
        tipSuggestion2 = (TextView) rootView.findViewById(R.id.tipSuggestion2);
        tipSuggestion3 = (TextView) rootView.findViewById(R.id.tipSuggestion3);
        serviceFeeName = (TextView) rootView.findViewById(R.id.service_fee_name);
        taxContainer = (ViewGroup) rootView.findViewById(R.id.taxContainer);
        ncaLayout = (RelativeLayout) rootView.findViewById(R.id.ncaLayout);
        tipLayout = (RelativeLayout) rootView.findViewById(R.id.tipLayout);
        amountLayout = (RelativeLayout) rootView.findViewById(R.id.amountLayout);
        amountAmount = (TextView) rootView.findViewById(R.id.amountAmount);
        amountLine = (View) rootView.findViewById(R.id.amountLine);
        ncaLine = (View) rootView.findViewById(R.id.ncaLine);
        tipLine = (View) rootView.findViewById(R.id.tipLine);
        // Every tax line is computed as a percentage of this value, so taxes are based on the
        // subtotal, not on the total with tip or adjustment.
        amount = subtotal;
        // Preference keys run "1" to "5". A row is shown and appended to the header or footer text
        // only when its value is not empty and not the literal strings "null" or "undefined", so
        // those placeholder strings count as unset.
        for (int i = 0; i < 5; i++) {
            if (!pref.getReceiptHeader("" + (i + 1)).equals("") && !pref.getReceiptHeader("" + (i + 1)).equals("null") && !pref.getReceiptHeader("" + (i + 1)).equals("undefined")) {
                headerAll[i].setVisibility(View.VISIBLE);
                headerAll[i].setText(pref.getReceiptHeader("" + (i + 1)));
                header += pref.getReceiptHeader("" + (i + 1)) + "\n";
            }
            if (!pref.getReceiptFooter("" + (i + 1)).equals("") && !pref.getReceiptFooter("" + (i + 1)).equals("null") && !pref.getReceiptFooter("" + (i + 1)).equals("undefined")) {
                footerAll[i].setVisibility(View.VISIBLE);
                footerAll[i].setText(pref.getReceiptFooter("" + (i + 1)));
                footer += pref.getReceiptFooter("" + (i + 1)) + "\n";
            }
        }
        // Card methods append the entry mode text, for example "Method: Credit Card " followed by
        // it. Cash, gift and check get a fixed label. An unknown code clears chkType and hides the
        // view, so the Star receipts omit the line too.
        if (paymenttype.equals("C")) {
            chkType = "Method: Credit Card " + entryModeTxt;
        } else if (paymenttype.equals("D")) {
            chkType = "Method: Debit Card " + entryModeTxt;
        } else if (paymenttype.equals("E")) {
            chkType = "Method: EBT " + entryModeTxt;
        } else if (paymenttype.equals("K")) {
            chkType = "Method: Cash";
        } else if (paymenttype.equals("G")) {
            chkType = "Method: Gift Card";
        } else if (paymenttype.equals("Q")) {
            chkType = "Method: Check";
        } else {
            chkType = "";
            checkoutType.setVisibility(View.GONE);
        }
        checkoutType.setText(chkType);
        // With no custom name the view gets a two-line default while ncaName keeps a single-line
        // form for the 40-column Star text.
        if (pref.getServiceFeeName().equals("")) {
            ncaName = "Non Cash Adjustment";
            serviceFeeName.setText("Non Cash\nAdjustment");
        } else {
            ncaName = pref.getServiceFeeName();
            serviceFeeName.setText(pref.getServiceFeeName());
        }
        Log.d("PATH", TcaAPI.signatureBaseUrl + signaturepath);
        // Loads the stored signature asynchronously only to fill the view. print() loads it again
        // and draws the receipt in its own callback, so it does not depend on this request
        // finishing first.
        if (!signaturepath.equals("")) {
            Glide.with(c)
                    .load(TcaAPI.signatureBaseUrl + signaturepath)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            signatureImg.setImageBitmap(resource);
                        }
                    });
        } else {
            signatureImg.setVisibility(View.GONE);
        }
        // An empty card type clears cardTypeText so the Star receipts leave the line out too.
        if (!cardTypeTxt.equals("")) {
            cardTypeText = "Card Type: " + cardTypeTxt;
            cardType.setText(cardTypeText);
            cardType.setVisibility(View.VISIBLE);
        } else {
            cardTypeText = "";
            cardType.setVisibility(View.GONE);
        }
        // The card number row is hidden for every receipt; no card number text is built for the
        // Star receipts either.
        cardNumber.setVisibility(View.GONE);

        // The label and the name are two rows. The Star receipts print both only when the name is
        // not empty, checking cardHolderName itself.
        if (!cardHolderName.equals("")) {
            cardHolderText = "Card Holder:";
            cardHolderInfo.setText(cardHolderName);
            cardHolder.setText(cardHolderText);
            cardHolder.setVisibility(View.VISIBLE);
            cardHolderInfo.setVisibility(View.VISIBLE);
        } else {
            cardHolderText = "";
            cardHolder.setVisibility(View.GONE);
            cardHolderInfo.setVisibility(View.GONE);
        }
        // An empty date hides the row and leaves paymentDateTimeText empty, which also drops the
        // date from both kitchen tickets.
        if (rptPaymentDateTime.equals("")) {
            paymentDateTimeText = "";
            paymentDateTime.setVisibility(View.GONE);
        } else {
            paymentDateTimeText = rptPaymentDateTime;
            paymentDateTime.setText(paymentDateTimeText);
            paymentDateTime.setVisibility(View.VISIBLE);
        }
        // Only the empty case changes visibility; a non-empty reference keeps whatever visibility
        // the layout gives the view.
        if (rptPaymentReference.equals("")) {
            paymentReferenceText = "";
            paymentReference.setVisibility(View.GONE);
        } else {
            paymentReferenceText = rptPaymentReference;
            paymentReference.setText(paymentReferenceText);
        }
        // The Subtotal row shows the subtotal argument; the same string is reused for the Subtotal
        // line of both Star receipts.
        paymentAmountText = "$" + AndroidUtils.formattedNumber(String.valueOf(subtotal));
        paymentAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(subtotal)));
        paymentNca.setText("$" + AndroidUtils.formattedNumber(String.valueOf(nca)));
        // Taxes are hidden when the tax feature is off or the sale is tax-exempt ("Y"). A null
        // taxExempt counts as not exempt.
        if (!pref.getTaxEnabled()) {
            taxContainer.setVisibility(View.GONE);
        } else {
            if (taxExempt != null && taxExempt.equals("Y")) {
                taxContainer.setVisibility(View.GONE);
            }
        }
        // The adjustment row shows only when the feature is on and the amount is not exactly 0.0f.
        // The Star receipts apply the same test to ncaText.
        if (pref.getNCAEnabled()) {
            if (nca == 0.0f) {
                ncaLayout.setVisibility(View.GONE);
                ncaLine.setVisibility(View.GONE);
            }
        } else {
            ncaLayout.setVisibility(View.GONE);
            ncaLine.setVisibility(View.GONE);
        }
        // An unset tip stays visible as a blank line when tips can be adjusted later
        if (pref.getTipEnabled()) {
            if (pref.getTipAdjustEnabled() && tip == 0.0f) {

            } else {
                // With tips enabled, only a zero tip hides the row; any positive tip keeps it for
                // print() to fill.
                if (tip == 0.0f) {
                    tipLayout.setVisibility(View.GONE);
                    tipLine.setVisibility(View.GONE);
                }
            }
        } else {
            // With tips disabled the row is still kept for the blank tip-adjust case; every other
            // case hides it.
            if (pref.getTipAdjustEnabled() && tip == 0.0f) {

            } else {
                tipLayout.setVisibility(View.GONE);
                tipLine.setVisibility(View.GONE);
            }
        }


    }

    public void setCutMode(int cutmode) {
        cutMode = cutmode;
    }

    /**
     * Completes the receipt and starts printing. It must run on a thread with a Looper, such as
     * the UI thread, because it edits views and creates a Handler. It needs non-null voidInfoText
     * and copyFromText, and an Activity as context for the error dialogs. With a signature path,
     * all drawing waits for Glide to deliver the image; otherwise it happens at once. Either way,
     * a new thread sends the bitmap to a printer.
     */
    public void print(final Context context, final ImageView snapshot, final KProgressHUD progressDialog, final String copyFromText,
                      String voidInfoText, final Bitmap signatureBitmap) {
        // Batch text is set here rather than in the constructor, so callers can assign batchNum
        // between constructing and printing.
        if (batchNum.equals("")) {
            batch.setVisibility(View.GONE);
            batchText = "";
        } else {
            batchText = "Batch #:" + batchNum;
            batch.setText(batchText);
        }
        this.context = context;
        // Resetting first means a second print() on the same instance starts again from the
        // subtotal, not from the previous total.
        tipAdjustAmount = 0;
        this.copyFromText = copyFromText;
        this.signatureBitmap = signatureBitmap;
        this.progressDialog = progressDialog;
        tipAdjustAmount += subtotal;
        Log.d("PAYMENTTYPE", paymenttype + " " + printFrom);
        // Change rows appear only for cash, check and gift payments printed with printFrom "R".
        // The amounts come from the stored change preferences, not from this receipt's totals.
        if ((paymenttype.equals("K") || paymenttype.equals("Q") || paymenttype.equals("G")) && printFrom.equals("R")) {
            changeLayout.setVisibility(View.VISIBLE);
            changeGiven.setText("$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeGivenAmount())));
            changeDue.setText("$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeAmount())));
        }
        // Shown only for a positive keypad price; zero keeps the row hidden.
        if (keypadPrice > 0) {
            keypadPriceLayout.setVisibility(View.VISIBLE);
            keypadPriceText.setText("$" + AndroidUtils.formattedNumber(String.valueOf(keypadPrice)));
        }
        // The blank-tip case needs tip-adjust on, no tip yet, printSource "N" and a credit
        // payment. It adds the adjustment to the running amount, prints underscores for Tip and
        // Total, and asks for a signature. The Amount row is hidden only when no taxes are
        // configured and there is no adjustment. The same case is repeated below for tips
        // disabled, and the Star builders test the same four conditions.
        if (pref.getTipEnabled()) {
            if (pref.getTipAdjustEnabled() && tipFinal == 0.0f && printSource.equals("N") && paymenttype.equals("C")) {
                tipAdjustAmount += ncaFinal;
                if (pref.getTax().size() < 1 && ncaFinal == 0.0f) {
                    amountLayout.setVisibility(View.GONE);
                    amountLine.setVisibility(View.GONE);
                } else {
                    amountLayout.setVisibility(View.VISIBLE);
                    amountLine.setVisibility(View.VISIBLE);
                }
                paymentTip.setText("$__________.______");
                paymentTotal.setText("$__________.______");
                signInstruction.setVisibility(View.VISIBLE);
                // Each suggestion is a percentage of totalFinal. Example: totalFinal 20.00 and a
                // 15% setting give 20.00 * 15 / 100 = 3.0, printed after "15% = $".
                if (pref.getCustomTipEnabled()) {
                    tipOptionLayout.setVisibility(View.VISIBLE);
                    tipSuggestion1.setText(pref.getCustomTip1() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip1()) / 100.0))));
                    tipSuggestion2.setText(pref.getCustomTip2() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip2()) / 100.0))));
                    tipSuggestion3.setText(pref.getCustomTip3() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip3()) / 100.0))));
                }
            } else {
                // A positive tip is printed, a zero tip hides its row, and the Total always shows
                // totalFinal in this branch.
                if (tipFinal > 0) {
                    paymentTip.setText("$" + AndroidUtils.formattedNumber(String.valueOf(tipFinal)));
                } else {
                    tipLayout.setVisibility(View.GONE);
                    tipLine.setVisibility(View.GONE);
                }
                paymentTotal.setText("$" + AndroidUtils.formattedNumber(String.valueOf(totalFinal)));
            }
        } else {
            // Tips are disabled, but the blank tip-adjust case is still honoured exactly as above.
            if (pref.getTipAdjustEnabled() && tipFinal == 0.0f && printSource.equals("N") && paymenttype.equals("C")) {
                tipAdjustAmount += ncaFinal;
                if (pref.getTax().size() < 1 && ncaFinal == 0.0f) {
                    amountLayout.setVisibility(View.GONE);
                    amountLine.setVisibility(View.GONE);
                } else {
                    amountLayout.setVisibility(View.VISIBLE);
                    amountLine.setVisibility(View.VISIBLE);
                }
                paymentTip.setText("$__________.______");
                paymentTotal.setText("$__________.______");
                signInstruction.setVisibility(View.VISIBLE);
                if (pref.getCustomTipEnabled()) {
                    tipOptionLayout.setVisibility(View.VISIBLE);
                    tipSuggestion1.setText(pref.getCustomTip1() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip1()) / 100.0))));
                    tipSuggestion2.setText(pref.getCustomTip2() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip2()) / 100.0))));
                    tipSuggestion3.setText(pref.getCustomTip3() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip3()) / 100.0))));
                }
            } else {
                // A positive tip keeps the row with the fixed text $0.00 instead of its amount,
                // and a zero tip hides the row. The Star receipts follow the same rule.
                if (tipFinal > 0) {
                    paymentTip.setText("$0.00");
                } else {
                    tipLayout.setVisibility(View.GONE);
                    tipLine.setVisibility(View.GONE);
                }
                paymentTotal.setText("$" + AndroidUtils.formattedNumber(String.valueOf(totalFinal)));
            }
        }
        Log.i("iii", "print-------------------------------------------------------------------");
        Log.d("PRINTER ", orderSelected.size() + " .");
        // An empty void text leaves the void row as the layout defines it.
        if (!voidInfoText.equals("")) {
            voidInformation.setVisibility(View.VISIBLE);
            voidInformation.setText(voidInfoText);
        }
        Log.d("SIGNATUREPATH", signaturepath);
        receiptType.setText(copyFromText);
        // With a signature path, rendering runs inside the Glide callback so the image is in the
        // view before it is drawn. Load failures go through the same code with a null image.
        if (!signaturepath.equals("")) {
            Log.d("SIGN", "WITH IMAGE");
            Glide.with(context)
                    .load(TcaAPI.signatureBaseUrl + signaturepath)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            signatureImg.setImageBitmap(resource);
                            // Taxes must render before the Amount row is set and before any Star
                            // receipt is built. renderTaxItemContainer adds each tax into
                            // tipAdjustAmount and rebuilds taxText, which those readers use.
                            if (pref.getTaxEnabled()) {
                                renderTaxItemContainer();
                            }
                            if (pref.getProductReceiptEnabled()) {
                                renderOrderItemContainer();
                            }
                            // For credit payments the signature follows the sign-receipt
                            // preference, and printFrom "H" hides it regardless. Other payment
                            // types keep the visibility the constructor gave it.
                            if (paymenttype.equals("C")) {
                                if (pref.getSignReceiptEnabled()) {
                                    signatureImg.setVisibility(View.VISIBLE);
                                } else {
                                    signatureImg.setVisibility(View.GONE);
                                }
                                if (printFrom.equals("H")) {
                                    signatureImg.setVisibility(View.GONE);
                                }
                            }
                            amountAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(tipAdjustAmount)));
                            // A view inflated without a parent has no size until it is measured
                            // and laid out by hand. The width is fixed to the configured value and
                            // the height is left unbounded so the whole receipt fits.
                            rootView.measure(
                                    View.MeasureSpec.makeMeasureSpec(printViewContainer.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
                            printViewContainer.requestLayout();
                            printViewContainer.invalidate();
				/* Generate a bitmap and then draw the view onto it */
                            final Bitmap bitmap = Bitmap.createBitmap(printViewContainer.getWidth(), printViewContainer.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                            // A white fill makes areas the view leaves transparent print as white
                            // paper.
                            bitmap.eraseColor(Color.WHITE);
                            Canvas canvas = new Canvas(bitmap);
                            printViewContainer.draw(canvas);
                            snapshot.setImageBitmap(bitmap);
                            // Printing runs on a new thread because both the PAX and the Star
                            // calls block until the printer answers.
                            handler = new Handler();
                            runnable = new Runnable() {
                                public void run() {
                                    // The built-in printer is used only on PAX hardware with the
                                    // PAX printer preference on; every other device goes straight
                                    // to the Star printers.
                                    if (AndroidUtils.getDeviceManufacturer().equals("PAX") && pref.getPaxPrinterEnabled()) {

                                        final POSLinkPrinter printer = POSLinkPrinter.getInstance(context);
                                        if (AndroidUtils.getDeviceModel().equals("E800")) {
                                            printer.setGray(4);
                                        } else {
                                            printer.setGray(500);
                                        }
                                        // Keeps a JPEG copy of the snapshot, named from the
                                        // current time. The cast holds because the snapshot view
                                        // was just given a bitmap.
                                        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
                                        Bitmap icon = ((BitmapDrawable) snapshot.getDrawable()).getBitmap();
                                        AndroidUtils.saveImageFile(icon, timestamp.toString() + ".jpg", context);
                                        // On success the dialog is dismissed and the drawer
                                        // opened. On error the dialog is dismissed, the error is
                                        // shown on the UI thread, and the same bitmap is sent to
                                        // the Star printers as a fallback.
                                        printer.print(bitmap, new POSLinkPrinter.PrintListener() {

                                            @Override
                                            public void onSuccess() {
                                                try {
                                                    if (AndroidUtils.getDeviceModel().equals("E800")) {
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                System.out.println("Print Successful" + " " + taxList.size());
                                                progressDialog.dismiss();
                                                try {
                                                    openDrawer();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(final ProcessResult processResult) {
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        AndroidUtils.showAlertDialog(context, "Error Code is:" + processResult.getCode() + ", Error Message is:" + processResult.getMessage());
                                                    }
                                                });
                                                System.out.println("Print unsuccessful");
                                                printExternalPrinter(bitmap);
                                                System.out.println("Error Code is:" + processResult.getCode() + ", Error Message is:" + processResult.getMessage());
                                            }
                                        });
                                    } else {
                                        printExternalPrinter(bitmap);
                                    }
                                }
                            };

                            Thread mythread = new Thread(runnable);
                            mythread.start();
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // As the callers do, the receipt is printed without the signature.
                            onResourceReady(null, null);
                        }
                    });

        } else {
            // Without a signature path nothing needs to load, so the view is completed, drawn and
            // sent straight away.
            Log.d("SIGN", "WITHOUT IMAGE");
            if (pref.getTaxEnabled()) {
                renderTaxItemContainer();
            }
            if (pref.getProductReceiptEnabled()) {
                renderOrderItemContainer();
            }
            // Hidden first so that non-credit payments never show an empty signature area; only
            // credit payments can turn it back on.
            signatureImg.setVisibility(View.GONE);
            if (paymenttype.equals("C")) {
                if (pref.getSignReceiptEnabled()) {
                    signatureImg.setVisibility(View.VISIBLE);
                } else {
                    signatureImg.setVisibility(View.GONE);
                }
                if (printFrom.equals("H")) {
                    signatureImg.setVisibility(View.GONE);
                }
            }
            amountAmount.setText("$" + AndroidUtils.formattedNumber(String.valueOf(tipAdjustAmount)));
            rootView.measure(
                    View.MeasureSpec.makeMeasureSpec(printViewContainer.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
            printViewContainer.requestLayout();
            printViewContainer.invalidate();
				/* Generate a bitmap and then draw the view onto it */
            final Bitmap bitmap = Bitmap.createBitmap(printViewContainer.getWidth(), printViewContainer.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(bitmap);
            printViewContainer.draw(canvas);
            snapshot.setImageBitmap(bitmap);
            handler = new Handler();
            runnable = new Runnable() {
                public void run() {
                    if (AndroidUtils.getDeviceManufacturer().equals("PAX") && pref.getPaxPrinterEnabled()) {

                        final POSLinkPrinter printer = POSLinkPrinter.getInstance(context);
                        if (AndroidUtils.getDeviceModel().equals("E800")) {
                            printer.setGray(4);
                        } else {
                            printer.setGray(500);
                        }
                        printer.print(bitmap, new POSLinkPrinter.PrintListener() {

                            @Override
                            public void onSuccess() {
                                try {
                                    if (AndroidUtils.getDeviceModel().equals("E800")) {
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                System.out.println("Print Successful");
                                // In this branch a successful PAX print is followed by the Star
                                // printers too, after the drawer is opened.
                                progressDialog.dismiss();
                                try {
                                    openDrawer();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                printExternalPrinter(bitmap);
                            }

                            @Override
                            public void onError(final ProcessResult processResult) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        AndroidUtils.showAlertDialog(context, "Error Code is:" + processResult.getCode() + ", Error Message is:" + processResult.getMessage());
                                    }
                                });
                                System.out.println("Print unsuccessful");
                                printExternalPrinter(bitmap);
                                System.out.println("Error Code is:" + processResult.getCode() + ", Error Message is:" + processResult.getMessage());
                            }
                        });
                    } else {
                        printExternalPrinter(bitmap);
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();
        }
    }

    /**
     * Opens the cash drawer only on E500 and E800 terminals, and only when the stored payment, not
     * this receipt's paymenttype, is cash, gift or check. pref.getPayment() must not be null. The
     * drawer call runs on its own thread.
     */
    public void openDrawer() {
        if (AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")) {
            if (pref.getPayment().getPaymentType().equals("K") || pref.getPayment().getPaymentType().equals("G") || pref.getPayment().getPaymentType().equals("Q")) {
                new Handler();
                Runnable drawerRunnable = new Runnable() {
                    public void run() {
                        POSLinkCashDrawer printer = POSLinkCashDrawer.getInstance(context);
                        printer.open();
                    }
                };
                Thread mythread = new Thread(drawerRunnable);
                mythread.start();
            }
        }
    }

    /**
     * Rebuilds the item rows from orderSelected and clears old rows first, so repeated calls do
     * not duplicate them. The product divider shows only when there is at least one item.
     */
    private void renderOrderItemContainer() {
        orderItemContainer.removeAllViews();
        if (orderSelected.size() > 0) {
            productLine.setVisibility(View.VISIBLE);
        }
        for (Inventory inventory : orderSelected) {
            View item = null;
            ViewGroup parent = orderItemContainer;
            if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                if (AndroidUtils.getDeviceModel().equals("A80")) {
                    item = LayoutInflater.from(parent.getContext()).inflate(R.layout.receipt_item_a80, parent, false);
                } else if (AndroidUtils.getDeviceModel().equals("E800")) {
                    item = LayoutInflater.from(parent.getContext()).inflate(R.layout.receipt_item_e800, parent, false);
                } else {
                    item = LayoutInflater.from(parent.getContext()).inflate(R.layout.receipt_item, parent, false);
                }
            } else {
                item = LayoutInflater.from(parent.getContext()).inflate(R.layout.receipt_item, parent, false);
            }
            TextView caption = (TextView) item.findViewById(R.id.item_caption);
            TextView price = (TextView) item.findViewById(R.id.item_amount);
            TextView quantity = (TextView) item.findViewById(R.id.item_quantity);
            LinearLayout modifiersBody = (LinearLayout) item.findViewById(R.id.modifierContainer);
            modifiersBody.removeAllViews();
            // One text line per modifier group that has something to show. Selected options are
            // listed with their price when it is above zero. Unselected default options appear as
            // "No" plus the name. Example: options Medium (default, unselected) and Large
            // (selected, price 0) give "Size: No Medium, Large ".
            for (int i = 0; i < inventory.getModifiers().size(); i++) {
                View modifierView = null;
                if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                    if (AndroidUtils.getDeviceModel().equals("A80")) {
                        modifierView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_print_item_modifiers_a80, parent, false);
                    } else if (AndroidUtils.getDeviceModel().equals("E800")) {
                        modifierView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_print_item_modifiers_e800, parent, false);
                    } else {
                        modifierView = LayoutInflater.from(modifiersBody.getContext()).inflate(R.layout.list_print_item_modifiers, parent, false);
                    }
                } else {
                    modifierView = LayoutInflater.from(modifiersBody.getContext()).inflate(R.layout.list_print_item_modifiers, parent, false);
                }
                // Only the text view taken from the inflated row is added to the modifier
                // container, not the row that was inflated around it.
                TextView modifierlist = (TextView) modifierView.findViewById(R.id.modifierList);
                String optiontxt = "";
                boolean ishave = false;
                int count = 0;
                for (int j = 0; j < inventory.getModifiers().get(i).getOptions().size(); j++) {
                    if (inventory.getModifiers().get(i).getOptions().get(j).getOptionSelected().equals("Y")) {
                        if (count != 0) {
                            optiontxt += ", " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName() + " ";
                        } else {
                            optiontxt += inventory.getModifiers().get(i).getOptions().get(j).getOptionName() + " ";
                        }
                        count++;
                        if (inventory.getModifiers().get(i).getOptions().get(j).getOptionPrice() > 0) {
                            optiontxt += "($" + AndroidUtils.formattedNumber(String.valueOf(inventory.getModifiers().get(i).getOptions().get(j).getOptionPrice())) + ")";
                        }
                        ishave = true;
                    } else if (inventory.getModifiers().get(i).getOptions().get(j).getOptionDefault().equals("Y")) {
                        if (count != 0) {
                            optiontxt += ", No " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName();
                        } else {
                            optiontxt += "No " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName();
                        }
                        count++;
                        ishave = true;
                    }
                }
                // Groups where nothing is selected and no default was removed add no line.
                if (ishave == true) {
                    modifierlist.setText(inventory.getModifiers().get(i).getModifierName() + ": " + optiontxt);
                    modifiersBody.addView(modifierlist);
                }
            }
            // Quantities of 1 or less print nothing, so only multiples show as "x2", "x3" and so
            // on.
            if (inventory.getInventoryQuantity() > 1) {
                quantity.setText("x" + inventory.getInventoryQuantity());
            } else {
                quantity.setText("");
            }
            caption.setText(inventory.getInventoryName());
            // The row price is the item's total unit price times its quantity. Example: 4.50 and
            // quantity 2 give 9.0 before formatting.
            price.setText("$" + AndroidUtils.formattedNumber(String.valueOf((inventory.getProductTotalPrice() * inventory.getInventoryQuantity()))));
            parent.addView(item);
        }
    }

    /**
     * Text version of the item rows for the Star line-mode and raster receipts. Each item is one
     * generateString row; each modifier group follows as a two-space indented line padded by
     * utilLeft. Modifier text is built as in the view version, except the group name is followed
     * by ": " only before the first option.
     */
    private String renderOrderItemText() {
        Log.d("ORDERS 1", orderSelected.size() + " .");
        String item = "";
        for (Inventory inventory : orderSelected) {
            // Same line total as the view: unit total price times quantity.
            Double price = inventory.getProductTotalPrice() * inventory.getInventoryQuantity();
            String quantity = "";
            if (inventory.getInventoryQuantity() > 1) {
                quantity = "x" + inventory.getInventoryQuantity();
            }
            item += generateString(inventory.getInventoryName(), quantity, "$" + AndroidUtils.formattedNumber(String.valueOf(price)));
            for (int i = 0; i < inventory.getModifiers().size(); i++) {
                String optiontxt = "";
                boolean ishave = false;
                int count = 0;
                for (int j = 0; j < inventory.getModifiers().get(i).getOptions().size(); j++) {
                    if (inventory.getModifiers().get(i).getOptions().get(j).getOptionSelected().equals("Y")) {
                        if (count != 0) {
                            optiontxt += ", " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName() + " ";
                        } else {
                            optiontxt += ": " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName() + " ";
                        }
                        count++;
                        if (inventory.getModifiers().get(i).getOptions().get(j).getOptionPrice() > 0) {
                            optiontxt += "($" + AndroidUtils.formattedNumber(String.valueOf(inventory.getModifiers().get(i).getOptions().get(j).getOptionPrice())) + ")";
                        }
                        ishave = true;
                    } else if (inventory.getModifiers().get(i).getOptions().get(j).getOptionDefault().equals("Y")) {
                        if (count != 0) {
                            optiontxt += ", No " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName();
                        } else {
                            optiontxt += ": No " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName();
                        }
                        count++;
                        ishave = true;
                    }
                }
                if (ishave == true) {
                    String modifier = inventory.getModifiers().get(i).getModifierName() + optiontxt;
                    item += utilLeft.format("  " + modifier);
                }
            }
        }
        return item;
    }

    /**
     * Kitchen text for the Star line-mode ticket. It lists quantities, including 1, and names
     * only, with no prices. Each modifier group gets its own indented line and each selected or
     * removed option a further indented line below it.
     */
    private String renderKitchenOrderItemText() {
        Log.d("ORDERS 2", orderSelected.size() + " .");
        String item = "";
        for (Inventory inventory : orderSelected) {
            // Unlike the receipt, the quantity is printed even when it is 1, right-aligned in five
            // columns.
            String quantity = String.valueOf(inventory.getInventoryQuantity());
            item += generateKitchenString(inventory.getInventoryName(), quantity);
            for (int i = 0; i < inventory.getModifiers().size(); i++) {
                String optiontxt = "";
                boolean ishave = false;

                for (int j = 0; j < inventory.getModifiers().get(i).getOptions().size(); j++) {
                    if (inventory.getModifiers().get(i).getOptions().get(j).getOptionSelected().equals("Y")) {
                        optiontxt += generateKitchenOptionString("- " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName());
                        ishave = true;
                    } else if (inventory.getModifiers().get(i).getOptions().get(j).getOptionDefault().equals("Y")) {
                        optiontxt += generateKitchenOptionString("- No " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName());
                        ishave = true;
                    }
                }
                if (ishave == true) {
                    // The group heading is written only when at least one option line follows,
                    // placing the heading above its options.
                    String modifier = generateKitchenModifierString(inventory.getModifiers().get(i).getModifierName()) + optiontxt;
                    item += modifier;
                }
            }
        }
        return item;
    }

    /**
     * Same kitchen listing as the line-mode version, but the whole text is passed through the
     * 40-column left formatter before it goes into the raster bitmap.
     */
    private String renderKitchenOrderItemRaster() {
        Log.d("ORDERS 2", orderSelected.size() + " .");
        String item = "";
        for (Inventory inventory : orderSelected) {
            String quantity = String.valueOf(inventory.getInventoryQuantity());
            item += generateKitchenString(inventory.getInventoryName(), quantity);
            for (int i = 0; i < inventory.getModifiers().size(); i++) {
                String optiontxt = "";
                boolean ishave = false;
                for (int j = 0; j < inventory.getModifiers().get(i).getOptions().size(); j++) {
                    if (inventory.getModifiers().get(i).getOptions().get(j).getOptionSelected().equals("Y")) {
                        optiontxt += generateKitchenOptionString("- " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName());
                        ishave = true;
                    } else if (inventory.getModifiers().get(i).getOptions().get(j).getOptionDefault().equals("Y")) {
                        optiontxt += generateKitchenOptionString("- No " + inventory.getModifiers().get(i).getOptions().get(j).getOptionName());
                        ishave = true;
                    }
                }
                if (ishave == true) {
                    String modifier = generateKitchenModifierString(inventory.getModifiers().get(i).getModifierName()) + optiontxt;
                    item += modifier;
                }
            }
        }
        return utilLeft.format(item);
    }

    /**
     * Rebuilds the tax rows and taxText from taxList and adds each tax to tipAdjustAmount. Each
     * call adds its taxes again, so it is expected once per print. HashMap iteration order is
     * unspecified, so tax lines may come out in any order.
     */
    private void renderTaxItemContainer() {
        taxContainer.removeAllViews();
        taxText = "";
        Iterator hmIterator = taxList.entrySet().iterator();
        List<Tax> _taxes = new ArrayList<>();
        while (hmIterator.hasNext()) {
            HashMap.Entry mapElement = (HashMap.Entry) hmIterator.next();
            Tax _tax = new Tax();
            _tax.setTaxLabel("" + mapElement.getKey());
            _tax.setTaxValue(Double.parseDouble("" + mapElement.getValue()));
            // Tax is rate * amount / 100, with the rate first rounded to float. Example: rate 8.25
            // on 12.00 gives about 0.99.
            _tax.setTaxValueCalculate((((double) (float) Double.parseDouble("" + mapElement.getValue()) * amount) / 100.0));
            Log.d("TAX 2", mapElement.getKey() + " " + mapElement.getValue());
            tipAdjustAmount += _tax.getTaxValueCalculate();
            _taxes.add(_tax);
        }
        for (int i = 0; i < _taxes.size(); i++) {
            View item = null;
            ViewGroup parent = taxContainer;
            if (AndroidUtils.getDeviceManufacturer().equals("PAX")) {
                if (AndroidUtils.getDeviceModel().equals("A80")) {
                    item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_receipt_item_a80, parent, false);
                } else if (AndroidUtils.getDeviceModel().equals("E800")) {
                    item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_receipt_item_e800, parent, false);
                } else {
                    item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_receipt_item, parent, false);
                }
            } else {
                item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_receipt_item, parent, false);
            }
            TextView caption = (TextView) item.findViewById(R.id.item_caption);
            TextView price = (TextView) item.findViewById(R.id.item_amount);
            caption.setText(_taxes.get(i).getTaxLabel() + " (" + _taxes.get(i).getTaxValue() + "%)");
            // The "##.##" pattern rounds to two decimals and allows zero integer digits. For
            // example, about 0.7105 becomes ".71", which Float.parseFloat still reads as 0.71. US
            // symbols keep the decimal point a dot whatever the device locale.
            Float tax_calc = Float.parseFloat(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(_taxes.get(i).getTaxValueCalculate()));
            price.setText("$" + AndroidUtils.formattedNumber(String.valueOf(tax_calc)));
            // taxText is cleared at the start of this method and rebuilt here. The text and raster
            // Star receipts print whatever has built up here, so those receipts list taxes only
            // after this method has run.
            taxText += generateString(_taxes.get(i).getTaxLabel() + " (" + _taxes.get(i).getTaxValue() + "%)", "", "$" + AndroidUtils.formattedNumber(String.valueOf(tax_calc)));
            taxContainer.addView(item);
        }


    }

    /**
     * Item list read by every renderer; it must not be null, since its size is read even when item
     * printing is off.
     */
    List<Inventory> orderSelected;
    /**
     * Assigned once in the constructor and filled with the signature by the Glide callbacks.
     */
    private final ImageView signatureImg;
    /**
     * Reloaded at the start of every printExternalPrinter call; a null entry means that printer is
     * not configured.
     */
    PrinterSettings settingsReceipt, settingsKitchen;

    /**
     * Sends the receipt and, when due, the kitchen ticket to Star printers, in that order, on the
     * calling worker thread. The receipt goes out whenever a receipt printer is configured. The
     * kitchen ticket needs a matching source and print-when pair ("H" with "S", or "R" with "F"),
     * a kitchen printer, and a copy label other than "CUSTOMER COPY". With split checks on, it
     * also needs exactly one stored split payment. The bitmap parameter is not read by this
     * method.
     */
    public void printExternalPrinter(Bitmap bitmap) {
        Log.d("PRINTER CHECK 1", orderSelected.size() + " .");

        PrinterSettingManager sm = new PrinterSettingManager(this.context);
        settingsReceipt = sm.getSinglePrinterSettings("R");
        settingsKitchen = sm.getSinglePrinterSettings("K");

        Log.d("PRINTER CHECK 2", printFrom + " " + pref.getPrintWhen());
        // Counts the kitchen printer only under the same source and print-when test that later
        // decides whether the ticket is sent.
        if ((printFrom.equals("H") && pref.getPrintWhen().equals("S")) || (printFrom.equals("R") && pref.getPrintWhen().equals("F"))) {
            Log.d("PRINT", "1");
            if (settingsKitchen != null) {
                Log.d("PRINT", "2");
                flagCount++;
            }
        }

        if (settingsReceipt != null) {
            Log.d("PRINT", "3");
            flagCount++;
        }
        Log.d("PRINT", "4");
        if (settingsReceipt != null) {
            // Models whose emulation is not StarGraphic get line-mode text commands; StarGraphic
            // models get the receipt rendered as bitmaps.
            if (ModelCapability.getEmulation(settingsReceipt.getModelIndex()) != Emulation.StarGraphic) {
                Log.d("PRINTER USE: ", "STAR LINE");
                String portnameCheckout = settingsReceipt.getPortName();
                printDataExternal(portnameCheckout, settingsReceipt, createTextReceiptData(ModelCapability.getEmulation(settingsReceipt.getModelIndex()), true));
            } else {
                Log.d("PRINTER USE: ", "STAR GRAPHIC");
                String portnameCheckout = settingsReceipt.getPortName();
                printDataExternal(portnameCheckout, settingsReceipt, createTextReceiptRasterData(ModelCapability.getEmulation(settingsReceipt.getModelIndex()), true));
            }
        }
        Log.d("PRINT", "5 " + pref.getSplitCount());
        List<Payment> payments = new ArrayList<>();
        // The stored split-transaction JSON is parsed only to count its payments for the kitchen
        // decision below.
        if (pref.getSplitCheck()) {
            Gson gson = new Gson();
            String json = pref.getSplitTransaction();
            Log.d("JSON", json);
            Payment[] items = gson.fromJson(json, Payment[].class);
            payments = new ArrayList<>(Arrays.asList(items));
        }

        if ((printFrom.equals("H") && pref.getPrintWhen().equals("S")) || (printFrom.equals("R") && pref.getPrintWhen().equals("F"))) {
            if (pref.getSplitCheck()) {
                // With split checks on, the kitchen ticket goes out only when exactly one split
                // payment is stored; any other count skips it.
                if (payments.size() == 1) {
                    Log.d("PRINT", "6");
                    if (settingsKitchen != null) {
                        Log.d("PRINT", "7");
                        if (!copyFromText.equals("CUSTOMER COPY")) {
                            Log.d("PRINT", "8");
                            if (ModelCapability.getEmulation(settingsKitchen.getModelIndex()) != Emulation.StarGraphic) {
                                String portnameKitchen = settingsKitchen.getPortName();
                                printDataExternal(portnameKitchen, settingsKitchen, createKitchenReceiptData(ModelCapability.getEmulation(settingsKitchen.getModelIndex()), true));
                            } else {
                                Log.d("PRINTER USE: ", "STAR GRAPHIC");
                                String portnameKitchen = settingsKitchen.getPortName();
                                printDataExternal(portnameKitchen, settingsKitchen, createKitchenReceiptRasterData(ModelCapability.getEmulation(settingsKitchen.getModelIndex()), true));
                            }
                        }
                    }
                }
            } else {
                Log.d("PRINT", "6");
                if (settingsKitchen != null) {
                    Log.d("PRINT", "7");
                    if (!copyFromText.equals("CUSTOMER COPY")) {
                        Log.d("PRINT", "8");
                        if (ModelCapability.getEmulation(settingsKitchen.getModelIndex()) != Emulation.StarGraphic) {
                            String portnameKitchen = settingsKitchen.getPortName();
                            printDataExternal(portnameKitchen, settingsKitchen, createKitchenReceiptData(ModelCapability.getEmulation(settingsKitchen.getModelIndex()), true));
                        } else {
                            Log.d("PRINTER USE: ", "STAR GRAPHIC");
                            String portnameKitchen = settingsKitchen.getPortName();
                            printDataExternal(portnameKitchen, settingsKitchen, createKitchenReceiptRasterData(ModelCapability.getEmulation(settingsKitchen.getModelIndex()), true));
                        }
                    }
                }
            }
        }
        Log.d("PRINT", "9");
    }


    /**
     * Sends one prepared command buffer to a Star printer. Exceptions are logged and shown to the
     * user in an alert.
     */
    public void printDataExternal(String portName, PrinterSettings settings, byte[] byteData) {
        // Counted before the attempt, so failed sends are included.
        StarIOPort port = null;
        currentFlagCount++;
        try {
            // Opens the port with a 10000 ms timeout using the printer's saved port settings;
            // failure to open lands in the catch block below.
            port = StarIOPort.getPort(portName, settings.getPortSettings(), 10000, this.context);

            // The checked block makes endCheckedBlock wait for the job and return the printer
            // status; an offline status is only logged and does not count as an error.
            port.beginCheckedBlock();
            port.writePort(byteData, 0, byteData.length);
            StarPrinterStatus status = port.endCheckedBlock();

            if (status.offline == false) {
                Log.d("PRINTER", "ONLINE");
            } else {
                Log.d("PRINTER", "OFFLINE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            final String message = e.getMessage();
            // Errors are shown only when the context is an Activity, and then on the UI thread
            // because this runs on the print thread.
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A caller that moved on after print() gets a toast, as it has no window.
                        if (activity.isFinishing()) {
                            AndroidUtils.showToast(activity.getApplicationContext(), "Printer error: " + message);
                        } else {
                            AndroidUtils.showAlertDialog(activity, "Printer error: " + message);
                        }
                    }
                });
            }
        } finally {
            Log.d("COUNT FLAG", flagCount+" "+currentFlagCount);
            // Runs after every send, success or failure, so the progress dialog closes once any
            // printer finishes.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            try {
                // Releases the port even when writing failed. If opening failed the port is still
                // null, and any exception from releasing it is caught and logged here.
                StarIOPort.releasePort(port);
                Log.d("PRINTER", "PORT RELEASE");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a Star line-mode receipt in this order: header, payment details, dashed rule, items,
     * Subtotal, taxes, adjustment, tip and total, change, signature, tip suggestions, footer, copy
     * label, then a partial cut. The callers pass utf8 as true. It reads the text fields filled by
     * the constructor and print(), and settingsReceipt set by printExternalPrinter.
     */
    public byte[] createTextReceiptData(Emulation emulation, boolean utf8) {
        byte[] list = null;

        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);

        builder.beginDocument();

        Charset encoding;
        if (utf8) {
            encoding = Charset.forName("UTF-8");
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8);
        } else {
            encoding = Charset.forName("US-ASCII");
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998);
        }

        builder.appendInternational(ICommandBuilder.InternationalType.USA);
        builder.appendCharacterSpace(0);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);

        String tipSuggestions = "TIP SUGGESTIONS\n";
        // A local header rebuilt from the same preferences; it hides the field of the same name
        // but produces the same lines.
        String header = "";
        for (int i = 0; i < 5; i++) {
            if (!pref.getReceiptHeader("" + (i + 1)).equals("") && !pref.getReceiptHeader("" + (i + 1)).equals("null") && !pref.getReceiptHeader("" + (i + 1)).equals("undefined")) {
                header += pref.getReceiptHeader("" + (i + 1)) + "\n";
            }
        }
        builder.append(header.getBytes(encoding));
        if (!chkType.equals("")) {
            builder.append((chkType + "\n").getBytes(encoding));
        }
        if (!batchText.equals("")) {
            builder.append((batchText + "\n").getBytes(encoding));
        }
        if (!cardTypeText.equals("")) {
            builder.append((cardTypeText + "\n").getBytes(encoding));
        }
        if (!cardHolderName.equals("")) {
            builder.append((cardHolderText + "\n" + cardHolderName + "\n").getBytes(encoding));
        }
        if (!paymentDateTimeText.equals("")) {
            builder.append((paymentDateTimeText + "\n").getBytes(encoding));
        }
        if (!paymentReferenceText.equals("")) {
            builder.append((paymentReferenceText + "\n").getBytes(encoding));
        }
        // Forty dashes, the same width as a generateString row: 20 + 3 + 5 + 2 + 10 columns.
        builder.append("----------------------------------------\n".getBytes(encoding));
        if (pref.getProductReceiptEnabled()) {
            String textOrderItem = renderOrderItemText();
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
            builder.append(textOrderItem.getBytes(encoding));
            // The rule after the items prints only when there is item text, so an empty order does
            // not get two rules in a row.
            if (!textOrderItem.equals("")) {
                builder.append("----------------------------------------\n".getBytes(encoding));
            }
        }
        builder.append((generateString("Subtotal", "", paymentAmountText)).getBytes(encoding));
        builder.append((taxText).getBytes(encoding));
        if (pref.getNCAEnabled()) {
            if (ncaText != 0.0f) {
                builder.append((generateString(ncaName, "", "$" + AndroidUtils.formattedNumber(String.valueOf(ncaText)))).getBytes(encoding));
            }
        }
        if (pref.getTipEnabled()) {
            // Same blank-tip test as print(): labels are padded to 23 columns and followed by
            // underscores for the customer to fill in. Suggestions are collected here and printed
            // near the end.
            if (pref.getTipAdjustEnabled() && tipFinal == 0.0f && printSource.equals("N") && paymenttype.equals("C")) {
                tipAdjustAmount += ncaFinal;
                builder.append((String.format("%-23s", "Tip") + "$_____________.____\n").getBytes(encoding));
                builder.append((String.format("%-23s", "Total") + "$_____________.____\n").getBytes(encoding));
                if (pref.getCustomTipEnabled()) {
                    tipSuggestions += pref.getCustomTip1() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip1()) / 100.0))) + "\n";
                    tipSuggestions += pref.getCustomTip2() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip2()) / 100.0))) + "\n";
                    tipSuggestions += pref.getCustomTip3() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip3()) / 100.0))) + "\n";
                }
            } else {
                if (tipFinal > 0) {
                    builder.append((generateString("Tip", "", "$" + AndroidUtils.formattedNumber(String.valueOf(tipFinal)))).getBytes(encoding));
                }
                builder.append((generateString("Total", "", "$" + AndroidUtils.formattedNumber(String.valueOf(totalFinal)))).getBytes(encoding));
                // Change lines follow the view's rule: cash, check or gift payments printed with
                // printFrom "R", with amounts taken from the change preferences.
                if (paymenttype.equals("K") || paymenttype.equals("Q") || paymenttype.equals("G")) {
                    if (printFrom.equals("R")) {
                        builder.append((generateString("Change Given", "", "$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeGivenAmount())))).getBytes(encoding));
                        builder.append((generateString("Change Due", "", "$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeAmount())))).getBytes(encoding));
                    }
                }
            }
        } else {
            if (pref.getTipAdjustEnabled() && tipFinal == 0.0f && printSource.equals("N") && paymenttype.equals("C")) {
                tipAdjustAmount += ncaFinal;
                builder.append((String.format("%-23s", "Tip") + "$_____________.____\n").getBytes(encoding));
                builder.append((String.format("%-23s", "Total") + "$_____________.____\n").getBytes(encoding));
                if (pref.getCustomTipEnabled()) {
                    tipSuggestions += pref.getCustomTip1() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip1()) / 100.0))) + "\n";
                    tipSuggestions += pref.getCustomTip2() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip2()) / 100.0))) + "\n";
                    tipSuggestions += pref.getCustomTip3() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip3()) / 100.0))) + "\n";
                }
            } else {
                if (tipFinal > 0) {
                    builder.append((generateString("Tip", "", "$0.00")).getBytes(encoding));
                }
                builder.append((generateString("Total", "", "$" + AndroidUtils.formattedNumber(String.valueOf(totalFinal)))).getBytes(encoding));

                if (paymenttype.equals("K") || paymenttype.equals("Q") || paymenttype.equals("G")) {
                    if (printFrom.equals("R")) {
                        builder.append((generateString("Change Given", "", "$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeGivenAmount())))).getBytes(encoding));
                        builder.append((generateString("Change Due", "", "$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeAmount())))).getBytes(encoding));
                    }
                }
            }
        }
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        // The agreement text and signature print only for credit payments that have both a
        // signature bitmap and a signature path. Dot-impact emulation scales the image to width
        // 50, other emulations to width 100.
        if(signatureBitmap != null) {
            if (paymenttype.equals("C")) {
                if (!signaturepath.equals("")) {
                    builder.append(("I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT.\n").getBytes(encoding));
                    if (ModelCapability.getEmulation(settingsReceipt.getModelIndex()) == Emulation.StarDotImpact) {
                        builder.appendBitmapWithAlignment(signatureBitmap, false, 50, true, ICommandBuilder.AlignmentPosition.Center);
                    } else {
                        builder.appendBitmapWithAlignment(signatureBitmap, false, 100, true, ICommandBuilder.AlignmentPosition.Center);
                    }
                }
            }
        }
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        // Tip suggestions print only in the blank-tip case and when custom tip percentages are on.
        if(pref.getTipAdjustEnabled() && tipFinal == 0.0f && printSource.equals("N") && paymenttype.equals("C")) {
            if(pref.getCustomTipEnabled()) {
                builder.append(tipSuggestions.getBytes(encoding));
            }
        }
        // Uses the footer field built in the constructor. The copy label goes on its own line
        // before the partial cut with feed.
        builder.append(footer.getBytes(encoding));
        builder.append(("\n" + copyFromText).getBytes(encoding));
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();
        list = builder.getCommands();
        return list;
    }

    /**
     * Builds the Star raster receipt. The body is composed as 40-column monospaced text and drawn
     * into a bitmap, then the optional signature image, then a second bitmap of footers, tip
     * suggestions and the copy label, and a cut. Header and footer lines are centred with
     * utilCenter, while amount rows come from generateString.
     */
    public byte[] createTextReceiptRasterData(Emulation emulation, boolean utf8) {
        String receiptText = "";
        String tipSuggestions =  "\n" + utilCenter.format("TIP SUGGESTIONS") + "\n";
        String header = "";
        // Collects footers first, then tip suggestions and the copy label, and is drawn as its own
        // bitmap after the signature.
        String header_footer = "";
        for (int i = 0; i < 5; i++) {
            if (!pref.getReceiptHeader("" + (i + 1)).equals("") && !pref.getReceiptHeader("" + (i + 1)).equals("null") && !pref.getReceiptHeader("" + (i + 1)).equals("undefined")) {
                header += utilCenter.format(pref.getReceiptHeader("" + (i + 1)));
            }
            if(!pref.getReceiptFooter(""+(i+1)).equals("") && !pref.getReceiptFooter(""+(i+1)).equals("null") && !pref.getReceiptFooter(""+(i+1)).equals("undefined")) {
                header_footer += utilCenter.format(pref.getReceiptFooter(""+(i+1)));
            }
        }
        if (!chkType.equals("")) {
            header += utilCenter.format(chkType);
        }
        if (!batchText.equals("")) {
            header += utilCenter.format(batchText);
        }
        if (!cardTypeText.equals("")) {
            header += utilCenter.format(cardTypeText);
        }
        if (!cardHolderName.equals("")) {
            header += utilCenter.format("Card Holder:");
            header += utilCenter.format(cardHolderName);
        }
        if (!paymentDateTimeText.equals("")) {
            header += utilCenter.format(paymentDateTimeText);
        }
        if (!paymentReferenceText.equals("")) {
            header += utilCenter.format(paymentReferenceText);
        }
        // Header text, a centred dashed rule, then the items and amount rows follow in the same
        // order as the line-mode receipt.
        receiptText  = header + utilCenter.format("----------------------------------------");
        if (pref.getProductReceiptEnabled()) {
            String textOrderItem = renderOrderItemText();
            receiptText += utilCenter.format(textOrderItem);
            if (!textOrderItem.equals("")) {
                receiptText  += utilCenter.format("----------------------------------------");
            }
        }
        receiptText += generateString("Subtotal", "", paymentAmountText);
        receiptText += taxText;
        if (pref.getNCAEnabled()) {
            if (ncaText != 0.0f) {
                receiptText += generateString(ncaName, "", "$" + AndroidUtils.formattedNumber(String.valueOf(ncaText)));
            }
        }
        // Tip, total and change rows follow the same rules as the line-mode receipt, with the same
        // blank-tip test.
        if (pref.getTipEnabled()) {
            if (pref.getTipAdjustEnabled() && tipFinal == 0.0f && printSource.equals("N") && paymenttype.equals("C")) {
                tipAdjustAmount += ncaFinal;
                receiptText += String.format("%-23s", "Tip") + "$_____________.____\n";
                receiptText += String.format("%-23s", "Total") + "$_____________.____\n";
                utilCenter.format("\n\nI AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT.");
                if(pref.getCustomTipEnabled()) {
                    tipSuggestions += utilCenter.format(pref.getCustomTip1() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip1()) / 100.0))));
                    tipSuggestions += utilCenter.format(pref.getCustomTip2() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip2()) / 100.0))));
                    tipSuggestions += utilCenter.format(pref.getCustomTip3() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip3()) / 100.0))));
                }
            } else {
                if (tipFinal > 0) {
                    receiptText += generateString("Tip", "", "$" + AndroidUtils.formattedNumber(String.valueOf(tipFinal)));
                }
                receiptText += generateString("Total", "", "$" + AndroidUtils.formattedNumber(String.valueOf(totalFinal)));
                if (paymenttype.equals("K") || paymenttype.equals("Q") || paymenttype.equals("G")) {
                    if (printFrom.equals("R")) {
                        receiptText += generateString("Change Given", "", "$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeGivenAmount())));
                        receiptText += generateString("Change Due", "", "$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeAmount())));
                    }
                }
            }
        } else {
            if (pref.getTipAdjustEnabled() && tipFinal == 0.0f && printSource.equals("N") && paymenttype.equals("C")) {
                tipAdjustAmount += ncaFinal;
                receiptText += String.format("%-23s", "Tip") + "$_____________.____\n";
                receiptText += String.format("%-23s", "Total") + "$_____________.____\n";
                utilCenter.format("\n\nI AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT.");
                if(pref.getCustomTipEnabled()) {
                    tipSuggestions += utilCenter.format(pref.getCustomTip1() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip1()) / 100.0))));
                    tipSuggestions += utilCenter.format(pref.getCustomTip2() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip2()) / 100.0))));
                    tipSuggestions += utilCenter.format(pref.getCustomTip3() + "% = $" + AndroidUtils.formattedNumber(String.valueOf(((totalFinal * pref.getCustomTip3()) / 100.0))));
                }
            } else {
                if (tipFinal > 0) {
                    receiptText += generateString("Tip", "", "$0.00");
                }
                receiptText += generateString("Total", "", "$" + AndroidUtils.formattedNumber(String.valueOf(totalFinal)));

                if (paymenttype.equals("K") || paymenttype.equals("Q") || paymenttype.equals("G")) {
                    if (printFrom.equals("R")) {
                        receiptText += generateString("Change Given", "", "$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeGivenAmount())));
                        receiptText += generateString("Change Due", "", "$" + AndroidUtils.formattedNumber(String.valueOf(pref.getChangeAmount())));
                    }
                }
            }
        }
        // For credit payments the agreement text is added whenever a signature path exists, even
        // when no signature bitmap was passed in.
        if (paymenttype.equals("C")) {
            if (!signaturepath.equals("")) {
                receiptText +=  utilCenter.format("\n\nI AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT.");
            }
        }
        // Suggestions go into the footer bitmap so they print below the signature image.
        if(pref.getTipAdjustEnabled() && tipFinal == 0.0f && printSource.equals("N") && paymenttype.equals("C")) {
            if(pref.getCustomTipEnabled()) {
                header_footer += tipSuggestions;
            }
        }
        Log.d("FOOTER", header_footer);
        header_footer += "\n\n" + utilCenter.format(copyFromText);
        final int width = 832; //Number of pixels wide StarPRNT will use for the generated bitmap from text
        final int textSize = 23; //Size of text, may need to adjust for your application
        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        final Bitmap textBitmap = AndroidUtils.createBitmapFromText(receiptText, textSize, width, typeface);
        final Bitmap textFooterBitmap = AndroidUtils.createBitmapFromText("\n" + header_footer, textSize, width, typeface);
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);
        builder.beginDocument();
        builder.appendBitmap(textBitmap, false);
        if(signatureBitmap != null) {
            if (paymenttype.equals("C")) {
                if (!signaturepath.equals("")) {
                    // The signature is scaled to 100 pixels wide with its aspect ratio kept.
                    // Example: 400 by 200 gives ratio 2, so 100 by 50. Padding 238 on each side
                    // then makes it 576 pixels wide, centred.
                    float aspectRatio = (float) signatureBitmap.getWidth() /
                            (float) signatureBitmap.getHeight();
                    int width_sign = 100;
                    int height_sign = (int) (width_sign / aspectRatio);
                    // This replaces the field, so the field holds the scaled, padded copy after
                    // this call.
                    signatureBitmap = Bitmap.createScaledBitmap(signatureBitmap, width_sign, height_sign, false);
                    signatureBitmap = addPaddingRightForBitmap(signatureBitmap, 238);
                    signatureBitmap = addPaddingLeftForBitmap(signatureBitmap, 238);
                    builder.appendBitmapWithAlignment(signatureBitmap, false, ICommandBuilder.AlignmentPosition.Center);
                }
            }
        }
        builder.appendBitmap(textFooterBitmap, false);
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();
        return (builder.getCommands());
    }

    /**
     * Returns a copy widened by padding_px with the original drawn at the left edge, leaving the
     * extra columns on the right transparent. Example: 100 wide plus 238 gives 338.
     */
    public Bitmap addPaddingRightForBitmap(Bitmap bmp, int padding_px) {
        Bitmap paddedBitmap = Bitmap.createBitmap(bmp.getWidth() + padding_px, bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paddedBitmap);
        canvas.drawARGB(0x00, 0xFF, 0xFF, 0xFF);
        canvas.drawBitmap(bmp, 0, 0, null);

        return paddedBitmap;
    }

    /**
     * Same as the right-padding helper, but the original is drawn at x = padding_px, so the
     * transparent columns are on the left.
     */
    public Bitmap addPaddingLeftForBitmap(Bitmap bmp, int padding_px) {
        Bitmap paddedBitmap = Bitmap.createBitmap(bmp.getWidth() + padding_px, bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paddedBitmap);
        canvas.drawARGB(0x00, 0xFF, 0xFF, 0xFF);
        canvas.drawBitmap(bmp, padding_px, 0, null);

        return paddedBitmap;
    }

    public byte[] createKitchenReceiptRasterData(Emulation emulation, boolean utf8) {
        StringFormat utilLeft = new StringFormat(40, StringFormat.Alignment.LEFT);
        StringFormat utilCenter = new StringFormat(40, StringFormat.Alignment.CENTER);
        String textData = "";
        if (!pref.getReceiptHeader("1").equals("") && !pref.getReceiptHeader("1").equals("null") && !pref.getReceiptHeader("1").equals("undefined")) {
            textData += utilCenter.format(pref.getReceiptHeader("1"));
        }
        textData += utilCenter.format("* Kitchen Printer *");
        if (!paymentReferenceText.equals("")) {
            textData += utilCenter.format(paymentReferenceText);
        }
        textData += utilCenter.format("--------------------------------");
        textData += renderKitchenOrderItemRaster();
        textData += utilCenter.format("--------------------------------");
        if (!paymentDateTimeText.equals("")) {
            textData += utilCenter.format(paymentDateTimeText);
        }
        if (!paymentReferenceText.equals("")) {
            textData += utilCenter.format(paymentReferenceText);
        }
        final int width = 832; //Number of pixels wide StarPRNT will use for the generated bitmap from text
        final int textSize = 23; //Size of text, may need to adjust for your application
        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        final Bitmap textBitmap = AndroidUtils.createBitmapFromText(textData, textSize, width, typeface);
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);
        builder.beginDocument();
        builder.appendBitmap(textBitmap, false);
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();
        return builder.getCommands();
    }

    /**
     * Line-mode kitchen ticket with the same sections as the raster version. The item listing is
     * printed left-aligned between the centred rules. The callers pass utf8 as true.
     */
    public byte[] createKitchenReceiptData(Emulation emulation, boolean utf8) {
        byte[] list = null;
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);
        builder.beginDocument();
        Charset encoding;
        if (utf8) {
            encoding = Charset.forName("UTF-8");
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8);
        } else {
            encoding = Charset.forName("US-ASCII");
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998);
        }
        builder.appendInternational(ICommandBuilder.InternationalType.USA);
        builder.appendCharacterSpace(0);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        if (!pref.getReceiptHeader("1").equals("") && !pref.getReceiptHeader("1").equals("null") && !pref.getReceiptHeader("1").equals("undefined")) {
            builder.append((pref.getReceiptHeader("1") + "\n").getBytes(encoding));
        }
        builder.append(("* Kitchen Printer *\n").getBytes(encoding));
        if (!paymentReferenceText.equals("")) {
            builder.append((paymentReferenceText + "\n").getBytes(encoding));
        }
        builder.append("--------------------------------\n".getBytes(encoding));
        // Items switch to left alignment so the fixed-width columns from the kitchen helpers line
        // up; centring is restored for the closing rule.
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        String textOrderItem = renderKitchenOrderItemText();
        builder.append(textOrderItem.getBytes(encoding));
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        builder.append("--------------------------------\n".getBytes(encoding));
        if (!paymentDateTimeText.equals("")) {
            builder.append((paymentDateTimeText + "\n").getBytes(encoding));
        }
        if (!paymentReferenceText.equals("")) {
            builder.append((paymentReferenceText + "\n").getBytes(encoding));
        }
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();
        list = builder.getCommands();
        return list;
    }

    /**
     * Formats one 40-column row: caption padded to 20, 3 blanks, quantity right-aligned in 5, 2
     * spaces, amount right-aligned in 10, then a newline. Captions over 20 characters keep 17 and
     * gain "...". Quantity and amount are padded but not cut, so a longer amount widens the row.
     * Example: "Chicken Sandwich Deluxe" becomes "Chicken Sandwich ...".
     */
    public String generateString(String caption, String quantity, String amount) {
        String caption_filtered = "";
        int width_caption = 20;
        if (caption.length() > width_caption) {
            caption_filtered = caption.substring(0, (width_caption - 3)) + "...";
        } else {
            caption_filtered = String.format("%-" + width_caption + "s", caption);
        }
        int width_quantity = 5;
        String quantity_filtered = String.format("%" + width_quantity + "s", quantity);
        int width_amount = 10;
        String amount_filtered = String.format("%" + width_amount + "s", amount);
        int width_separator = 3;
        String separator_blank_filtered = String.format("%" + width_separator + "s", "");
        String separator_filtered = "  ";
        String global_filtered = caption_filtered + separator_blank_filtered + quantity_filtered + separator_filtered + amount_filtered + "\n";
        Log.d("STRING", (caption_filtered.length() + " " + quantity_filtered.length() + " " + amount_filtered.length() + "  " + global_filtered.length()));
        return global_filtered;
    }

    /**
     * Kitchen item row: quantity right-aligned in 5, 3 spaces, then the caption in 32, for 40
     * columns. Captions over 32 characters keep 29 and gain "...".
     */
    public String generateKitchenString(String caption, String quantity) {
        String caption_filtered = "";
        int width_caption = 32;
        if (caption.length() > width_caption) {
            caption_filtered = caption.substring(0, (width_caption - 3)) + "...";
        } else {
            caption_filtered = String.format("%-" + width_caption + "s", caption);
        }
        int width_quantity = 5;
        String quantity_filtered = String.format("%" + width_quantity + "s", quantity);
        String separator_filtered = "   ";
        String global_filtered = quantity_filtered + separator_filtered + caption_filtered + "\n";
        Log.d("STRING", (caption_filtered.length() + " " + quantity_filtered.length() + "  " + global_filtered.length()));
        return global_filtered;
    }

    /**
     * Option row: 8 blanks and 3 spaces of indent, then the caption in 29 columns, again 40 in
     * total. Longer captions keep 26 characters plus "...".
     */
    public String generateKitchenOptionString(String caption) {
        String caption_filtered = "";
        int width_caption = 29;
        if (caption.length() > width_caption) {
            caption_filtered = caption.substring(0, (width_caption - 3)) + "...";
        } else {
            caption_filtered = String.format("%-" + width_caption + "s", caption);
        }

        int width_separator = 8;
        String separator_blank_filtered = String.format("%" + width_separator + "s", "");
        String separator_filtered = "   ";
        String global_filtered = separator_blank_filtered + separator_filtered + caption_filtered + "\n";
        Log.d("STRING", (caption_filtered.length() + " " + separator_blank_filtered.length() + "  " + global_filtered.length()));
        return global_filtered;
    }

    /**
     * Modifier heading row: 6 blanks and 3 spaces, then the caption in 31 columns, for 40 in
     * total. Headings sit two columns left of their options. Longer captions keep 28 characters
     * plus "...".
     */
    public String generateKitchenModifierString(String caption) {
        String caption_filtered = "";
        int width_caption = 31;
        if (caption.length() > width_caption) {
            caption_filtered = caption.substring(0, (width_caption - 3)) + "...";
        } else {
            caption_filtered = String.format("%-" + width_caption + "s", caption);
        }

        int width_separator = 6;
        String separator_blank_filtered = String.format("%" + width_separator + "s", "");
        String separator_filtered = "   ";
        String global_filtered = separator_blank_filtered + separator_filtered + caption_filtered + "\n";
        Log.d("STRING", (caption_filtered.length() + " " + separator_blank_filtered.length() + "  " + global_filtered.length()));
        return global_filtered;
    }

}
