package com.app.tca.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.app.tca.R;
import com.app.tca.activities.InventoryActivity;
import com.app.tca.activities.LoginActivity;
import com.app.tca.activities.MainActivity;
import com.app.tca.activities.NewBatchActivity;
import com.app.tca.activities.PrivacySettingsActivity;
import com.app.tca.activities.ReaderSettingsActivity;
import com.app.tca.activities.SettingsActivity;
import com.app.tca.activities.SupportActivity;
import com.app.tca.activities.TransactionsActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;

/**
 * Side menu of MainActivity. Sale closes the drawer; the other rows open the screens that are
 * reached only from here. Inventory shows only for merchants with inventory, and Card Readers
 * only for gateways that use a reader of this device (not "P", the PAX terminal).
 */
public class DrawerFragment extends Fragment implements View.OnClickListener {
    View fragmentView;
    MyPreference pref;
    TextView drawerInventory, drawerReaders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_drawer, container, false);
        pref = new MyPreference(getActivity());

        drawerInventory = fragmentView.findViewById(R.id.drawerInventory);
        drawerReaders = fragmentView.findViewById(R.id.drawerReaders);
        int[] rows = {R.id.drawerSale, R.id.drawerTransactions, R.id.drawerBatches, R.id.drawerInventory,
                R.id.drawerSettings, R.id.drawerReaders, R.id.drawerSupport, R.id.drawerPrivacy, R.id.drawerLogout};
        for (int row : rows) {
            fragmentView.findViewById(row).setOnClickListener(this);
        }
        return fragmentView;
    }

    /**
     * Settings can change the merchant's colours, inventory flag and gateway, so the menu is
     * refreshed each time the main screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        fragmentView.setBackgroundColor(Color.parseColor(pref.getSidebarColor()));
        ImageView merchantLogo = fragmentView.findViewById(R.id.merchantLogo);
        Glide.with(getActivity()).load(TcaAPI.imageBaseUrl + pref.getLogo()).into(merchantLogo);
        ((TextView) fragmentView.findViewById(R.id.merchantName)).setText(pref.getMerchantName());
        ((TextView) fragmentView.findViewById(R.id.userName)).setText(pref.getUserName());
        drawerInventory.setVisibility(pref.getMerchantInventory() ? View.VISIBLE : View.GONE);
        drawerReaders.setVisibility(pref.getPaymentGateway().equals("P") ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        MainActivity.drawer.closeDrawer(GravityCompat.START);
        int id = v.getId();
        if (id == R.id.drawerTransactions) {
            startActivity(new Intent(getActivity(), TransactionsActivity.class));
        } else if (id == R.id.drawerBatches) {
            startActivity(new Intent(getActivity(), NewBatchActivity.class));
        } else if (id == R.id.drawerInventory) {
            startActivity(new Intent(getActivity(), InventoryActivity.class));
        } else if (id == R.id.drawerSettings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else if (id == R.id.drawerReaders) {
            startActivity(new Intent(getActivity(), ReaderSettingsActivity.class));
        } else if (id == R.id.drawerSupport) {
            startActivity(new Intent(getActivity(), SupportActivity.class));
        } else if (id == R.id.drawerPrivacy) {
            startActivity(new Intent(getActivity(), PrivacySettingsActivity.class));
        } else if (id == R.id.drawerLogout) {
            logout();
        }
    }

    /**
     * Same as the PIN screen's log out: the session is cleared, DeviceService is stopped except on
     * PAX, and the login screen opens in a new task.
     */
    public void logout() {
        pref.clearSession();
        if (!AndroidUtils.getDeviceManufacturer().equals("PAX")) {
            getActivity().stopService(new Intent(getActivity(), DeviceService.class));
        }
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("PIN", false);
        startActivity(intent);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
