/*
 * Stand-in for PasscodeView (online.devliving:passcodeview), which the registry does not serve.
 * Only the members the app calls: a row of four digit boxes over a hidden EditText that holds
 * the digits. Text set by the app's own keypad, or typed after a tap on the row, goes through
 * the same watcher, which calls the PasscodeEntryListener once the fourth digit is in.
 */
package online.devliving.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasscodeView extends LinearLayout {

    public interface PasscodeEntryListener {
        void onPasscodeEntered(String passcode);
    }

    private static final int DIGIT_COUNT = 4;

    private final EditText editText;
    private final TextView[] digitViews = new TextView[DIGIT_COUNT];
    private PasscodeEntryListener listener;
    private String lastText = "";

    public PasscodeView(Context context) {
        this(context, null);
    }

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;

        for (int i = 0; i < DIGIT_COUNT; i++) {
            TextView digit = new TextView(context);
            digit.setGravity(Gravity.CENTER);
            digit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            digit.setTextColor(Color.DKGRAY);
            GradientDrawable box = new GradientDrawable();
            box.setColor(Color.WHITE);
            box.setStroke((int) (2 * density), Color.GRAY);
            box.setCornerRadius(4 * density);
            digit.setBackground(box);
            LayoutParams params = new LayoutParams((int) (44 * density), (int) (52 * density));
            params.setMargins((int) (6 * density), 0, (int) (6 * density), 0);
            addView(digit, params);
            digitViews[i] = digit;
        }

        // Holds the digits; it takes no room and shows nothing, and gets focus only on a tap.
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DIGIT_COUNT)});
        editText.setCursorVisible(false);
        editText.setBackground(null);
        editText.setAlpha(0f);
        editText.setFocusable(false);
        addView(editText, new LayoutParams(1, 1));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                showDigits(text);
                boolean complete = text.length() == DIGIT_COUNT && !text.equals(lastText);
                lastText = text;
                if (complete && listener != null) {
                    listener.onPasscodeEntered(text);
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public void setPasscodeEntryListener(PasscodeEntryListener listener) {
        this.listener = listener;
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    private void showDigits(String text) {
        for (int i = 0; i < DIGIT_COUNT; i++) {
            digitViews[i].setText(i < text.length() ? "\u25CF" : "");
        }
    }
}
