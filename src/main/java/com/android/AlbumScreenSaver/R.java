package com.android.AlbumScreenSaver;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int screen1=0x7f020001;
        public static final int screen2=0x7f020002;
        public static final int screen3=0x7f020003;
        public static final int screen4=0x7f020004;
        public static final int screen5=0x7f020005;
    }
    public static final class id {
        public static final int mImageView=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
