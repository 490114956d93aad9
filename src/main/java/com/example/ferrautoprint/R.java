package com.example.ferrautoprint;

/**
 * Class R - Contiene las referencias a todos los recursos de la aplicación
 */
public final class R {
    
    private R() {}
    
    public static final class color {
        private color() {}
        
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502d9;
        public static int purple_500 = 0x7f0502da;
        public static int purple_700 = 0x7f0502db;
        public static int teal_200 = 0x7f0502e8;
        public static int teal_700 = 0x7f0502e9;
        public static int white = 0x7f0502ee;
    }
    
    public static final class drawable {
        private drawable() {}
        
        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
    }
    
    public static final class id {
        private id() {}
        
        public static int btnActivar = 0x7f080063;
        public static int etEmail = 0x7f0800b8;
        public static int etPassword = 0x7f0800b9;
        public static int listPrinters = 0x7f0800fa;
    }
    
    public static final class layout {
        private layout() {}
        
        public static int activity_activation = 0x7f0b001c;
        public static int activity_select_printer = 0x7f0b001d;
    }
    
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }
    
    public static final class string {
        private string() {}
        
        public static int app_name = 0x7f0f001c;
    }
    
    public static final class style {
        private style() {}
        
        public static int Theme_FerrautoPrint = 0x7f100222;
    }
    
    public static final class xml {
        private xml() {}
        
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
