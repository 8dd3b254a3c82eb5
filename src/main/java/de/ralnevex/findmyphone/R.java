package de.ralnevex.findmyphone;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034139;
        public static int ic_launcher_foreground = 2131034140;

        private drawable() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131558400;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_FindMyPhone = 2131427336;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {
        }
    }
}
