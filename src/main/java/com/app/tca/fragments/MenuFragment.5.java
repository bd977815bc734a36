package com.app.tca.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.app.tca.R;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.helpers.PrintController;
import com.app.tca.models.Payment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class MenuFragment extends Fragment implements View.OnClickListener, ProductDetailsFragment.OnChangeListener, PrintController.PrintCompleteListener {


    AppCompatActivity currentActivity;
    Context context;
    private TabLayout tabLayout;
    private TextView paymentAmount, changeAmount, paymentCashAmount, splitDetails;
    private Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn0, btn9, btnClear;
    private Button btnC1, btnC2, btnC3, btnC4, btnC5, btnC6, btnC7, btnC8, btnC0, btnC9, btnCclear;
    private Button btnCashgiven, btnCcheckout;
    MyPreference pref;
    private AppBarLayout appBarLayout;
    FrameLayout cart;
    Button btn_checkout;
    Payment payment;
    /**
     * Starts true and is recomputed from preferences whenever the payment type is set.
     */
    private boolean applyNCA = true;
    View view1, view2, view3, view4, view5, view6;


    /**
     * The order matches the type codes C, D, K, G, Q, E, and each styling block picks its icon by
     * this fixed index.
     */
    private int[] tabIcons = {
            R.mipmap.card,
            R.mipmap.debit,
            R.mipmap.cash,
            R.mipmap.gift,
            R.mipmap.check,
            R.mipmap.ebt
    };

    /**
     * 0 means the cart is collapsed and 1 means expanded. The flag flips as soon as the animation
     * is started, not when it finishes.
     */
    private int cartFlag = 0;

    /**
     * Builds the payment-type selector. In single-checkout mode the tab bar is hidden and the
     * stored default type is used. Otherwise there is one tab per enabled type, tagged with its
     * type code, always in the order C, D, K, G, Q, E.
     */
    private void setupTabIcons() {
        if (pref.getSingleCheckout()) {
            payment.setPaymentType(pref.getDefaultCheckout());
            if (pref.getDefaultCheckout().equals("C")) {
                // NCA is applied only to credit ("C") with NCA enabled. A split check with the
                // split NCA bypass set turns it off.
                if (pref.getNCAEnabled()) {   //for split check with NCA
                    if (pref.getSplitCheck()) {
                        if (pref.getSplitNCABypass()) {
                            applyNCA = false;
                        } else {
                            applyNCA = true;
                        }
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                applyNCA = false;
            }
            // The current type is kept both on the payment and in preferences, so a split checkout
            // sees the same type.
            pref.setCurrentSplitCheckoutType(pref.getDefaultCheckout());
            calculateTaxAndNCA();
            Log.d("TYPE", payment.getPaymentType());
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            if (pref.getCheckoutCredit()) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag("C");
                tabLayout.addTab(tab);
            }
            // Debit, like EBT below, is offered only when the payment gateway is "P". The matching
            // check in the styling pass must stay in step with this one.
            if (pref.getPaymentGateway().equals("P")) {
                if (pref.getCheckoutDebit()) {
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setTag("D");
                    tabLayout.addTab(tab);
                }
            }


            if (pref.getCheckoutCash()) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag("K");
                tabLayout.addTab(tab);
            }
            if (pref.getCheckoutGift()) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag("G");
                tabLayout.addTab(tab);
            }
            Log.d("CHHECK", pref.getCheckoutCheck() + "");
            if (pref.getCheckoutCheck()) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag("Q");
                tabLayout.addTab(tab);
            }
            if (pref.getPaymentGateway().equals("P")) {
                if (pref.getCheckoutEbt()) {
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setTag("E");
                    tabLayout.addTab(tab);
                }
            }
            // Custom views are attached by position, so this pass must test exactly the same
            // conditions in the same order as the tab-adding pass above. If one condition changes
            // only here, i drifts and a view lands on the wrong tab, or getTabAt returns null.
            int i = 0;
            // The credit view gets the selected look (white fill, coloured text and icon) because
            // it is the first tab and so starts selected. All other tabs get the unselected look
            // (coloured fill, white text and icon).
            if (pref.getCheckoutCredit()) {
                view1 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                ImageView imageView = (ImageView) view1.findViewById(R.id.icon);
                TextView textView = (TextView) view1.findViewById(R.id.tab_name);
                textView.setText("CREDIT");
                textView.setTextColor(Color.parseColor(pref.getComponentColor()));
                // tabIcons is indexed by payment type, not by tab position. Credit is always 0 and
                // EBT always 5.
                imageView.setImageResource(tabIcons[0]);
                imageView.getDrawable().setColorFilter(Color.parseColor(pref.getComponentColor()),
                        PorterDuff.Mode.MULTIPLY);
                RelativeLayout relativeLayout = (RelativeLayout) view1.findViewById(R.id.tab1);
                GradientDrawable getProcessed = new GradientDrawable();
                getProcessed.setColor(Color.parseColor("#ffffff"));
                // The stroke width of 3 is in pixels, so its visible thickness varies with screen
                // density.
                getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                // setBackground exists only from API 16. Older versions need the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    relativeLayout.setBackgroundDrawable(getProcessed);
                } else {
                    relativeLayout.setBackground(getProcessed);
                }
                tabLayout.getTabAt(i).setCustomView(view1);
                i++;
            }
            if (pref.getPaymentGateway().equals("P")) {
                if (pref.getCheckoutDebit()) {
                    view2 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                    ImageView imageView = (ImageView) view2.findViewById(R.id.icon);
                    TextView textView = (TextView) view2.findViewById(R.id.tab_name);
                    textView.setText("DEBIT");
                    imageView.setImageResource(tabIcons[1]);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                            PorterDuff.Mode.MULTIPLY);
                    RelativeLayout relativeLayout = (RelativeLayout) view2.findViewById(R.id.tab1);
                    GradientDrawable getProcessed = new GradientDrawable();
                    getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                    getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                    if (Build.VERSION.SDK_INT < 16) {
                        relativeLayout.setBackgroundDrawable(getProcessed);
                    } else {
                        relativeLayout.setBackground(getProcessed);
                    }
                    tabLayout.getTabAt(i).setCustomView(view2);
                    i++;
                }
            }
            if (pref.getCheckoutCash()) {
                view3 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                ImageView imageView = (ImageView) view3.findViewById(R.id.icon);
                TextView textView = (TextView) view3.findViewById(R.id.tab_name);
                textView.setText("CASH");
                textView.setTextColor(Color.parseColor("#ffffff"));
                imageView.setImageResource(tabIcons[2]);
                imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                        PorterDuff.Mode.MULTIPLY);
                RelativeLayout relativeLayout = (RelativeLayout) view3.findViewById(R.id.tab1);
                GradientDrawable getProcessed = new GradientDrawable();
                getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                if (Build.VERSION.SDK_INT < 16) {
                    relativeLayout.setBackgroundDrawable(getProcessed);
                } else {
                    relativeLayout.setBackground(getProcessed);
                }
                tabLayout.getTabAt(i).setCustomView(view3);
                i++;
            }
            if (pref.getCheckoutGift()) {
                view4 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                ImageView imageView = (ImageView) view4.findViewById(R.id.icon);
                TextView textView = (TextView) view4.findViewById(R.id.tab_name);
                textView.setText("GIFT");
                textView.setTextColor(Color.parseColor("#ffffff"));
                imageView.setImageResource(tabIcons[3]);
                imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                        PorterDuff.Mode.MULTIPLY);
                RelativeLayout relativeLayout = (RelativeLayout) view4.findViewById(R.id.tab1);
                GradientDrawable getProcessed = new GradientDrawable();
                getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                if (Build.VERSION.SDK_INT < 16) {
                    relativeLayout.setBackgroundDrawable(getProcessed);
                } else {
                    relativeLayout.setBackground(getProcessed);
                }
                tabLayout.getTabAt(i).setCustomView(view4);
                i++;
            }
            if (pref.getCheckoutCheck()) {
                view5 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                ImageView imageView = (ImageView) view5.findViewById(R.id.icon);
                TextView textView = (TextView) view5.findViewById(R.id.tab_name);
                textView.setText("CHECK");
                textView.setTextColor(Color.parseColor("#ffffff"));
                imageView.setImageResource(tabIcons[4]);
                imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                        PorterDuff.Mode.MULTIPLY);
                RelativeLayout relativeLayout = (RelativeLayout) view5.findViewById(R.id.tab1);
                GradientDrawable getProcessed = new GradientDrawable();
                getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                if (Build.VERSION.SDK_INT < 16) {
                    relativeLayout.setBackgroundDrawable(getProcessed);
                } else {
                    relativeLayout.setBackground(getProcessed);
                }
                tabLayout.getTabAt(i).setCustomView(view5);
                i++;
            }
            if (pref.getPaymentGateway().equals("P")) {
                if (pref.getCheckoutEbt()) {
                    view6 = getLayoutInflater().inflate(R.layout.custom_tabs, null);
                    ImageView imageView = (ImageView) view6.findViewById(R.id.icon);
                    TextView textView = (TextView) view6.findViewById(R.id.tab_name);
                    textView.setText("EBT");
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    imageView.setImageResource(tabIcons[5]);
                    imageView.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                            PorterDuff.Mode.MULTIPLY);
                    RelativeLayout relativeLayout = (RelativeLayout) view6.findViewById(R.id.tab1);
                    GradientDrawable getProcessed = new GradientDrawable();
                    getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                    getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                    if (Build.VERSION.SDK_INT < 16) {
                        relativeLayout.setBackgroundDrawable(getProcessed);
                    } else {
                        relativeLayout.setBackground(getProcessed);
                    }
                    tabLayout.getTabAt(i).setCustomView(view6);
                }
            }
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // The listener is registered after all tabs exist, so it does not fire for the tab
            // auto-selected when the first tab is added. The payment type and NCA flag for that
            // tab are set by hand after this block.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The tag is the payment type code. A tab switch recomputes tax and NCA for
                    // the new type before the look is restyled.
                    pref.setCurrentSplitCheckoutType(tab.getTag().toString());
                    payment.setPaymentType(tab.getTag().toString());
                    // On a tab switch, NCA follows only the enabled flag and the credit tag.
                    if (pref.getNCAEnabled()) {
                        if (tab.getTag().toString().equals("C")) {
                            applyNCA = true;
                            calculateTaxAndNCA();
                        } else {
                            applyNCA = false;
                            calculateTaxAndNCA();
                        }
                    } else {
                        applyNCA = false;
                        calculateTaxAndNCA();
                    }
                    GradientDrawable getProcessed = new GradientDrawable();
                    getProcessed.setColor(Color.parseColor("#ffffff"));
                    getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                    if (Build.VERSION.SDK_INT < 16) {
                        tab.getCustomView().setBackgroundDrawable(getProcessed);
                    } else {
                        tab.getCustomView().setBackground(getProcessed);
                    }
                    TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_name);
                    ImageView imageView1 = (ImageView) tab.getCustomView().findViewById(R.id.icon);
                    imageView1.getDrawable().setColorFilter(Color.parseColor(pref.getComponentColor()),
                            PorterDuff.Mode.MULTIPLY);
                    textView.setTextColor(Color.parseColor(pref.getComponentColor()));
                    fixLayout();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    GradientDrawable getProcessed = new GradientDrawable();
                    getProcessed.setColor(Color.parseColor(pref.getComponentColor()));
                    getProcessed.setStroke(3, Color.parseColor(pref.getComponentColor()));
                    if (Build.VERSION.SDK_INT < 16) {
                        tab.getCustomView().setBackgroundDrawable(getProcessed);
                    } else {
                        tab.getCustomView().setBackground(getProcessed);
                    }
                    TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_name);
                    ImageView imageView1 = (ImageView) tab.getCustomView().findViewById(R.id.icon);
                    imageView1.getDrawable().setColorFilter(Color.parseColor("#ffffff"),
                            PorterDuff.Mode.MULTIPLY);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    fixLayout();
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting the first tab re-expands the app bar.
                    if (tab.getPosition() == 0) {
                        appBarLayout.setExpanded(true);
                    }
                }
            });
            // With no checkout type enabled, no tab exists, the selected position is -1 and
            // getTabAt returns null. At least one type must be on in the multi-tab mode.
            payment.setPaymentType(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString());
            pref.setCurrentSplitCheckoutType(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString());
            Log.d("TAB", tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString());
            // Mirrors the single-checkout rule. NCA applies only to credit with NCA enabled, and
            // is turned off when a split check has the split NCA bypass set.
            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString().equals("C")) {
                if (pref.getNCAEnabled()) {   //for split check with NCA
                    if (pref.getSplitCheck()) {
                        if (pref.getSplitNCABypass()) {
                            applyNCA = false;
                        } else {
                            applyNCA = true;
                        }
                    } else {
                        applyNCA = true;
                    }
                } else {
                    applyNCA = false;
                }
            } else {
                applyNCA = false;
            }
        }
    }


    public void openCloseCart() {
        if (cartFlag == 0) {
            // Expands the cart to 250 dp converted to pixels for the current screen. At density
            // 2.0 that is 500 px.
            expand(cart, 500, (int) AndroidUtils.convertDpToPixel(250, currentActivity));
            cartFlag = 1;

        } else {
            collapse(cart, 500, 0);
            cartFlag = 0;
        }


    }


    /**
     * Margins are in pixels. Views whose layout params carry no margins are left unchanged.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * MeasureSpec.UNSPECIFIED used as a whole spec means size 0 with no constraint. The result is
     * the height the view wants, regardless of its parent.
     */
    private int getHeightOfView(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /**
     * Every colour comes from the component colour preference. Color.parseColor throws
     * IllegalArgumentException on a malformed string, and all the buttons and text views must
     * already be bound.
     */
    public void setColors() {
        btn1.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn2.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn3.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn4.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn5.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn6.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn7.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn8.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn0.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn9.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnClear.setTextColor(Color.parseColor(pref.getComponentColor()));
        paymentAmount.setTextColor(Color.parseColor(pref.getComponentColor()));
        btn_checkout.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnCashgiven.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        changeAmount.setTextColor(Color.parseColor(pref.getComponentColor()));
        splitDetails.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnC1.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC2.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC3.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC4.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC5.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC6.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC7.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC8.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC0.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnC9.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnCclear.setTextColor(Color.parseColor(pref.getComponentColor()));
        paymentCashAmount.setTextColor(Color.parseColor(pref.getComponentColor()));
        btnCcheckout.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
    }


}
