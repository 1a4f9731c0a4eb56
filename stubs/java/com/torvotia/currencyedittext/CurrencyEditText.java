package com.torvotia.currencyedittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Stand-in for the vendor's currency entry widget (only its R is in the tree), with the members the
 * app calls. The digits typed are the amount in minor units (typing 1234 shows 12.34); the text
 * shows that amount with two decimals in the widget's locale, and {@link #getRawValue()} gives it
 * back in minor units. The attributes allow_negative_values and decimal_digits are not read:
 * amounts are never negative and always have two decimals here.
 */
public class CurrencyEditText extends EditText {

    private Locale locale = Locale.getDefault();
    private long rawValue;
    private boolean formatting;

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                rawValue = digits.isEmpty() ? 0 : Long.parseLong(digits);
                if (!digits.isEmpty()) {
                    show();
                }
            }
        });
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        if (length() > 0) {
            show();
        }
    }

    /**
     * @param value the amount in minor units
     */
    public void setValue(long value) {
        rawValue = value;
        show();
    }

    /**
     * @return the amount shown, in minor units
     */
    public long getRawValue() {
        return rawValue;
    }

    private void show() {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        formatting = true;
        setText(format.format(rawValue / 100.0));
        formatting = false;
        setSelection(length());
    }
}
