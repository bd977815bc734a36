package com.app.tca.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.app.tca.R;
import com.app.tca.activities.LoginActivity;
import com.app.tca.helpers.AndroidUtils;
import com.app.tca.helpers.MyPreference;
import com.app.tca.webservices.NetworkUtils;
import com.app.tca.webservices.TcaAPI;
import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Dialog asking to delete one product, shown with its name and image. The arguments are
 * product_id, product_name and product_image. Yes deletes the product on the server and closes
 * the dialog; No just closes it. The host reloads on any dismissal: it listens to the dialog itself,
 * in place of this fragment, so the dialog is closed first and then the fragment removed (close()),
 * and Back does not close it.
 */
public class DeleteProductFragment extends DialogFragment {
    View fragmentView;
    MyPreference pref;
    private KProgressHUD progressDialog;
    String productID = "";
    String productName = "";
    String productImage = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_delete_product, container, false);
        pref = new MyPreference(getActivity());
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        Bundle args = getArguments();
        if (args != null) {
            productID = args.getString("product_id", "");
            productName = args.getString("product_name", "");
            productImage = args.getString("product_image", "");
        }

        LinearLayout rootLayout = fragmentView.findViewById(R.id.layout_root);
        TextView deleteLabel = fragmentView.findViewById(R.id.deleteLabel);
        ImageView productImageView = fragmentView.findViewById(R.id.productImage);
        Button btnYes = fragmentView.findViewById(R.id.btnYes);
        Button btnNo = fragmentView.findViewById(R.id.btnNo);

        deleteLabel.setText("Are you sure you want to delete " + productName + "?");
        if (productImage != null && !productImage.equals("")) {
            Glide.with(getActivity()).load(TcaAPI.productImageBaseUrl + productImage).into(productImageView);
        } else {
            productImageView.setVisibility(View.GONE);
        }

        rootLayout.setBackgroundColor(Color.parseColor(pref.getComponentColor()));
        btnYes.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));
        btnNo.setBackgroundColor(Color.parseColor(pref.getTopbarColor()));

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteProduct();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return fragmentView;
    }

    /**
     * DialogFragment.dismiss() alone drops the dialog's dismiss listener, the host's, before closing
     * it, so the dialog is dismissed on its own first.
     */
    void close() {
        getDialog().dismiss();
        dismiss();
    }

    /**
     * Posts the delete as AddProductFragment.deleteProduct does; on success the dialog closes.
     */
    public void deleteProduct() {
        progressDialog = AndroidUtils.showLoadingDialog(getActivity(), "Deleting Item...");

        HashMap<String, String> postparams = new HashMap<>();
        postparams.put("user_id", pref.getUserId());
        postparams.put("user_token", pref.getUserToken());
        postparams.put("product_id", productID);

        NetworkUtils.sendVolleyPostRequest(TcaAPI.deleteproduct, new NetworkUtils.VolleyCallbackString() {
            @Override
            public void onSuccess(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.d("RESULT", result);
                try {
                    JSONObject obj = new JSONObject(result);
                    String status = obj.getString("status");
                    if (status.equals("1")) {
                        close();
                    } else if (status.equals("0")) {
                        if (obj.has("auth") && obj.getString("auth").equals("F")) {
                            Intent my = new Intent(getActivity(), LoginActivity.class);
                            my.putExtra("session", "1");
                            getActivity().startActivity(my);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AndroidUtils.showToast(getActivity(), result);
            }
        }, getActivity(), postparams);
    }
}
