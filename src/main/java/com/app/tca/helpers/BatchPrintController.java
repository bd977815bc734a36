/*
 * Builds a batch summary receipt inside an existing view tree and prints it as an image on a PAX
 * terminal. The constructor fixes the container width and fills the header, the totals and the
 * optional close date from the first element of the summary array. It then adds one table row per
 * card type from the per-card array through addValues. print must come after construction: it
 * measures and lays out the root view at that fixed width, draws the container into a white
 * bitmap, saves it and optionally previews it, then sends it to the POSLink printer on a
 * background thread and dismisses the progress HUD when the printer reports success or failure.
 */
package com.app.tca.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.tca.R;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchPrintController {

    /**
     * Root of the inflated receipt layout; print measures and lays out this whole tree before
     * drawing the container.
     */
    private View rootView;
    Context context;
    /**
     * Per-card-type rows; renderBatchInfo reads payment_card_type, count, total and tip from each
     * one.
     */
    JSONArray batchInfo;
    /**
     * Batch summary; only its first element is read, for the totals and the close date and time.
     */
    JSONArray batchData;

    private View printViewContainer;
    private TextView paymentDate;
    private TextView paymentTime;
    private TextView deviceSerial;
    private TextView batchNumber;
    private ViewGroup batchDetails;
    private TextView batchTransactions;
    private TextView batchNca;
    private TextView batchTip;
    private TextView batchTax;
    private TextView batchGross;
    private TextView batchSettlement;
    private RelativeLayout batchSettlementContainer;

    MyPreference pref;
    /**
     * Maps card names from the batch records to the two-letter codes shown in the Card column; a
     * name missing from the map yields null.
     */
    HashMap<String, String> cardType = new HashMap<>();
    Handler handler;
    Runnable runnable;
    /**
     * Cut mode passed to the printer after a successful print on E800 devices; nothing here
     * changes it from 0.
     */
    private int cutMode = 0;


    /**
     * batchNo is shown as given. batchType "C" turns on the close date and time, and any other
     * value hides them. Any failure while reading the summary (empty array, missing key,
     * unparsable number or date) is printed and stops filling the summary at that point. The
     * per-card table is still rendered afterwards.
     */
    public BatchPrintController(View rootView, Context context, String batchNo,
                                JSONArray response, JSONArray responseData, String batchType) {
        this.rootView = rootView;
        this.context = context;
        this.batchInfo = response;
        this.batchData = responseData;
        this.printViewContainer = rootView.findViewById(R.id.my_scroll_view);
        pref = new MyPreference(context);

        // Layout params can be absent before the view is attached, so zero-sized params are
        // created to carry the width.
        ViewGroup.LayoutParams params = printViewContainer.getLayoutParams();
        if(params == null){
            params = new ViewGroup.LayoutParams((int)View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED)
                    , (int)View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        }
        // Container width in pixels depends on the device model: 576 on the two named PAX models
        // and 404 on every other device. print reuses this width as an exact measure spec.
        if(AndroidUtils.getDeviceName().equals("PAX E500") || AndroidUtils.getDeviceName().equals("PAX E800")){
            params.width = 576;
        }
        else{
            params.width = 404;
        }
        printViewContainer.setLayoutParams(params);

        cardType.put("VISA", "VI");
        cardType.put("MASTERCARD", "MC");
        cardType.put("AMEX", "AX");
        cardType.put("DISCOVER", "DI");
        cardType.put("DINERCLUB", "DC");
        cardType.put("ENROUTE", "ER");
        cardType.put("JCB", "JC");
        cardType.put("REVOLUTIONCARD", "RC");
        cardType.put("OTHER", "OT");

        paymentDate = (TextView) rootView.findViewById(R.id.paymentDate);
        paymentTime = (TextView) rootView.findViewById(R.id.paymentTime);

        deviceSerial = (TextView) rootView.findViewById(R.id.deviceSerial);

        batchNumber = (TextView) rootView.findViewById(R.id.batchNumber);
        batchDetails = (ViewGroup) rootView.findViewById(R.id.batchDetails);

        batchTransactions = (TextView) rootView.findViewById(R.id.batchTransactions);
        batchNca = (TextView) rootView.findViewById(R.id.batchNca);
        batchTip = (TextView) rootView.findViewById(R.id.batchTip);
        batchTax = (TextView) rootView.findViewById(R.id.batchTax);
        batchGross = (TextView) rootView.findViewById(R.id.batchGross);
        batchSettlement = (TextView) rootView.findViewById(R.id.batchSettlement);
        TextView ncaTxt = (TextView) rootView.findViewById(R.id.ncaLabel);

        batchSettlementContainer = (RelativeLayout) rootView.findViewById(R.id.batchSettlementContainer);

        batchNumber.setText(batchNo);
        deviceSerial.setText(pref.getDeviceSerial());

        // An empty fee name falls back to the fixed label.
        if (pref.getServiceFeeName().equals("")) {
            ncaTxt.setText("NON-CASH ADJS.:");
        } else {
            ncaTxt.setText(pref.getServiceFeeName());
        }
        try {
            JSONObject responseObj = (JSONObject) responseData.get(0);

            // Each amount is parsed as a float and shown with two decimals, so "12.5" becomes
            // "$12.50". A non-numeric value throws, jumps to the catch and skips every step after
            // it.
            batchGross.setText("$" + String.format("%.2f", Float.parseFloat(responseObj.getString("batch_gross"))));
            batchSettlement.setText("$" + String.format("%.2f", Float.parseFloat(responseObj.getString("batch_settlement"))));
            batchTax.setText("$" + String.format("%.2f", Float.parseFloat(responseObj.getString("batch_tax"))));
            batchTip.setText("$" + String.format("%.2f", Float.parseFloat(responseObj.getString("batch_tip"))));
            batchNca.setText("$" + String.format("%.2f", Float.parseFloat(responseObj.getString("batch_nca"))));
            batchTransactions.setText(responseObj.getString("batch_transaction"));

            // The settlement line appears only when the batch has a positive non-cash adjustment
            // and tips (or tip adjust) are not on together with NCA. For example, nca 1.20 with
            // tips off shows it, and nca 0 always hides it.
            if (Float.parseFloat(responseObj.getString("batch_nca")) > 0) {
                if ((pref.getTipEnabled() || pref.getTipAdjustEnabled()) && pref.getNCAEnabled()) {
                    batchSettlement.setVisibility(View.GONE);
                    batchSettlementContainer.setVisibility(View.GONE);
                } else {
                    batchSettlement.setVisibility(View.VISIBLE);
                    batchSettlementContainer.setVisibility(View.VISIBLE);
                }
            } else {
                batchSettlementContainer.setVisibility(View.GONE);
                batchSettlement.setVisibility(View.GONE);
            }
            if(batchType.equals("C")){
                String closeDateTime = responseObj.getString("payment_batch_close_datetime");
                // The summary can carry the text "null" or an empty string when no close time
                // exists; both hide the date and time views.
                if (closeDateTime.equals("null") || closeDateTime.equals("")) {
                    paymentDate.setVisibility(View.GONE);
                    paymentTime.setVisibility(View.GONE);

                } else {
                    String currentTime, currentDate;
                    paymentTime.setVisibility(View.VISIBLE);
                    paymentDate.setVisibility(View.VISIBLE);
                    // "Invalid date" substitutes the current time, which is formatted and parsed
                    // back, so it is cut to whole seconds.
                    if (closeDateTime.equals("Invalid date")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String date = sdf.format(new Date());
                        Date todaysDate = sdf.parse(date);

                        SimpleDateFormat currentTimeFormat = new SimpleDateFormat("hh:mm aaa");
                        SimpleDateFormat currentDateFormat = new SimpleDateFormat("MM/dd/yyyy");

                        currentTime = currentTimeFormat.format(todaysDate);
                        currentDate = currentDateFormat.format(todaysDate);
                    } else {
                        // The close time must be in yyyy-MM-dd HH:mm:ss form. For example, a time
                        // part of 14:05:30 prints as 02:05 with the AM/PM marker, and the date
                        // prints as MM/dd/yyyy.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date closeDate = sdf.parse(closeDateTime);

                        SimpleDateFormat currentTimeFormat = new SimpleDateFormat("hh:mm aaa");
                        SimpleDateFormat currentDateFormat = new SimpleDateFormat("MM/dd/yyyy");

                        currentTime = currentTimeFormat.format(closeDate);
                        currentDate = currentDateFormat.format(closeDate);
                    }
                    paymentTime.setText(currentTime);
                    paymentDate.setText(currentDate);
                }
            }
            else{
                paymentDate.setVisibility(View.GONE);
                paymentTime.setVisibility(View.GONE);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the summary block failed, so the card table is always attempted.
        renderBatchInfo();

    }

    /**
     * Clears earlier rows, adds the header row, then adds one row per card record, with total and
     * tip formatted to two decimals and passed through AndroidUtils.formattedNumber. A bad record
     * (missing key or non-numeric amount) ends the loop, and the rows already added stay.
     */
    private void renderBatchInfo() {
        this.batchDetails.removeAllViews();

        try {
            addValues("Card", "Count", "Total", "Tips");

            for (int i = 0; i < batchInfo.length(); i++) {
                JSONObject record = (JSONObject) this.batchInfo.get(i);

                String card = record.getString("payment_card_type");
                String count = record.getString("count");
                String total = "$" + AndroidUtils.formattedNumber(String.format("%.2f", Float.parseFloat(record.getString("total"))));
                String tip = "$" + AndroidUtils.formattedNumber(String.format("%.2f", Float.parseFloat(record.getString("tip"))));

                this.addValues(this.cardType.get(card), count, total, tip);
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates one batch_item row with the container as parent for its layout params but without
     * attaching it, fills the four cells and appends the row. A null cardType shows as the text
     * "null" because of the string concatenation.
     */
    public void addValues(String cardType, String count, String total, String tip) {
        ViewGroup container = this.batchDetails;

        LayoutInflater inflater = LayoutInflater.from(container.getContext());

        View convertView = inflater.inflate(R.layout.batch_item, container, false);

        TextView item1 = (TextView) convertView.findViewById(R.id.item1);
        TextView item2 = (TextView) convertView.findViewById(R.id.item2);
        TextView item3 = (TextView) convertView.findViewById(R.id.item3);
        TextView item4 = (TextView) convertView.findViewById(R.id.item4);

        item1.setText(cardType+"");
        item2.setText(count);
        item3.setText(total);
        item4.setText(tip);

        container.addView(convertView);
    }

    /**
     * Draws the laid-out receipt into a bitmap and prints it. The context argument replaces the
     * stored one and is the one the printer uses. imageView and loading may be null.
     */
    public void print(Context context, ImageView imageView, final KProgressHUD loading) {
        this.context = context;
        Log.i("iii", "print-------------------------------------------------------------------");
        // An exact width taken from the container's params and an unspecified height let the tree
        // measure to its full content height, which then sets the bitmap size.
        this.rootView.measure(View.MeasureSpec.makeMeasureSpec(printViewContainer.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.rootView.layout(0, 0, this.rootView.getMeasuredWidth(), this.rootView.getMeasuredHeight());

        printViewContainer.requestLayout();
        printViewContainer.invalidate();

        // The white fill comes first so that transparent areas of the views come out white in the
        // saved image and on paper.
        final Bitmap bitmap = Bitmap.createBitmap(printViewContainer.getWidth(), printViewContainer.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        printViewContainer.draw(canvas);

        // The file name is the current timestamp string plus .jpg, so each print gets a new file.
        String filename = new Timestamp(System.currentTimeMillis()).toString() + ".jpg";
        AndroidUtils.saveImageFile(bitmap, filename, context);

        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                final POSLinkPrinter printer = POSLinkPrinter.getInstance(context);

                if(AndroidUtils.getDeviceModel().equals("E800")) {
                    printer.setGray(4);
                }

                else{
                    printer.setGray(500);
                }

                // Both callbacks dismiss the progress HUD. Only a success on an E800 goes on to
                // cut the paper, and a failed cut is only logged.
                printer.print(bitmap, new POSLinkPrinter.PrintListener() {
                    @Override
                    public void onSuccess() {
                        System.out.println("Print Successful");
                        if(loading != null){
                            loading.dismiss();
                        }

                        try {


                            if(AndroidUtils.getDeviceModel().equals("E800")) {
                                printer.cutPaper(cutMode);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onError(ProcessResult processResult) {
                        System.out.println("Print unsuccessful");
                        if(loading != null){
                            loading.dismiss();
                        }
                        // Failure details come from the ProcessResult code and message and are
                        // only written to standard output.
                        System.out.println("Error Code is:" + processResult.getCode() + ", Error Message is:" + processResult.getMessage());
                    }
                });
            }
        };

        // Printing runs on a separate thread, so print returns without waiting for the printer.
        Thread thread = new Thread(runnable);
        thread.start();


    }

}
