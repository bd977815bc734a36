/*
 * Stores payment records locally in one SQLite table where every column is TEXT with a default of
 * ''. Callers insert a row from a string map, update or delete rows by payment_id, test whether an
 * id exists, and read rows back into Payment objects. addTransaction stamps each new row with the
 * device serial and the current local time. The readers map columns by position, so they depend on
 * the column order in onCreate, and amounts are kept as text and parsed to float when read.
 */
package com.app.tca.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.app.tca.models.Payment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this version makes onUpgrade drop and recreate the table, which discards every
     * stored payment.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "takecharge";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here is the index order that getAllTxn and fetchTxn read by; adding or
        // moving a column shifts those indices.
        String createPaymentTable = "CREATE TABLE tbl_payments(" +
                "merchant_id TEXT DEFAULT ''," +
                "user_id TEXT DEFAULT ''," +
                "signature_file TEXT DEFAULT ''," +
                "payment_id TEXT DEFAULT ''," +
                "tax_data TEXT DEFAULT ''," +
                "tip TEXT DEFAULT ''," +
                "tax TEXT DEFAULT ''," +
                "payment_checkout_type TEXT DEFAULT ''," +
                "payment_mode TEXT DEFAULT ''," +
                "nca TEXT DEFAULT ''," +
                "amount TEXT DEFAULT ''," +
                "total TEXT DEFAULT ''," +
                "payment_parent_id TEXT DEFAULT ''," +
                "sn TEXT DEFAULT ''," +
                "user_name TEXT DEFAULT ''," +
                "payment_reference TEXT DEFAULT ''," +
                "txn_id TEXT DEFAULT ''," +
                "payment_batchid TEXT DEFAULT ''," +
                "card_number TEXT DEFAULT ''," +
                "card_type TEXT DEFAULT ''," +
                "payment_method TEXT DEFAULT ''," +
                "status TEXT DEFAULT ''," +
                "product_details TEXT DEFAULT ''," +
                "terminal_type TEXT DEFAULT ''," +
                "tip_adjustment_enabled TEXT DEFAULT ''," +
                "saved_order_id TEXT DEFAULT ''," +
                "custom_ref TEXT DEFAULT ''," +
                "parent_id TEXT DEFAULT ''," +
                "payment_datetime TEXT DEFAULT ''" +
                ")";
        db.execSQL(createPaymentTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with its data instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS tbl_payments");
        onCreate(db);
    }

    /**
     * A key missing from the map gives null, which is stored as SQL NULL rather than the ''
     * default because the column is named explicitly.
     */
    public void addTransaction(HashMap<String,String> data){
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("merchant_id", data.get("merchant_id"));
        values.put("user_id", data.get("user_id"));
        values.put("signature_file", data.get("signature_file"));
        values.put("payment_id", data.get("payment_id"));
        values.put("tip", data.get("tip"));
        values.put("tax_data", data.get("tax_data"));
        values.put("tax", data.get("tax"));
        values.put("payment_checkout_type", data.get("payment_checkout_type"));
        values.put("payment_mode", data.get("payment_mode"));
        values.put("nca", data.get("nca"));
        values.put("amount", data.get("amount"));
        values.put("total", data.get("total"));
        values.put("payment_parent_id", data.get("payment_parent_id"));
        // getAllTxn and fetchTxn read parent_id last into the same parent id, so it holds the same value.
        values.put("parent_id", data.get("payment_parent_id"));
        // The device's Build.SERIAL fills sn, not a map value.
        values.put("sn", Build.SERIAL);
        values.put("user_name", data.get("user_name"));
        values.put("payment_reference", data.get("payment_reference"));
        values.put("txn_id", data.get("txn_id"));
        values.put("payment_batchid", data.get("payment_batchid"));
        values.put("card_number", data.get("card_number"));
        values.put("card_type", data.get("card_type"));
        values.put("payment_method", data.get("payment_method"));
        values.put("status", data.get("status"));
        values.put("product_details", data.get("product_details"));
        values.put("terminal_type", data.get("terminal_type"));
        values.put("tip_adjustment_enabled", data.get("tip_adjustment_enabled"));
        // custom_ref is not written here, so new rows keep the '' default.
        values.put("saved_order_id", data.get("saved_order_id"));

        // The timestamp uses the default time zone in yyyy-MM-dd HH:mm:ss form. This form sorts as
        // text in time order, and getAllTxn's ORDER BY payment_datetime DESC depends on that.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        String paymentDate = sdf.format(new Date());

        values.put("payment_datetime", paymentDate);

        // payment_id has no unique constraint, so inserting an id that already exists adds another
        // row.
        database.insert("tbl_payments", null, values);
        database.close();
    }

    /**
     * Returns true only when a row with this payment_id exists. With no match, moveToFirst fails
     * and reading column 0 throws, and the catch turns that into false.
     */
    public boolean isAvailableTxn(String id){
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query(
                "tbl_payments",
                new String[]{"payment_id"},
                "payment_id=?",
                new String[]{id},
                null, null, null, null
        );
        try{
            if(cursor != null){
                cursor.moveToFirst();
                if(id.equals(cursor.getString(0))){
                    cursor.close();
                    database.close();
                    return true;
                }
                else{
                    cursor.close();
                    database.close();
                    return false;
                }
            }else{
                database.close();
                return false;
            }
        }
        catch(Exception e){
            cursor.close();
            database.close();
            return false;
        }
    }

    /**
     * Rewrites the identifiers, card fields, status and method of every row whose payment_id
     * equals the map's payment_id. Returns how many rows changed, which is 0 when none match.
     * Amounts, tip and date keep their stored values.
     */
    public int updateTxn(HashMap<String,String> data){
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("payment_id", data.get("payment_id"));
        values.put("payment_reference", data.get("payment_reference"));
        values.put("txn_id", data.get("txn_id"));
        values.put("payment_batchid", data.get("payment_batchid"));
        values.put("user_name", data.get("user_name"));
        values.put("card_number", data.get("card_number"));
        values.put("card_type", data.get("card_type"));
        values.put("status",data.get("status"));
        values.put("payment_method", data.get("payment_method"));

        return database.update(
                "tbl_payments",
                values,
                "payment_id = ?",
                new String[]{data.get("payment_id")}
        );
    }

    /**
     * Removes every row with this payment_id; an unknown id removes nothing.
     */
    public void deleteTxn(String paymentID){
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete(
                "tbl_payments",
                "payment_id = ?",
                new String[]{paymentID}
        );
        database.close();
    }

    /**
     * Empties the table but keeps its schema.
     */
    public void deleteAllTxn(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from tbl_payments");
        db.close();
    }

    /**
     * Returns all payments newest first, or only those whose card_number contains search. For
     * search "4242" the pattern is %4242%, bound as an argument. An empty string means no filter.
     */
    public ArrayList<Payment> getAllTxn(String search){
        ArrayList<Payment> transactions = new ArrayList<>();
        String query;
        String[] queryArgs = null;
        if(search.equals("")){
            query = "select P.* from tbl_payments P ORDER BY P.payment_datetime DESC";
        }else{
            query = "select P.* from tbl_payments P WHERE P.card_number LIKE ? ORDER BY P.payment_datetime DESC";
            queryArgs = new String[]{"%" + search + "%"};
        }
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, queryArgs);
        Log.d("QUERY", query +" "+cursor.getCount());

        if (cursor != null){
            try {
                if (cursor.moveToFirst()){
                    do {
                        // Each row is parsed in its own try. A row whose tip, tax, nca, amount or
                        // total is not a number, such as the '' default, throws while parsing and
                        // is left out, and later rows are still read.
                        try {
                            Payment payment = new Payment();
                            payment.setMerchantID(cursor.getString(0));
                            payment.setUserID(cursor.getString(1));
                            payment.setSignature(cursor.getString(2));
                            payment.setPaymentID(cursor.getString(3));
                            payment.setTaxData(cursor.getString(4));
                            payment.setTip(Float.parseFloat(cursor.getString(5)));
                            payment.setTax(Float.parseFloat(cursor.getString(6)));
                            payment.setPaymentCheckoutType(cursor.getString(7));
                            payment.setPaymentMode(cursor.getString(8));
                            payment.setNca(Float.parseFloat(cursor.getString(9)));
                            payment.setPaymentAmount(Float.parseFloat(cursor.getString(10)));
                            payment.setTotal(Float.parseFloat(cursor.getString(11)));
                            // Column 12 (payment_parent_id) is set here and then overwritten by
                            // column 27 (parent_id). Column 14 (user_name) goes into the card
                            // name.
                            payment.setParentID(cursor.getString(12));
                            payment.setSn(cursor.getString(13));
                            payment.setCardName(cursor.getString(14));
                            payment.setPaymentReference(cursor.getString(15));
                            payment.setTxnID(cursor.getString(16));
                            payment.setBatchID(cursor.getString(17));
                            payment.setCardNumber(cursor.getString(18));
                            payment.setCardType(cursor.getString(19));
                            payment.setPaymentMethod(cursor.getString(20));
                            payment.setPaymentStatus(cursor.getString(21));
                            payment.setProductDetails(cursor.getString(22));
                            payment.setTerminalType(cursor.getString(23));
                            payment.setTipAdjustFlag(cursor.getString(24));
                            payment.setSavedOrderID(cursor.getString(25));
                            payment.setCustomReference(cursor.getString(26));
                            payment.setParentID(cursor.getString(27));
                            payment.setPaymentDateTime(cursor.getString(28));

                            transactions.add(payment);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }while (cursor.moveToNext());
                }
            } catch (Throwable e) {
            }
        }
        cursor.close();
        db.close();

        return transactions;
    }

    /**
     * Reads the row for payment_id into a Payment, and if several rows share the id, the first one
     * returned is used. The row must exist and its numeric columns must parse; otherwise the
     * cursor read or Float.parseFloat throws to the caller.
     */
    public Payment fetchTxn(String id){
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query(
                "tbl_payments",
                new String[]{"*"},
                "payment_id=?",
                new String[]{id},
                null, null, null, null
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        Payment payment = new Payment();

        payment.setMerchantID(cursor.getString(0));
        payment.setUserID(cursor.getString(1));
        payment.setSignature(cursor.getString(2));
        payment.setPaymentID(cursor.getString(3));
        payment.setTaxData(cursor.getString(4));
        payment.setTip(Float.parseFloat(cursor.getString(5)));
        payment.setTax(Float.parseFloat(cursor.getString(6)));
        payment.setPaymentCheckoutType(cursor.getString(7));
        payment.setPaymentMode(cursor.getString(8));
        payment.setNca(Float.parseFloat(cursor.getString(9)));
        payment.setPaymentAmount(Float.parseFloat(cursor.getString(10)));
        payment.setTotal(Float.parseFloat(cursor.getString(11)));
        payment.setParentID(cursor.getString(12));
        payment.setSn(cursor.getString(13));
        payment.setCardName(cursor.getString(14));
        payment.setPaymentReference(cursor.getString(15));
        payment.setTxnID(cursor.getString(16));
        payment.setBatchID(cursor.getString(17));
        payment.setCardNumber(cursor.getString(18));
        payment.setCardType(cursor.getString(19));
        payment.setPaymentMethod(cursor.getString(20));
        payment.setPaymentStatus(cursor.getString(21));
        payment.setProductDetails(cursor.getString(22));
        payment.setTerminalType(cursor.getString(23));
        payment.setTipAdjustFlag(cursor.getString(24));
        payment.setSavedOrderID(cursor.getString(25));
        payment.setCustomReference(cursor.getString(26));
        payment.setParentID(cursor.getString(27));
        payment.setPaymentDateTime(cursor.getString(28));

        cursor.close();
        database.close();
        return payment;
    }
}
