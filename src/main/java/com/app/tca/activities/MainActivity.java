/*
 * Hosts the main menu inside a navigation drawer. onCreate stores the saved-state bundle and then
 * calls loadContent. loadContent sets the layout, places a fresh MenuFragment in the container,
 * colors the toolbar and installs the drawer toggle. Whenever this activity resumes, it starts the
 * secondary screen service on one device model and enforces orientation. onActivityResult forwards
 * only request 1 with result 1 to the menu fragment; result code 1 is what the category and
 * modifier screens set when going back.
 */
package com.app.tca.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.tca.R;
import com.app.tca.fragments.DrawerFragment;
import com.app.tca.fragments.MenuFragment;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.services.DeviceService;
import com.app.tca.services.SecondaryScreenService;

public class MainActivity extends AppCompatActivity implements DrawerFragment.OnFragmentInteractionListener {

    /**
     * Public and static, so other classes can reach the drawer and heading without an instance;
     * each loadContent replaces them with the current activity's views.
     */
    public static DrawerLayout drawer;
    RelativeLayout navdrawer;
    ActionBarDrawerToggle actionBarDrawerToggle;
    Toolbar toolbar;
    MyPreference pref;
    public static TextView heading;
    Context context = this;
    public Bundle savedInstanceState;
    MenuFragment menuFragment = new MenuFragment();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs whether a saved bundle was stored; nothing is reloaded here on a configuration
        // change.
        if (savedInstanceState == null){
            Log.d("SAVED","NULL");
        } else {
            Log.d("SAVED","NOT NULL");
        }
    }

    public void loadContent(){
        DeviceService.context = this;
        setContentView(R.layout.activity_main);
        pref = new MyPreference(this);
        DeviceService.currentActivity = "";

        // The menuFragment field holds the instance placed in the container.
        menuFragment = new MenuFragment();
        this.getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainMenuFragment,
                        menuFragment).commit();

        Log.d("MODEL","" + AndroidUtils.getDeviceName());

        toolbar = findViewById(R.id.toolbar);

        navdrawer = findViewById(R.id.navdrawer);

        // The toolbar is colored from preferences before it becomes the support action bar;
        // parseColor throws on a malformed color.
        toolbar.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));

        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setUpNavigationView();
        heading = toolbar.findViewById(R.id.actionBarLogo);

        heading = toolbar.findViewById(R.id.actionBarLogo);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.drawer);
        // Closes the drawers and rebuilds the options menu only on a fresh start; on a restore,
        // the drawer is left as restored.
        if (savedInstanceState == null){
            drawer.closeDrawers();
            invalidateOptionsMenu();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ONCREATE","ONCREATE");
        // The field is set before loadContent() runs, so the savedInstanceState check
        // inside loadContent() sees the restored state during onCreate.
        this.savedInstanceState = savedInstanceState;
        loadContent();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The device name must match "PAX E800" exactly. The running check means a later resume
        // does not send another start while the service is already up.
        if(AndroidUtils.getDeviceName().equals("PAX E800") && !AndroidUtils.isMyServiceRunning(MainActivity.this, SecondaryScreenService.class)){
            startService(new Intent(context, SecondaryScreenService.class));
        }
        if (AndroidUtils.isTablet(this)){
            // Requests a new orientation only when the current one differs, which avoids a
            // redundant request.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                Log.d("PORTRAIT","PORTRAIT");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

    }

    private void setUpNavigationView() {
         actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                drawer, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
            }
            @Override
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);

            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Shift the main content along with the drawer
                float moveFactor = (drawerView.getWidth() * slideOffset);
                // Example: a drawer 300 px wide at slide offset 0.5 moves the content 150 px, and
                // fully open at offset 1.0 moves it 300 px.
                findViewById(R.id.container).setTranslationX(moveFactor);

                // Keeps the drawer drawn above the translated content, and requestLayout makes the
                // new order take effect.
                drawer.bringChildToFront(drawerView);
                drawer.requestLayout();
            }
        };
        // The built-in indicator is disabled so the custom drawer icon shows. Taps then reach the
        // toolbar navigation listener below, which toggles the start drawer.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.mipmap.drawer, getTheme());
        actionBarDrawerToggle.setHomeAsUpIndicator(icon);

        drawer.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawer.isDrawerVisible(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }else{
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        drawer.setScrimColor(ContextCompat.getColor(this, R.color.setting_grey_tansparent));
        // Syncs the toggle with the drawer's current open or closed state after setup.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("BACK PRESSED","PRESS");
        // Only request code 1 with result code 1 reaches the menu fragment; all other results are
        // only logged.
        if(requestCode==1 && resultCode==1) {
            menuFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


}
