/*
 * Lets the user find and register one receipt printer and lists it in a RecyclerView. On start it
 * reads the printer stored in settings slot 0 and, on a background thread, opens its port and
 * lists it only if it reports online. The add action asks for an interface, runs a blocking port
 * search on a new thread, then on the UI thread asks for a model and stores the first found port
 * with that model in slot 0. printerList is shared with the adapter, and currentDevice is "1"
 * while a printer is listed or "" when none, which gates adding another; tapping a row offers to
 * remove it.
 */
package com.app.tca.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class PrinterActivity extends AppCompatActivity {

    /**
     * Activity reference for the anonymous listeners and runnables, where a bare this would mean
     * the inner class.
     */
    Context context = this;

    private LinearLayout body;
    private RecyclerView printerRecyclerView;
    /**
     * Built over printerList itself, so any change to that list needs notifyDataSetChanged to
     * appear on screen.
     */
    public PrinterAdapter printerAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Backing list for the RecyclerView; it is only changed inside UI-thread code such as posted
     * runnables and dialog clicks.
     */
    public ArrayList<PrinterSettings> printerList = new ArrayList<>();
    /**
     * Set to "1" when a printer is added to the list and back to "" on disconnect;
     * onOptionsItemSelected refuses a new search unless it is "".
     */
    public String currentDevice = "";

    MyPreference pref;

    /**
     * Written by the search thread in generatePrinterInfo and then read by the UI runnable it
     * posts; only element 0 is used when saving.
     */
    List<PortInfo> portList = new ArrayList<>();

    /**
     * Created when an interface is picked and dismissed once the search result reaches the UI
     * thread.
     */
    private KProgressHUD progressDialog;

    private LinearLayout paxLayout;
    private SwitchButton paxToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);

        // Preferences are loaded first because the action bar and body colours come from them.
        pref = new MyPreference(this);
        // The custom layout must be set before getCustomView is read for the heading view.
        getSupportActionBar().setCustomView(R.layout.actionbar_layout_plus);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        TextView heading = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);

        // Color.parseColor throws IllegalArgumentException if the stored colour string cannot be
        // parsed.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        heading.setText("Printers");

        body = findViewById(R.id.body);
        body.setBackgroundColor(Color.parseColor(pref.getComponentColor()));

        printerRecyclerView = findViewById(R.id.printer_recycler_view);
        printerAdapter = new PrinterAdapter(this, printerList);
        mLayoutManager = new LinearLayoutManager(this);
        printerRecyclerView.setLayoutManager(mLayoutManager);
        printerRecyclerView.setItemAnimator(new DefaultItemAnimator());
        printerRecyclerView.setAdapter(printerAdapter);

        paxLayout = findViewById(R.id.paxLayout);
        paxToggle = findViewById(R.id.paxToggle);

        // The PAX toggle row appears only when the manufacturer string equals "PAX" exactly; the
        // comparison is case-sensitive.
        if(AndroidUtils.getDeviceManufacturer().equals("PAX")){
            paxLayout.setVisibility(View.VISIBLE);
        } else {
            paxLayout.setVisibility(View.GONE);
        }

        // The switch starts from the stored flag, and each change is written straight back to
        // preferences with no other effect on this screen.
        paxToggle.setChecked(pref.getPaxPrinterEnabled());
        paxToggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                pref.setPaxPrinterEnabled(isChecked);
            }
        });

        PrinterSettingManager printerSettingManager = new PrinterSettingManager(context);
        // Slot 0 is the slot generatePrinterInfo writes, so a printer saved earlier is reloaded
        // here; null means nothing is stored and no check runs.
        final PrinterSettings settings = printerSettingManager.getPrinterSettings(0);

        if (settings != null) {
            // Opening the port and reading its status can block, so the check runs off the main
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StarIOPort port = null;
                    try {
                        // Opens the stored port with a 10000 timeout; a failure here or in
                        // retreiveStatus lands in the catch, leaving the list empty so the user
                        // can search again.
                        port = StarIOPort.getPort(settings.getPortName(), settings.getPortSettings(), 10000, context);

                        StarPrinterStatus status = port.retreiveStatus();
                        // An offline printer is not listed and currentDevice stays "", which keeps
                        // the add action usable.
                        if (!status.offline) {
                            // The list and RecyclerView must be updated on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The empty check stops a duplicate row if the user already
                                    // added a printer through a search before this check finished.
                                    if (printerList.isEmpty()) {
                                        printerList.add(settings);
                                        currentDevice = "1";
                                        printerAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs in finally so the port is freed whether the status read succeeded,
                        // failed or found the printer offline.
                        try {
                            Log.d("PRINTER", "RELEASE");
                            StarIOPort.releasePort(port);
                        } catch (StarIOPortException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Confirms removal of the listed printer; YES wipes the stored printers, empties the list and
     * resets currentDevice so a new search is allowed, while NO only closes the dialog.
     */
    public void showDialogToDisconnect() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle("Confirm");
        alertDialogBuilder.setMessage("Are you sure you want to disconnect this printer ?");

        // set positive button: Yes message
        alertDialogBuilder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                currentDevice = "";
                PrinterSettingManager.removePrinters(context);
                printerList.clear();
                printerAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        // set negative button: No message
        alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_add) {
            if(currentDevice.equals("")){

                // printer search needs the coarse location permission
                boolean checkPermission = AndroidUtils.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

                if(checkPermission){
                    // Item positions matter: 0, 1 and 2 become the search prefixes "BT:", "USB:"
                    // and "TCP:" in the click handler below.
                    final List<CharSequence> lt = new ArrayList<CharSequence>();
                    lt.add("Bluetooth");
                    lt.add("USB");
                    lt.add("LAN");

                    CharSequence[] pt = lt.toArray(new CharSequence[lt.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Printers");
                    builder.setItems(pt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Kept in the field because the runnable posted by the search thread
                            // dismisses it.
                            progressDialog = AndroidUtils.showLoadingDialog(context, "Searching for Printers...");

                            if(which == 0){
                                // Each choice starts its own thread because searchPrinter blocks;
                                // for example picking USB (which == 1) calls
                                // generatePrinterInfo("USB:") off the UI thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        generatePrinterInfo("BT:");
                                    }
                                }).start();
                            }

                            if(which == 1){
                                new Thread(new Runnable() {
                                    public void run() {
                                        generatePrinterInfo("USB:");
                                    }
                                }).start();
                            }

                            if(which == 2){
                                new Thread(new Runnable() {
                                    public void run() {
                                        generatePrinterInfo("TCP:");
                                    }
                                }).start();
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                else{
                    AndroidUtils.twoButtonDialog(this, "Please allow location permission to the app.");
                }
            }
            else{
                AndroidUtils.showAlertDialog(this,"Device is already connected. Please disconnect other devices.");
            }
            // The add item counts as handled even when only a warning was shown.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run on a worker thread because searchPrinter blocks until it returns its list. Logs
     * each found port, then posts to the UI thread to show the model chooser, or a "No printer
     * found." toast when the list is empty.
     */
    public void generatePrinterInfo(String interfaceType) {
        try {
            portList = StarIOPort.searchPrinter(interfaceType, getBaseContext());

            for (PortInfo port : portList) {
                Log.i("LOG","Port Name: " + port.getPortName());
                Log.i("LOG","MAC Address: " + port.getMacAddress());
                Log.i("LOG","Model Name: " + port.getModelName());

            }

        } catch (StarIOPortException e) {
            e.printStackTrace();
            // On a search error the list is reset to empty, so the UI branch reports no printer
            // instead of reusing an earlier result.
            portList = new ArrayList<>();
        }

        runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Any count above zero leads to the same chooser; only the first found port is
                // used when saving.
                if(portList.size() > 0) {
                    // This display order differs from the model index order used by
                    // ModelCapability, so the switch below translates each position.
                    final List<CharSequence> lt = new ArrayList<CharSequence>();
                    lt.add("mC-Print2");
                    lt.add("mC-Print3");
                    lt.add("mPOP");
                    lt.add("FVP10");
                    lt.add("TSP100");
                    lt.add("TSP650II");
                    lt.add("TSP700II");
                    lt.add("TSP800II");
                    lt.add("SP700");
                    lt.add("SM-S210i");
                    lt.add("SM-S220i");
                    lt.add("SM-S230i");
                    lt.add("SM-T300i/T300");
                    lt.add("SM-T400i");
                    lt.add("SM-L200");
                    lt.add("SM-L300");
                    lt.add("BSC10");
                    lt.add("SM-S210i StarPRNT");
                    lt.add("SM-S220i StarPRNT");
                    lt.add("SM-S230i StarPRNT");
                    lt.add("SM-T300i/T300 StarPRNT");
                    lt.add("SM-T400i StarPRNT");

                    CharSequence[] pt = lt.toArray(new CharSequence[lt.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Printers");
                    builder.setItems(pt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int selectedModelIndex;
                            // Maps list position to model index: position 0 ("mC-Print2") gives
                            // 20, position 2 ("mPOP") gives 0, position 15 ("SM-L300") gives 19
                            // and "BSC10" at 16 gives 13. The list has 22 entries, positions 0 to
                            // 21, so every pick hits a case and the -1 default is not reached from
                            // this dialog.
                            switch (which) {
                                case 0:
                                    selectedModelIndex = 20;
                                    break;
                                case 1:
                                    selectedModelIndex = 21;
                                    break;
                                case 2:
                                    selectedModelIndex = 0;
                                    break;
                                case 3:
                                    selectedModelIndex = 1;
                                    break;
                                case 4:
                                    selectedModelIndex = 2;
                                    break;
                                case 5:
                                    selectedModelIndex = 3;
                                    break;
                                case 6:
                                    selectedModelIndex = 4;
                                    break;
                                case 7:
                                    selectedModelIndex = 5;
                                    break;
                                case 8:
                                    selectedModelIndex = 6;
                                    break;
                                case 9:
                                    selectedModelIndex = 7;
                                    break;
                                case 10:
                                    selectedModelIndex = 8;
                                    break;
                                case 11:
                                    selectedModelIndex = 9;
                                    break;
                                case 12:
                                    selectedModelIndex = 10;
                                    break;
                                case 13:
                                    selectedModelIndex = 11;
                                    break;
                                case 14:
                                    selectedModelIndex = 12;
                                    break;
                                case 15:
                                    selectedModelIndex = 19;
                                    break;
                                case 16:
                                    selectedModelIndex = 13;
                                    break;
                                case 17:
                                    selectedModelIndex = 14;
                                    break;
                                case 18:
                                    selectedModelIndex = 15;
                                    break;
                                case 19:
                                    selectedModelIndex = 16;
                                    break;
                                case 20:
                                    selectedModelIndex = 17;
                                    break;
                                case 21:
                                    selectedModelIndex = 18;
                                    break;
                                default:
                                    selectedModelIndex = -1;
                                    break;
                            }

                            PrinterSettingManager manager = new PrinterSettingManager(context);
                            Log.d("PRINTER,", selectedModelIndex + " " + which + " " + portList.get(0).getPortName());
                            // Combines the chosen model's title, port settings and default paper
                            // size from ModelCapability with the port name, MAC address and model
                            // name of the first search result.
                            PrinterSettings settings = new PrinterSettings(selectedModelIndex,
                                    ModelCapability.getModelTitle(selectedModelIndex),
                                    portList.get(0).getPortName(),
                                    ModelCapability.getPortSettings(selectedModelIndex),
                                    portList.get(0).getMacAddress(),
                                    portList.get(0).getModelName(),
                                    true,
                                    ModelCapability.getDefaultPaperSize(selectedModelIndex),
                                    "R"
                            );
                            // Saved to slot 0, the slot onCreate reads on the next launch; the row
                            // is then added and currentDevice set so another search is refused.
                            manager.storePrinterSettings(0, settings);
                            printerList.add(settings);
                            currentDevice = "1";
                            printerAdapter.notifyDataSetChanged();

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                else{
                    AndroidUtils.showToast(context,"No printer found.");
                }

                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }


    /**
     * Holds a reference to the activity's printerList rather than a copy, so the row count follows
     * that list's current size.
     */
    public class PrinterAdapter extends RecyclerView.Adapter<PrinterHolder> {

        private Context context;
        private List<PrinterSettings> itemList;
        public String type;

        public PrinterAdapter(Context context, List<PrinterSettings> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public PrinterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_printer_item,
                    parent, false);
            return new PrinterHolder(view, itemList);
        }

        @Override
        public void onBindViewHolder(PrinterHolder holder, int position) {
            // Rows show the model title and, in the second text view, the MAC address.
            holder.modelName.setText(itemList.get(position).getModelTitle());
            holder.modelNumber.setText(itemList.get(position).getMacAddress());


            holder.bind(context, itemList);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

    }

    /**
     * The whole item view is clickable, and any tap opens the disconnect confirmation for the
     * listed printer.
     */
    public class PrinterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView modelName, modelNumber;

        public PrinterHolder(View itemView, List<PrinterSettings> items) {
            super(itemView);
            itemView.setOnClickListener(this);

            // The layout ids headingDateTime and headingTotal hold the model title and MAC address
            // here.
            modelName = itemView.findViewById(R.id.headingDateTime);
            modelNumber = itemView.findViewById(R.id.headingTotal);
        }

        public void bind(final Context context, final List<PrinterSettings> itemList) {

        }

        @Override
        public void onClick(View view) {
            showDialogToDisconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.printer, menu);
        return true;
    }
}
