/*
 * Lists the saved receipt and kitchen printers that report as online, and lets the user add or
 * remove a printer. At start, two background tasks run, one for type "R" and one for "K". Each
 * reads the stored settings for its type, opens the port and adds the printer to the shared list
 * only when its status is not offline. The add dialog searches a chosen interface on a worker
 * thread and fills a spinner whose row 0 is a header. On confirm it builds PrinterSettings from
 * the matching PortInfo, stores it, and replaces or appends the list entry of that type. Tapping a
 * row asks for confirmation, then removes both the stored printer and the row.
 */
package com.app.tca.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.ModelCapability;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrinterSettingManager;
import com.app.tca.models.PrinterSettings;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class NewPrinterActivity extends AppCompatActivity {
    /**
     * Backing list shared by reference with printerAdapter, so any add, replace or remove here
     * followed by notifyDataSetChanged updates the visible rows. Every change to it happens on the
     * UI thread, in onPostExecute or in click handlers.
     */
    private List<PrinterSettings> printerSettingsList = new ArrayList<>();
    private RecyclerView printerRecyclerView;
    private PrinterAdapter printerAdapter;
    /**
     * Reassigned with a fresh PrinterSettingManager before each store, remove and lookup.
     */
    PrinterSettingManager settingManager;
    private LinearLayoutManager mLayoutManager;
    Context context = this;
    Dialog dialog;
    Spinner connectionMode;
    Spinner printerName;
    /**
     * Spinner data for the add dialog, refilled each time it opens. Row 0 of each list is
     * placeholder text, and toVerify treats a selection at position 0 as nothing chosen.
     */
    List<String> printerNameList = new ArrayList<>();
    List<String> connectionModeList = new ArrayList<>();
    private MyPreference pref;
    LinearLayout printerInfo;
    Spinner foundPrinter;
    List<String> foundPrinterList = new ArrayList<>();
    /**
     * Ports from the last search, kept aligned with foundPrinterList so that spinner row n maps to
     * portList entry n-1. A successful search replaces the list and a failed one clears it.
     */
    List<PortInfo> portList = new ArrayList<>();
    ArrayAdapter foundPrinterAdapter;
    RadioButton receiptPrinter;
    RadioButton kitchenPrinter;
    /**
     * Assigned on the UI thread at the start of each search and dismissed when that search
     * finishes.
     */
    public KProgressHUD progressDialog;
    private RadioButton printSuccessful;
    private RadioButton printSuspended;
    private LinearLayout body;
    private LinearLayout paxLayout;
    private SwitchButton paxToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_printer);
        pref=new MyPreference(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout_plus);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0.0f);
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        title.setText("Printers");
        body = (LinearLayout)findViewById(R.id.body);
        body.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        printerRecyclerView = (RecyclerView) findViewById(R.id.printer_recycler_view);
        printerAdapter = new PrinterAdapter(this, printerSettingsList);
        mLayoutManager = new LinearLayoutManager(this);
        printerRecyclerView.setLayoutManager(mLayoutManager);
        printerRecyclerView.setItemAnimator(new DefaultItemAnimator());
        printerRecyclerView.setAdapter(printerAdapter);
        paxLayout=(LinearLayout)findViewById(R.id.paxLayout);
        paxToggle=(SwitchButton)findViewById(R.id.paxToggle);
        // The PAX toggle row is shown only when the manufacturer string equals "PAX" exactly; the
        // comparison is case-sensitive.
        if(AndroidUtils.getDeviceManufacturer().equals("PAX")){
            paxLayout.setVisibility(View.VISIBLE);
        } else {
            paxLayout.setVisibility(View.GONE);
        }
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the preference back.
        paxToggle.setChecked(pref.getPaxPrinterEnabled());
        paxToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                pref.setPaxPrinterEnabled(isChecked);
            }
        });
        settingManager = new PrinterSettingManager(this);
        // Each task checks one stored printer type. With AsyncTask's default serial executor they
        // run one after the other, so an online receipt printer is listed before an online kitchen
        // printer.
        new FindAvailablePrinter().execute("R");
        new FindAvailablePrinter().execute("K");
    }

    /**
     * Builds and shows the add-printer dialog. It wires the spinners so that picking a connection
     * mode triggers a search, and the add button validates, maps the choices to a model index,
     * stores the settings and updates the list.
     */
    public void showAddPrinterDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // These lists are reused across openings. Without clearing, a second opening would show
        // "Connection" and every other entry twice.
        printerNameList.clear();
        connectionModeList.clear();
        foundPrinterList.clear();
        dialog.setContentView(R.layout.dialog_printer);
        dialog.getWindow().setLayout(width - 30, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(R.layout.dialog_printer);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
            // In landscape the width is taken as 80% of the screen height, for example 1080 pixels
            // high gives 864.
            final double widthPixel = AndroidUtils.getDeviceMetrics(context).heightPixels * 0.8;
            wlp.width = (int) widthPixel;
        }
        printerInfo = (LinearLayout) dialog.findViewById(R.id.printerInfo);
        ImageView iv_closebutton = (ImageView) dialog.findViewById(R.id.iv_close_dialog);
        RadioGroup printWhen = (RadioGroup) dialog.findViewById(R.id.printWhen);
        printSuspended = (RadioButton) dialog.findViewById(R.id.printSuspended);
        printSuccessful = (RadioButton) dialog.findViewById(R.id.printSuccessful);
        connectionMode = (Spinner) dialog.findViewById(R.id.connectionMode);
        // Order matters: onItemSelected maps positions 1, 2 and 3 to the "BT:", "USB:" and "TCP:"
        // search prefixes.
        connectionModeList.add("Connection");
        connectionModeList.add("Bluetooth");
        connectionModeList.add("USB");
        connectionModeList.add("LAN");
        ArrayAdapter<String> connectionModeAdapter = new ArrayAdapter<>(context, R.layout.dropdown_item, connectionModeList);
        connectionModeAdapter.setDropDownViewResource(R.layout.dropdown_items);
        connectionMode.setAdapter(connectionModeAdapter);
        printerName = (Spinner) dialog.findViewById(R.id.printerName);
        // Order must match the switch in the add handler, which turns each position into a model
        // index.
        printerNameList.add("Printer Type");
        printerNameList.add("mC-Print2");
        printerNameList.add("mC-Print3");
        printerNameList.add("mPOP");
        printerNameList.add("FVP10");
        printerNameList.add("TSP100");
        printerNameList.add("TSP650II");
        printerNameList.add("TSP700II");
        printerNameList.add("TSP800II");
        printerNameList.add("SP700");
        printerNameList.add("SM-S210i");
        printerNameList.add("SM-S220i");
        printerNameList.add("SM-S230i");
        printerNameList.add("SM-T300i/T300");
        printerNameList.add("SM-T400i");
        printerNameList.add("SM-L200");
        printerNameList.add("SM-L300");
        printerNameList.add("BSC10");
        printerNameList.add("SM-S210i StarPRNT");
        printerNameList.add("SM-S220i StarPRNT");
        printerNameList.add("SM-S230i StarPRNT");
        printerNameList.add("SM-T300i/T300 StarPRNT");
        printerNameList.add("SM-T400i StarPRNT");
        ArrayAdapter<String> printerNameAdapter = new ArrayAdapter<>(context, R.layout.dropdown_item, printerNameList);
        printerNameAdapter.setDropDownViewResource(R.layout.dropdown_items);
        printerName.setAdapter(printerNameAdapter);
        foundPrinter = (Spinner) dialog.findViewById(R.id.foundPrinter);
        foundPrinterAdapter = new ArrayAdapter<>(context, R.layout.dropdown_item, foundPrinterList);
        foundPrinterAdapter.setDropDownViewResource(R.layout.dropdown_items);
        foundPrinter.setAdapter(foundPrinterAdapter);
        RadioGroup printerType = (RadioGroup) dialog.findViewById(R.id.printerType);
        receiptPrinter = (RadioButton) dialog.findViewById(R.id.receiptPrinter);
        kitchenPrinter = (RadioButton) dialog.findViewById(R.id.kitchenPrinter);
        Button addPrinter = (Button) dialog.findViewById(R.id.btn_addPrinter);
        // The print-when choice is shown only for kitchen printers and hidden for receipt
        // printers.
        printerType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup bookingtype, int i) {
                if (i == R.id.receiptPrinter) {
                    printWhen.setVisibility(View.GONE);
                } else if (i == R.id.kitchenPrinter) {
                    printWhen.setVisibility(View.VISIBLE);
                }
            }
        });
        addPrinter.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        connectionMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, which is also reported when the adapter is first set, starts no
                // search. Every other pick starts a new thread, and the synchronized
                // generatePrinterInfo makes overlapping searches run one at a time.
                if (position == 1) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            generatePrinterInfo("BT:");
                        }
                    }).start();
                }
                if (position == 2) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            generatePrinterInfo("USB:");
                        }
                    }).start();
                }

                if (position == 3) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            generatePrinterInfo("TCP:");
                        }
                    }).start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        addPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens unless all three spinners are past their placeholder row;
                // toVerify shows a toast for the first one that is not.
                if (toVerify()) {
                    int selectedPrinterType = printerType.getCheckedRadioButtonId();
                    int selectedPrintWhen = printWhen.getCheckedRadioButtonId();
                    int selectedModelName;
                    // Maps list position to model index. For example, position 1 "mC-Print2" gives
                    // 20, position 3 "mPOP" gives 0 and position 16 "SM-L300" gives 19. Positions
                    // 1 to 22 are all covered, and position 0 is rejected by toVerify, so the
                    // default case is not reached from the dialog.
                    switch (printerName.getSelectedItemPosition()) {
                        case 1:
                            selectedModelName = 20;
                            break;
                        case 2:
                            selectedModelName = 21;
                            break;
                        case 3:
                            selectedModelName = 0;
                            break;
                        case 4:
                            selectedModelName = 1;
                            break;
                        case 5:
                            selectedModelName = 2;
                            break;
                        case 6:
                            selectedModelName = 3;
                            break;
                        case 7:
                            selectedModelName = 4;
                            break;
                        case 8:
                            selectedModelName = 5;
                            break;
                        case 9:
                            selectedModelName = 6;
                            break;
                        case 10:
                            selectedModelName = 7;
                            break;
                        case 11:
                            selectedModelName = 8;
                            break;
                        case 12:
                            selectedModelName = 9;
                            break;
                        case 13:
                            selectedModelName = 10;
                            break;
                        case 14:
                            selectedModelName = 11;
                            break;
                        case 15:
                            selectedModelName = 12;
                            break;
                        case 16:
                            selectedModelName = 19;
                            break;
                        case 17:
                            selectedModelName = 13;
                            break;
                        case 18:
                            selectedModelName = 14;
                            break;
                        case 19:
                            selectedModelName = 15;
                            break;
                        case 20:
                            selectedModelName = 16;
                            break;
                        case 21:
                            selectedModelName = 17;
                            break;
                        case 22:
                            selectedModelName = 18;
                            break;
                        default:
                            selectedModelName = -1;
                    }
                    String p_type;
                    int p_name;
                    // The print-when choice is saved as a global preference rather than on the
                    // printer, and only when adding a kitchen printer; any choice other than
                    // "suspended" is saved as "F".
                    if(receiptPrinter.getId()!=selectedPrinterType){
                        if(printSuspended.getId()==selectedPrintWhen){
                            pref.setPrintWhen("S");
                        } else {
                            pref.setPrintWhen("F");
                        }
                    }
                    // With no type button checked, the id is -1 and does not match, so the printer
                    // is stored as kitchen ("K", 1).
                    if(receiptPrinter.getId()==selectedPrinterType){
                        p_type="R";
                        p_name=0;
                    } else {
                        p_type="K";
                        p_name=1;
                    }
                    // Subtracting 1 skips the header row, so found-printer row 2 uses
                    // portList.get(1). Port name, MAC and model name come from the same PortInfo,
                    // while port settings, title and paper size come from ModelCapability using
                    // the mapped model index.
                    PrinterSettings printerSettings = new PrinterSettings(selectedModelName,
                            ModelCapability.getModelTitle(selectedModelName),
                            portList.get(foundPrinter.getSelectedItemPosition() - 1).getPortName(),
                            ModelCapability.getPortSettings(selectedModelName),
                            portList.get(foundPrinter.getSelectedItemPosition() - 1).getMacAddress(),
                            portList.get(foundPrinter.getSelectedItemPosition() - 1).getModelName(),
                            true, ModelCapability.getDefaultPaperSize(selectedModelName),p_type);
                    settingManager = new PrinterSettingManager(context);
                    // Passes 0 for a receipt printer and 1 for a kitchen printer as the first
                    // argument.
                    settingManager.storePrinterSettings(p_name, printerSettings);
                    // The flag ends up true only when no listed entry has the same type. A match
                    // is replaced in place instead, so adding a second receipt printer swaps out
                    // the first row rather than adding another.
                    boolean tl = true;
                    for (int i = 0; i < printerSettingsList.size(); i++) {
                        if (printerSettingsList.get(i).getPrinterType().equals(printerSettings.getPrinterType())) {
                            printerSettingsList.set(i, printerSettings);
                            tl = false;
                            break;
                        }
                    }
                    if (tl) {
                        printerSettingsList.add(printerSettings);
                    }
                    printerAdapter.notifyDataSetChanged();
                    // Reached only after validation passes; a failed check leaves the dialog open
                    // for correction.
                    dialog.dismiss();
                }
            }
        });
        iv_closebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Checks the three spinners in order: connection mode, found printer, then model. It stops at
     * the first one still on row 0, shows a toast, focuses it and returns false.
     */
    private boolean toVerify() {
        if (connectionMode.getSelectedItemPosition() == 0) {
            AndroidUtils.showToast(context, "Select valid connection mode is required.");
            connectionMode.requestFocus();
            return false;
        }
        if (foundPrinter.getSelectedItemPosition() == 0) {
            AndroidUtils.showToast(context, "Select available printer first.");
            foundPrinter.requestFocus();
            return false;
        }
        if (printerName.getSelectedItemPosition() == 0) {
            AndroidUtils.showToast(context, "Select printer name first.");
            printerName.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Runs on a worker thread started from the connection spinner. portNumber is the interface
     * prefix passed to searchPrinter. Because the method is synchronized on the activity, a second
     * search waits until the first has finished posting its results.
     */
    public synchronized void generatePrinterInfo(String portNumber) {
        // Posted to the main thread. Every later UI update in this method is posted after it, so
        // progressDialog is assigned before any dismiss runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = AndroidUtils.showLoadingDialog(context, "Searching for Printers...");
            }
        });
        try {
            Log.d("PRINT", portNumber + " ");
            // Blocking call that returns the ports found on the given interface; this is why the
            // method runs off the UI thread.
            final List<PortInfo> foundPorts = StarIOPort.searchPrinter(portNumber, getBaseContext());
            final List<String> foundRows = new ArrayList<>();
            // Header row at index 0, then one "model - MAC" row per port in the same order as
            // foundPorts, so row i+1 describes port i.
            foundRows.add("Available Printers");
            for (PortInfo port : foundPorts) {
                foundRows.add(port.getModelName() + " - " + port.getMacAddress());
                Log.d("PRINTER", port.getModelName() + " - " + port.getMacAddress());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Swaps the port list and the spinner rows together on the UI thread, keeping
                    // their indices aligned when the user picks a row.
                    portList = foundPorts;
                    foundPrinterList.clear();
                    foundPrinterList.addAll(foundRows);
                    foundPrinterAdapter.notifyDataSetChanged();
                    // The printer details section appears only after a successful search.
                    printerInfo.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        } catch (StarIOPortException e) {
            // On a failed search the loading dialog is still dismissed, a message is shown, and
            // the lists are reduced to the header row; printerInfo keeps its previous visibility.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    portList.clear();
                    foundPrinterList.clear();
                    foundPrinterList.add("Available Printers");
                    foundPrinterAdapter.notifyDataSetChanged();
                    AndroidUtils.showToast(context, "Printer search failed.");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                }
            });
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens the add-printer dialog, and the home arrow behaves like the back
        // button.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                showAddPrinterDialog();
                return  true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Row view for one stored printer; tapping anywhere on the row starts the remove confirmation.
     */
    public class PrinterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView modelName;
        TextView modelNumber;

        public PrinterHolder(View view,List<PrinterSettings> moviesList) {
            super(view);
            view.setOnClickListener(this);
            modelName = (TextView) view.findViewById(R.id.headingDateTime);
            modelNumber = (TextView) view.findViewById(R.id.headingTotal);
        }

        @Override
        public void onClick(View v) {
            // Uses the adapter position at tap time, so it still points at the right entry after
            // earlier rows were removed.
            showDialogToDisconnect(getAdapterPosition());
        }

        public void bind(final Context context, final List<PrinterSettings> printerList){
        }
    }

    /**
     * Binds the activity's shared printer list, which it holds by reference rather than as a copy
     * of its own.
     */
    public class PrinterAdapter extends RecyclerView.Adapter<PrinterHolder> {
        private List<PrinterSettings> itemList;
        private Context context;
        public String type;

        public PrinterAdapter(Context context, List<PrinterSettings> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public PrinterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_printer_item, parent, false);
            return new PrinterHolder(view,itemList);
        }

        @Override
        public void onBindViewHolder(PrinterHolder holder, int position) {
            // "R" shows as Receipt, and any other type shows as Kitchen.
            String type=itemList.get(position).getPrinterType().equals("R")? " (Receipt)":" (Kitchen)";
            holder.modelName.setText(itemList.get(position).getModelTitle()+type);
            // The second line of each row shows the port's MAC address.
            holder.modelNumber.setText(itemList.get(position).getMacAddress());
            holder.bind(context, itemList);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }
    /**
     * Asks for confirmation before removing the printer at the given list position. YES deletes
     * the stored settings for that printer's type and removes the row; NO only closes the dialog.
     */
    public void showDialogToDisconnect(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Confirm");
        dialog.setMessage("Are you sure you want to disconnect this printer ?");
        dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                settingManager = new PrinterSettingManager(context);
                // Any type other than "R" is removed as "K", matching how the list labels rows.
                if (printerSettingsList.get(position).getPrinterType().equals("R")) {
                    settingManager.removePrinter("R");
                } else {
                    settingManager.removePrinter("K");
                }
                // Removes by the position captured when the dialog opened; notifyDataSetChanged
                // then redraws every row.
                printerSettingsList.remove(position);
                printerAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog1 = dialog.create();
        dialog1.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.printer, menu);
        // Returning true makes the inflated menu, including its add action, visible.
        return true;
    }

    /**
     * Checks one stored printer type, given as the first execute argument, off the UI thread. If
     * that printer answers and is not offline, the task hands its settings to onPostExecute for
     * adding to the list.
     */
    private class FindAvailablePrinter extends AsyncTask<String, Void, Boolean> {
        String[] params;
        PrinterSettings onlineSettings;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params1) {
            params=params1;
            StarIOPort port = null;
            settingManager = new PrinterSettingManager(context);
            // Looks up the stored settings for the requested type. With none stored, the task
            // returns false without opening a port.
            PrinterSettings settings = settingManager.getSinglePrinterSettings(params1[0]);
            if(settings!=null) {
                Log.d("PRINT", params1[0] + " " + settings.getPrinterType() + " " + "T");
                try {
                    // Opens the stored port with a 10000 ms timeout.
                    port = StarIOPort.getPort(settings.getPortName(), settings.getPortSettings(), 10000, context);
                    StarPrinterStatus status = port.retreiveStatus();
                    Log.d("PRINT STATUS ", params1[0] + " " + status.offline);
                    // Only an online status counts; an offline printer is left out of the list
                    // without any message.
                    if (!status.offline) {
                        onlineSettings = settings;
                        return true;
                    } else {
                        return false;
                    }
                } catch (StarIOPortException e) {
                    // A failed open or status read is logged and falls through to return false, so
                    // that printer does not appear.
                    e.printStackTrace();
                } finally {
                    try {
                        Log.d("PRINTER", "RELEASE");
                        // This finally block runs on every path out of the try, including both
                        // returns, so the port is released whatever the outcome.
                        StarIOPort.releasePort(port);
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            } else {
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Adds the online printer here on the UI thread, then refreshes the list whether or
            // not a printer was added.
            if (result && onlineSettings != null) {
                printerSettingsList.add(onlineSettings);
            }
            printerAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
