/*
 * Static helpers for an Android point-of-sale app: image files, screen and density maths,
 * connectivity and permission checks, dialogs, JSON payloads for cart items and category order,
 * Star printer command framing, signature bitmaps and a daily batch-close alarm. Most methods
 * stand alone, but a few call chains matter: storeImage and saveImageFile get their target path
 * from getOutputMediaFile1, ConvertSigToPic reads a file and hands its text to generateBmp, and
 * processProductOrder formats each line total through formattedNumber. compareItemWithCart reads
 * the shared MenuFragment.cartList. isTablet and the batch alarm read settings through
 * MyPreference.
 */
package com.app.tca.helpers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.app.tca.R;
import com.app.tca.fragments.MenuFragment;
import com.app.tca.models.Category;
import com.app.tca.models.Inventory;
import com.app.tca.models.Modifier;
import com.app.tca.models.Option;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UTILITY CLASS
 */

public class AndroidUtils {

    static Bitmap image;

    /**
     * Writes the bitmap into the app's internal files directory under imageName and returns its
     * absolute path. It returns "" when the directory cannot be made or the write fails, so
     * callers must check for the empty string rather than null. The extension picks the format:
     * ".png" writes PNG, and every other name is written as JPEG. The quality of 50 only affects
     * JPEG, because Android ignores the quality hint for PNG.
     */
    public static String storeImage(Bitmap bmp, String imageName, String packageName, Context context) {
        File pictureFile = getOutputMediaFile1(imageName, packageName, context);
        if (pictureFile == null) {
            Log.d("ImageStore",
                    "Error creating media file, check storage permissions: ");
            return "";
        }

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            if (imageName.endsWith(".png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 50, fos);
            } else if (imageName.endsWith(".gif")) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            } else if (imageName.endsWith(".jpg") || imageName.endsWith(".jpeg")) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            } else
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);

            fos.close();
            return pictureFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Log.d("ImageStore", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("ImageStore", "Error accessing file: " + e.getMessage());
        }
        return "";
    }

    /**
     * Converts dp to pixels with the density of the context's resources, truncating toward zero.
     * For example, 10 dp at density 2.0 gives 20, and 3 dp at density 1.5 gives 4.5, which becomes
     * 4.
     */
    public static int convertToPX(Context ctx, int dp) {
        Resources r = ctx.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Reads the system-wide Resources, so no Context is needed. The value describes the whole
     * display, not any particular window.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    // Check if there is any connectivity
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        showToast(ctx, "No Internet connection available.");
        return false;
    }

    /** True when the text reads as a number, as a price typed into an option is stored. */
    public static boolean isPrice(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static Boolean validateExpiry(String expiry) {
        String expMonthRegEx = "^(0[1-9]|1[0-2])\\/\\d{2}$";
        String regExMeal = expMonthRegEx;
        Pattern pattern = Pattern.compile(regExMeal);
        Matcher matchMeal = pattern.matcher(expiry);

        return matchMeal.find() == false;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * nextInt(90000) yields 0 to 89999, and adding 10000 shifts that to 10000 to 99999. The result
     * is therefore always a five-digit string with no leading zero.
     */
    public static String generateRandom() {
        String values = "";
        Random rand = new Random();
        int n = rand.nextInt(90000);
        values = "" + (n + 10000);
        return values;
    }

    /**
     * Builds {"products":[...]} with one object per cart line, or returns "" for an empty list.
     * Each line carries its id, name, quantity, image, a nested "modifiers" array and a formatted
     * "product_price". Inside a modifier, an option is included when it is selected (flag "Y") or,
     * failing that, when it is the default. Only selected options add to the price.
     */
    public static String processProductOrder(List<Inventory> dummyData) {
        Log.d("CARSIZE", "" + dummyData.size());

        if (dummyData.size() == 0) {
            return "";
        }
        JSONArray arr = new JSONArray();
        for (int i = 0; i < dummyData.size(); i++) {
            Map<String, Object> inventoryBioData = new HashMap<String, Object>();
            inventoryBioData.put("product_id", dummyData.get(i).getInventoryID());
            inventoryBioData.put("product_name", dummyData.get(i).getInventoryName());
            inventoryBioData.put("product_quantity", dummyData.get(i).getInventoryQuantity());
            inventoryBioData.put("product_image", dummyData.get(i).getInventoryImage());

            // The base price must parse as a number, otherwise NumberFormatException escapes this
            // method.
            Double price1 = Double.parseDouble(dummyData.get(i).getInventoryPrice());
            JSONArray modifierArr = new JSONArray();
            for (int j = 0; j < dummyData.get(i).getModifiers().size(); j++) {
                Map<String, Object> modifiersBio = new HashMap<String, Object>();
                modifiersBio.put("modifier_id", ((Modifier) dummyData.get(i).getModifiers().get(j)).getModifierId());
                modifiersBio.put("modifier_name", ((Modifier) dummyData.get(i).getModifiers().get(j)).getModifierName());

                JSONArray optionArr = new JSONArray();
                for (int k = 0; k < ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().size(); k++) {
                    if (((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionSelected().equals("Y")) {
                        Map<String, Object> optionBio = new HashMap<String, Object>();
                        optionBio.put("modifier_option_id", ((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionId());
                        optionBio.put("modifier_option_name", ((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionName());
                        optionBio.put("modifier_option_price", ((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionPrice());
                        optionBio.put("modifier_option_default", ((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionDefault());
                        optionBio.put("modifier_option_selected", "Y");

                        // Only selected options raise the unit price. Default-but-unselected
                        // options are listed with "N" and add nothing.
                        price1 += ((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionPrice();
                        JSONObject optionObj = new JSONObject(optionBio);
                        optionArr.put(optionObj);
                    } else {
                        if (((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionDefault().equals("Y")) {
                            Map<String, Object> optionBio = new HashMap<String, Object>();
                            optionBio.put("modifier_option_id", ((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionId());
                            optionBio.put("modifier_option_name", ((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionName());
                            optionBio.put("modifier_option_price", ((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionPrice());
                            optionBio.put("modifier_option_default", ((Option) ((Modifier) dummyData.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionDefault());
                            optionBio.put("modifier_option_selected", "N");
                            JSONObject optionObj = new JSONObject(optionBio);
                            optionArr.put(optionObj);
                        }
                    }
                }
                // A modifier with no included option is left out of the "modifiers" array
                // entirely.
                if (optionArr.length() > 0) {
                    modifiersBio.put("modifier_options", optionArr);
                    JSONObject modifierObj = new JSONObject(modifiersBio);
                    modifierArr.put(modifierObj);
                }

            }

            // The line total is (base + selected option prices) × quantity. For example, a price
            // of "2.50" with one selected option at 0.75 and quantity 2 gives 3.25 × 2 = 6.5,
            // which formattedNumber turns into "6.50".
            inventoryBioData.put("product_price", formattedNumber(String.valueOf(price1 * dummyData.get(i).getInventoryQuantity())));
            inventoryBioData.put("modifiers", modifierArr);
            JSONObject json = new JSONObject(inventoryBioData);
            arr.put(json);
        }


        Map<String, Object> totalJSON = new HashMap<String, Object>();
        totalJSON.put("products", arr);
        JSONObject jsonObj = new JSONObject(totalJSON);
        Log.d("JSON", jsonObj.toString());
        return jsonObj.toString();
    }

    /**
     * Renders text as a white-background image for a receipt printer. StaticLayout wraps the text
     * at printWidth, so the bitmap is printWidth wide and as tall as the wrapped lines need.
     */
    public static Bitmap createBitmapFromText(String printText, int textSize, int printWidth, Typeface tf) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(tf);

        paint.getTextBounds(printText, 0, printText.length(), new Rect());
        TextPaint textPaint = new TextPaint(paint);
        StaticLayout staticLayout = new StaticLayout(printText, textPaint, printWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

        Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, 0);
        staticLayout.draw(canvas);

        return bitmap;
    }

    /**
     * Wraps already-built printer bytes in a Star document and appends a full paper cut. The
     * emulation decides which printer command dialect the builder emits.
     */
    public static byte[] createRasterData(StarIoExt.Emulation emulation, byte[] commands, int width, boolean bothScale) {
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);

        Log.d("PRINTER", emulation.toString());
        builder.beginDocument();

        builder.appendRaw(commands);

        builder.appendCutPaper(ICommandBuilder.CutPaperAction.FullCut);

        builder.endDocument();
        return builder.getCommands();
    }

    /**
     * The spinner cannot be cancelled by the user, so the caller must keep the returned HUD and
     * dismiss it.
     */
    public static KProgressHUD showLoadingDialog(Context context, String message) {
        return KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(message)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    /**
     * Returns the index of the first cart entry with the same inventory ID and the same selected
     * option IDs, or -1 when there is none. The two ID lists are compared through toString, so
     * they must also match in order. The order is the modifier-then-option iteration order of each
     * item. An item with no selected options matches a cart entry of the same ID that also has
     * none.
     */
    public static int compareItemWithCart(Inventory dummy) {
        for (int i = 0; i < MenuFragment.cartList.size(); i++) {
            if (MenuFragment.cartList.get(i).getInventoryID().equals(dummy.getInventoryID())) {

                List<String> optionID1 = new ArrayList<>();
                List<String> optionID2 = new ArrayList<>();

                for (int j = 0; j < MenuFragment.cartList.get(i).getModifiers().size(); j++) {
                    for (int k = 0; k < ((Modifier) MenuFragment.cartList.get(i).getModifiers().get(j)).getOptions().size(); k++) {
                        if (((Option) ((Modifier) MenuFragment.cartList.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionSelected().equals("Y")) {
                            Log.d("MATCH ", ((Option) ((Modifier) MenuFragment.cartList.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionName());
                            optionID1.add(((Option) ((Modifier) MenuFragment.cartList.get(i).getModifiers().get(j)).getOptions().get(k)).getOptionId());
                        }
                    }
                }

                for (int j = 0; j < dummy.getModifiers().size(); j++) {
                    for (int k = 0; k < ((Modifier) dummy.getModifiers().get(j)).getOptions().size(); k++) {
                        if (((Option) ((Modifier) dummy.getModifiers().get(j)).getOptions().get(k)).getOptionSelected().equals("Y")) {
                            Log.d("MATCH ", ((Option) ((Modifier) dummy.getModifiers().get(j)).getOptions().get(k)).getOptionName());
                            optionID2.add(((Option) ((Modifier) dummy.getModifiers().get(j)).getOptions().get(k)).getOptionId());
                        }
                    }
                }

                Log.d("MATCH", optionID1.toString() + " " + optionID2.toString());
                // For example, [12, 40] equals [12, 40], but [40, 12] does not match it.
                if (optionID1.toString().equals(optionID2.toString())) {
                    Log.d("MATCH", "MATCH");
                    return i;
                } else {
                    Log.d("MATCH", "NOT MATCH");
                }

            }
        }
        return -1;
    }

    /**
     * Formats with thousands grouping and exactly two decimals. The pattern "#,###.00" prints no
     * integer digit for values below 1, so "0" is prepended. For example, 0.5 becomes ".50" and
     * then "0.50", and 1234.5 becomes "1,234.50". A value that does not parse throws
     * NumberFormatException.
     */
    public static String formattedNumber(String value) {
        double number = Double.parseDouble(value);
        Log.d("NUMBER", "" + number);
        DecimalFormat formatter = new DecimalFormat("#,###.00");

        if (number < 1) {
            return "0" + formatter.format(number);
        }
        return formatter.format(number);
    }

    /**
     * Converts the screen width to dp and divides it by 180, truncating the result. For example,
     * 1280 px at density 2.0 is 640 dp, and 640 / 180 gives 3 columns. Screens narrower than 180
     * dp give 0.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int scalingFactor = 180; // You can vary the value held by the scalingFactor
        // variable. A smaller value will result in more columns and a larger value will
        // result in less.
        int columnCount = (int) (dpWidth / scalingFactor);
        return columnCount;
    }

    // CONVERTING DP TO PIXEL
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * The user's portrait preference overrides the resource flag, so a tablet with portrait
     * enabled is treated as a phone. isTabletLogin reads only the resource flag.
     */
    public static boolean isTablet(Context ctx) {
        boolean check = new MyPreference(ctx).getUserPortraitEnabled();
        if (check) {
            return false;
        }
        return ctx.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isTabletLogin(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * @return Device information
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getDeviceModel() {
        String model = Build.MODEL;
        return capitalize(model);
    }

    public static String getDeviceManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return capitalize(manufacturer);
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged. Null or empty input
     * returns "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // CONVERT BITMAP TO BASE64
    public static String base64convert(Bitmap decodedByte) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        decodedByte.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);
        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * checkCallingOrSelfPermission also counts the permissions of an IPC caller, not only this
     * app's own.
     */
    public static boolean checkPermission(Context context, String permission) {
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * "Yes" opens this app's system settings page, where the user can grant a permission by hand.
     * "No" only closes the dialog.
     */
    public static void twoButtonDialog(Context context, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(errorMessage);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Works like twoButtonDialog, with a third button that records the user's refusal in
     * preferences.
     */
    public static void threeButtonDialog(Context context, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(errorMessage);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setNeutralButton("Never Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyPreference pref = new MyPreference(context);
                // Stores "1" through setAudioPermissionCheck so that other code can stop asking.
                pref.setAudioPermissionCheck("1");
            }
        });
        builder.show();
    }

    /**
     * Matches services by fully qualified class name across every running service the system
     * reports.
     */
    public static boolean isMyServiceRunning(Context mContext, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d("SERVICE", "RUNNING");
                return true;
            }
        }
        Log.d("SERVICE", "NOT RUNNING");
        return false;
    }

    /**
     * Null and empty input return false before the pattern runs.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Schedules one wake-up broadcast to AlarmReceiver at the stored batch-close time of day. The
     * alarm is always cancelled first, so calling this again replaces the old alarm instead of
     * adding a second one. An empty stored time leaves no alarm set. Unlike the other helpers,
     * this is an instance method, so it needs an AndroidUtils object.
     */
    public void setBatchCloseAlarm(Context mContext) {
        MyPreference pref = new MyPreference(mContext);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent notifyIntent = new Intent(mContext, AlarmReceiver.class);
        // The same request code 0 and the same intent are used for the cancel and the set, so both
        // refer to one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, notifyIntent, 0);
        alarmManager.cancel(pendingIntent);
        Log.d("ALARM", "CANCEL");

        if (!pref.getBatchCloseTime().equals("")) {
            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, notifyIntent, 0);

            // The stored value must be in HH:mm:ss form. Only the hour and minute are used,
            // because seconds are reset to 0 below. If parsing fails, the earlier cancel still
            // holds and no alarm is scheduled.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date d = null;
            try {
                d = sdf.parse(pref.getBatchCloseTime());
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                int hr = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);

                Calendar now = Calendar.getInstance();
                Calendar pick = Calendar.getInstance();
                pick.set(Calendar.HOUR_OF_DAY, hr);
                pick.set(Calendar.MINUTE, min);
                pick.set(Calendar.SECOND, 0);
                pick.set(Calendar.MILLISECOND, 0);
                long target = 0;
                // A time equal to or before now moves to the next day, plus 1 ms.
                // For example, a stored 02:00 read at 14:00 fires at 02:00 the next day.
                if (pick.getTimeInMillis() <= now.getTimeInMillis()) {
                    pick.add(Calendar.DATE, 1);
                    target = pick.getTimeInMillis() + 1;
                    Log.d("ALARM", "INTERVAL + 1 day");
                } else {
                    target = pick.getTimeInMillis();
                    Log.d("ALARM", "TODAY");
                }

                // set() fires once, so this method must be called again to schedule the next day's
                // alarm.
                alarmManager.set(AlarmManager.RTC_WAKEUP, target, pendingIntent);
                Log.d("ALARM", "SET " + hr + " " + min);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Writes the bitmap as JPEG at full quality into the app's internal files directory. It
     * encodes into memory first and then writes the bytes in one go. IO errors are only printed,
     * so the caller gets no sign of failure.
     */
    public static void saveImageFile(Bitmap bitmap, String filename, Context ctx) {
        File f = getOutputMediaFile1(filename, ctx.getPackageName(), ctx);
        try {
            f.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(bitmapdata);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile(String filename, String packageName){
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + packageName
                + "/Files");
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename);
        Log.d("PATH", mediaFile.getPath());
        return mediaFile;
    }

    /**
     * Reads the whole file and joins its lines with no separator, then draws it with generateBmp.
     * If reading fails, an empty string is drawn, which yields the small blank bitmap described in
     * generateBmp.
     */
    public static Bitmap ConvertSigToPic(String inputFile, String outputFile, String fileBase) throws IOException {
        File file = new File(inputFile);
        FileInputStream fin;
        String s = "";
        try {
            fin = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            String aDataRow = "";
            String aBuffer = "";
            try {
                while ((aDataRow = reader.readLine()) != null) {
                    aBuffer += aDataRow;
                }
            } finally {
                reader.close();
            }
            s = aBuffer;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return generateBmp(s);
    }

    /**
     * Draws a line image from "x,y" pairs separated by "^". The last element after splitting is
     * never read. The first pass finds the coordinate bounds, skipping pairs whose y is 65535. The
     * bitmap gets 10 pixels of margin on each side, and the second pass draws a 2-pixel black
     * segment between each pair of neighbouring elements when neither has y 65535.
     */
    public static Bitmap generateBmp(String s) {
        Bitmap bmp;
        String[] xyPairs = s.split("\\^");
        ArrayList<Integer> x = new ArrayList<Integer>(xyPairs.length);
        ArrayList<Integer> y = new ArrayList<Integer>(xyPairs.length);
        System.out.println("size ="+xyPairs.length);
        for (int i = 0; i < (xyPairs.length - 1); i++) {
            try {
                String xOri = xyPairs[i];
                int comaAt = xOri.indexOf(",");
                String xcordinate = xOri.substring(0, comaAt);
                String ycordinate = xOri.substring(comaAt + 1);
                if (Integer.parseInt(ycordinate) != 65535) {

                    x.add(Integer.parseInt(xcordinate));
                    y.add(Integer.parseInt(ycordinate));

                }
            } catch (Exception e) {
                // malformed pairs are skipped
            }
        }
        // x and y are sorted separately, so the lists are only used for their minimum and maximum
        // values.
        Collections.sort(y);
        Collections.sort(x);
        // When no pair parsed, zeros are added, which gives a 21 by 21 bitmap. At least one zero
        // is added, even when the split gave only one element.
        if (x.isEmpty()) {
            for (int i = 0; i < Math.max(1, xyPairs.length - 1); i++) {
                y.add(0);
                x.add(0);
            }
        }
        int minx = Integer.parseInt(x.get(0).toString());
        int miny = Integer.parseInt(y.get(0).toString());
        System.out.println("minx="+minx);
        System.out.println("miny="+miny);
        // The width is the x range plus 1 plus 20 for margins. For example, x values from 5 to 50
        // give 46 + 1 + 20 = 67.
        int widht1 = Integer.parseInt(x.get(x.size() - 1).toString()) - minx;
        widht1 += 1;
        widht1 += 20;
        int height1 = Integer.parseInt(y.get(y.size() - 1).toString()) - miny;
        height1 += 1;
        height1 += 20;
        System.out.println("widht1 = " + widht1);
        System.out.println("height1 = " + height1);
        bmp = Bitmap.createBitmap(widht1, height1, Bitmap.Config.ARGB_8888);
        // Sets every pixel to 0, which is fully transparent in ARGB_8888, so only the drawn lines
        // are opaque.
        for (int i = 0; i < widht1; i++) {
            for (int j = 0; j < height1; j++) {
                bmp.setPixel(i, j, 0);
            }
        }
        Point startpoint = new Point();
        Point endpoint = new Point();
        Paint mypaint = new Paint();
        mypaint.setColor(Color.BLACK);
        mypaint.setStrokeWidth(2);
        Canvas os = new Canvas();
        os.setBitmap(bmp);

        // Unlike the first pass, this loop catches nothing, so a pair without a comma or with a
        // non-numeric part throws here.
        for (int i = 1; i < xyPairs.length-1; i++) {
            String xOri = xyPairs[i - 1];
            int comaAt = xyPairs[i - 1].indexOf(",");
            String ycordinate = xOri.substring(comaAt + 1);
            String xcordinate = xOri.substring(0, comaAt);
            if (Integer.parseInt(ycordinate) != 65535) {
                // Subtracting the minimum and adding 10 shifts the smallest coordinate to pixel
                // 10. For example, with minx 5, x = 5 maps to 10 and x = 50 maps to 55, which
                // leaves 10 pixels to the right edge at 66.
                startpoint.set(Integer.parseInt(xcordinate) + 10 - minx, Integer.parseInt(ycordinate) + 10 - miny);
                xOri = xyPairs[i];
                comaAt = xyPairs[i].indexOf(",");
                ycordinate = xOri.substring(comaAt + 1);
                xcordinate = xOri.substring(0, comaAt);
                if (Integer.parseInt(ycordinate) != 65535) {
                    endpoint.set(Integer.parseInt(xcordinate) + 10 - minx, Integer.parseInt(ycordinate) + 10 - miny);
                    os.drawLine(startpoint.x, startpoint.y, endpoint.x, endpoint.y, mypaint);
                }
            }


        }
        os.save();
        os.restore();
        return bmp;
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile1(String filename, String packageName, Context context){
        File mediaStorageDir = new File("" + context.getFilesDir());
        Log.d("FILE", "" + context.getFilesDir());
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename);
        return mediaFile;
    }

    /**
     * Shows a message under the app name with one "OK" button that only closes the dialog.
     */
    public static void showAlertDialog(Context context, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(errorMessage);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Returns {"order":[...]}, where each category gets its id, its name and a 1-based position
     * taken from the list order. For example, the third category gets category_order 3. An empty
     * list returns "" rather than an empty JSON object.
     */
    public static String processCategoryOrder(List<Category> dummyData) {

        if (dummyData.size() == 0) {
            return "";
        }
        JSONArray arr = new JSONArray();
        for (int i = 0; i < dummyData.size(); i++) {
            Map<String, Object> inventoryBioData = new HashMap<String, Object>();
            inventoryBioData.put("category_id", dummyData.get(i).getCategoryID());
            inventoryBioData.put("category_order", i+1);
            inventoryBioData.put("category_name", dummyData.get(i).getCategoryName());

            JSONObject json = new JSONObject(inventoryBioData);
            arr.put(json);
        }

        Map<String, Object> totalJSON = new HashMap<String, Object>();
        totalJSON.put("order", arr);
        JSONObject jsonObj = new JSONObject(totalJSON);
        Log.d("JSON", jsonObj.toString());
        return jsonObj.toString();
    }
}
