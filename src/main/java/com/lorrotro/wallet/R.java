package com.lorrotro.wallet;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bc2_wallet_icon = 2131165263;
        public static int goldwallet_icon = 2131165291;
        public static int ic_notification = 2131165300;
    }

    public static final class style {
        private style() {}

        public static int Theme_BC2Wallet = 2131558666;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131689472;
    }
}
