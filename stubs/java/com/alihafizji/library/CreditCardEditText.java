/*
 * Stand-in for CreditCardEditText (com.alihafizji.library), which the registry does not serve.
 * Only the members the app calls: an EditText for a card number that groups the digits with
 * spaces as they are typed (4-4-4-4, or 4-6-5 for American Express) and tells the card type
 * from the number's leading digits, named as the app's batch reports name them.
 */
package com.alihafizji.library;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CreditCardEditText extends AppCompatEditText {

    private static final int MAX_DIGITS = 19;

    private boolean formatting;
    private int deletedSpaceAt = -1;

    public CreditCardEditText(Context context) {
        this(context, null);
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A space deleted on its own takes the digit before it with it, as formatting
                // would put the space straight back.
                deletedSpaceAt = !formatting && count == 1 && after == 0 && s.charAt(start) == ' ' ? start : -1;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                if (deletedSpaceAt > 0) {
                    int digitAt = deletedSpaceAt - 1;
                    deletedSpaceAt = -1;
                    formatting = true;
                    s.delete(digitAt, digitAt + 1);
                    formatting = false;
                }
                String formatted = format(s.toString());
                if (!formatted.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                }
            }
        });
    }

    /**
     * The card type of the number typed so far: VISA, MASTERCARD, AMEX, DISCOVER, DINERCLUB,
     * JCB or ENROUTE, or null when the leading digits match none of them.
     */
    public String getTypeOfSelectedCreditCard() {
        return typeOf(digitsOf(getText() == null ? "" : getText().toString()));
    }

    private static String typeOf(String number) {
        if (number.startsWith("4")) {
            return "VISA";
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return "AMEX";
        }
        if (number.startsWith("2014") || number.startsWith("2149")) {
            return "ENROUTE";
        }
        int two = prefix(number, 2);
        int three = prefix(number, 3);
        int four = prefix(number, 4);
        int six = prefix(number, 6);
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MASTERCARD";
        }
        if (four == 6011 || two == 65 || (three >= 644 && three <= 649)
                || (six >= 622126 && six <= 622925)) {
            return "DISCOVER";
        }
        if ((three >= 300 && three <= 305) || two == 36 || two == 38 || two == 39) {
            return "DINERCLUB";
        }
        if (four >= 3528 && four <= 3589) {
            return "JCB";
        }
        return null;
    }

    private static int prefix(String number, int length) {
        return number.length() >= length ? Integer.parseInt(number.substring(0, length)) : -1;
    }

    private static String digitsOf(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    private static String format(String text) {
        String digits = digitsOf(text);
        if (digits.length() > MAX_DIGITS) {
            digits = digits.substring(0, MAX_DIGITS);
        }
        boolean amex = "AMEX".equals(typeOf(digits));
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            boolean groupStart = amex ? (i == 4 || i == 10) : (i > 0 && i % 4 == 0);
            if (groupStart) {
                formatted.append(' ');
            }
            formatted.append(digits.charAt(i));
        }
        return formatted.toString();
    }
}
