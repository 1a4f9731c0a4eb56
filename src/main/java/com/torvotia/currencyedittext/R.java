package com.torvotia.currencyedittext;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int allow_negative_values = 2130903081;
        public static int decimal_digits = 2130903147;

        private attr() {
        }
    }

    public static final class string {
        public static int app_name = 2131689512;

        private string() {
        }
    }

    public static final class styleable {
        public static int[] CurrencyEditText = new int[]{2130903081, 2130903147};
        public static int CurrencyEditText_allow_negative_values = 0;
        public static int CurrencyEditText_decimal_digits = 1;

        private styleable() {
        }
    }
}
