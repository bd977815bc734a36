package com.app.tca.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.app.tca.R;
import com.app.tca.fragments.AddProductFragment;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.theartofdev.edmodo.cropper.CropImage;

/**
 * Phone host of AddProductFragment, started by InventoryActivity with the extras product_id, mode
 * ("E" to edit) and pass, which the fragment reads from this activity's intent. Leaving it always
 * returns result code 1, so the inventory reloads.
 */
public class AddProductActivity extends AppCompatActivity {

    MyPreference pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AndroidUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        DeviceService.context = this;
        setContentView(R.layout.activity_add_product);
        DeviceService.currentActivity = "";
        pref = new MyPreference(this);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
        getSupportActionBar().setElevation(0);
        TextView logo = getSupportActionBar().getCustomView().findViewById(R.id.actionBarLogo);
        if ("E".equals(getIntent().getStringExtra("mode"))) {
            logo.setText("EDIT ITEM");
        } else {
            logo.setText("ADD ITEM");
        }
        setColors();

        // Added in a container (not shown as a dialog); a recreated activity keeps its fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.addProductContainer, new AddProductFragment())
                    .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image cropper is started by the fragment: it answers this activity, and the
        // fragment handles it.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.addProductContainer);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(1, new Intent());
        finish();
    }

    public void setColors() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(pref.getTopbarColor())));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
