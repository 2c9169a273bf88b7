package be.ralrilix.eid_viewer;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int mybutton=0x7f020001;
        public static final int reader=0x7f020002;
    }
    public static final class id {
        public static final int action_settings=0x7f080002;
        public static final int button=0x7f080000;
        public static final int certData=0x7f080003;
        public static final int imageView=0x7f080001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f060000;
        public static final int address=0x7f060001;
        public static final int app_name=0x7f060002;
        public static final int description=0x7f060003;
        public static final int first_name=0x7f060004;
        public static final int last_name=0x7f060005;
        public static final int read_eid=0x7f060006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
