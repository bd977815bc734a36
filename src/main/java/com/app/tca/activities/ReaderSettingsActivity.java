/*
 * Shows the card readers held in DeviceService.readerList as a list and lets the user start a
 * reader search from the action bar. onCreate registers this activity with DeviceService as its
 * context, with currentActivity "S", then wires a RecyclerView to a ReaderAdapter over that shared
 * list. onResume sets both values again, so the service points back at this screen whenever it
 * returns to the front. The add action only searches when DeviceService.currentDevice is empty and
 * the coarse-location permission check passes, and the payment gateway preference decides which
 * search runs. Tapping any listed reader hands off to DeviceService.showDialogToDisconnect.
 */
package com.app.tca.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.app.tca.helpers.MyPreference;
import com.app.tca.models.Reader;
import com.app.tca.services.DeviceService;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

public class ReaderSettingsActivity extends AppCompatActivity {

    private RecyclerView readerRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Static so that other code can reach the adapter of the live screen; each run of onCreate
     * replaces it.
     */
    public static ReaderAdapter readerAdapter;
    Context context = this;
    MyPreference pref;
    private LinearLayout body;

    /**
     * Static holder for the "Searching for devices..." HUD created in the reader-type dialog. This
     * class only assigns it, so dismissing it is left to code that reads this field.
     */
    public static KProgressHUD progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Lock in landscape for tablets only
        if (AndroidUtils.isTablet(context)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        DeviceService.context = this;
        setContentView(R.layout.activity_reader_settings);
        DeviceService.context = this;
        // The context and the "S" code tell DeviceService which screen is in front. onResume
        // repeats both assignments after another screen has taken them over.
        DeviceService.currentActivity = "S";

        getSupportActionBar().setCustomView(R.layout.actionbar_layout_plus);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);

        TextView headerTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        headerTitle.setText("Card Readers");

        pref = new MyPreference(this);

        body = (LinearLayout) findViewById(R.id.body);

        readerRecyclerView = (RecyclerView) findViewById(R.id.reader_recycler_view);
        // The adapter stores the DeviceService.readerList reference itself, not a copy, so rows
        // show whatever that shared list holds when the RecyclerView binds.
        readerAdapter = new ReaderAdapter(ReaderSettingsActivity.this, DeviceService.readerList);
        mLayoutManager = new LinearLayoutManager(this);
        readerRecyclerView.setLayoutManager(mLayoutManager);
        readerRecyclerView.setItemAnimator(new DefaultItemAnimator());
        readerRecyclerView.setAdapter(readerAdapter);

        setColors();
    }

    public void setColors() {
        // Both colours are stored strings parsed by Color.parseColor, which throws
        // IllegalArgumentException on an unparsable value, so the preferences must hold a valid
        // colour string such as "#RRGGBB".
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
        body.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add:
                // A non-empty currentDevice leads to the "already connected" alert, and no search
                // starts until it is empty again.
                if (DeviceService.currentDevice.equals("")) {
                    if (AndroidUtils.checkPermission(ReaderSettingsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // With gateway "M" a Bluetooth search starts directly; any other gateway
                        // first asks the user to choose between Audio and Bluetooth.
                        if (pref.getPaymentGateway().equals("M")) {
                            DeviceService.searchBluetoothDevice();
                        } else {

                            final List<String> readerTypes = new ArrayList<>();
                            readerTypes.add("Audio");
                            readerTypes.add("Bluetooth");

                            // setItems reports the tapped row's index as `which`, so list order
                            // fixes the mapping: 0 is Audio and 1 is Bluetooth.
                            CharSequence cs[] = readerTypes.toArray(new CharSequence[readerTypes.size()]);

                            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(ReaderSettingsActivity.this);
                            builder.setTitle("Card Readers");
                            builder.setItems(cs, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The HUD is stored in the static field before either search
                                    // begins, so it is already in place when the search code runs.
                                    progressDialog = AndroidUtils.showLoadingDialog(context,
                                            "Searching for devices...");
                                    if (which == 0) {
                                        // The audio search is preceded by selectBTDevice(-1), the
                                        // same call Cancel makes; the Bluetooth branch does not
                                        // make it.
                                        DeviceService.terminal.selectBTDevice(-1);
                                        DeviceService.searchWorldNetAudio();
                                    }

                                    if (which == 1) {
                                        DeviceService.searchWorldNetBT();
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DeviceService.terminal.selectBTDevice(-1);
                                    dialog.dismiss();
                                }
                            });
                            android.app.AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    } else {
                        // Without the location permission no search runs and a two-button dialog
                        // is shown instead.
                        AndroidUtils.twoButtonDialog(ReaderSettingsActivity.this, "Please allow location permission to the app.");
                    }
                } else {
                    AndroidUtils.showAlertDialog(ReaderSettingsActivity.this, "Device is already connected. Please disconnect other devices.");
                }
                return true;

            // The Up arrow enabled in onCreate arrives here and behaves exactly like the Back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        DeviceService.currentActivity = "S";
        DeviceService.context = this;
    }

    /**
     * Fills list_reader_item rows with each Reader's model name and model number. getItemCount
     * reads the shared list's size on every call, so the row count follows that list.
     */
    public class ReaderAdapter extends RecyclerView.Adapter<ReaderHolder> {
        private List<Reader> itemList;
        private Context context;
        public String type;

        public ReaderAdapter(Context context, List<Reader> itemList) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public ReaderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_reader_item, parent, false);
            ReaderHolder rcv = new ReaderHolder(layoutView, itemList);
            return rcv;
        }

        @Override
        public void onBindViewHolder(ReaderHolder holder, int position) {
            holder.modelName.setText(itemList.get(position).getModelName());
            holder.modelNumber.setText(itemList.get(position).getModelNumber());
            holder.bind(this.context, itemList);
        }

        @Override
        public int getItemCount() {
            return this.itemList.size();
        }
    }

    /**
     * Holds a row's two text views and makes the whole row clickable.
     */
    public class ReaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView modelName;
        TextView modelNumber;

        public ReaderHolder(View itemView, final List<Reader> itemList) {
            super(itemView);
            itemView.setOnClickListener(this);

            // The model name goes into the view with id headingDateTime and the model number into
            // headingTotal.
            modelName = (TextView) itemView.findViewById(R.id.headingDateTime);
            modelNumber = (TextView) itemView.findViewById(R.id.headingTotal);
        }

        @Override
        public void onClick(View view) {
            // Every row makes the same call, and the tapped position is not passed on.
            DeviceService.showDialogToDisconnect();
        }

        public void bind(final Context context, final List<Reader> itemList) {

        }

    }
}
