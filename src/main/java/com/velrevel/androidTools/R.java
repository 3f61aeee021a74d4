package com.velrevel.androidTools;

public final class R {
    public static final class attr {
        public static final int debugDraw=0x7f01003d;
        public static final int horizontalSpacing=0x7f01003a;
        public static final int flow_orientation=0x7f01003c;
        public static final int layout_horizontalSpacing=0x7f01003f;
        public static final int layout_newLine=0x7f01003e;
        public static final int layout_verticalSpacing=0x7f010040;
        public static final int verticalSpacing=0x7f01003b;
    }
    public static final class id {
        public static final int flow_horizontal=0x7f08001c;
        public static final int flow_vertical=0x7f08001d;
    }
    public static final class string {
        public static final int can_not_store_pictures=0x7f090036;
        public static final int dialog_error_message=0x7f090035;
        public static final int dialog_error_title=0x7f090034;
        public static final int no_public_storage=0x7f090037;
    };
    public static final class styleable {
        /** Attributes that can be used with a FlowLayout.
         */
        public static final int[] FlowLayout = {
            0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d
        };
        /** Attributes that can be used with a FlowLayout_LayoutParams.
         */
        public static final int[] FlowLayout_LayoutParams = {
            0x7f01003e, 0x7f01003f, 0x7f010040
        };
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        public static final int FlowLayout_LayoutParams_layout_newLine = 0;
        public static final int FlowLayout_LayoutParams_layout_verticalSpacing = 2;
        public static final int FlowLayout_debugDraw = 3;
        public static final int FlowLayout_flow_orientation = 2;
        public static final int FlowLayout_horizontalSpacing = 0;
        public static final int FlowLayout_verticalSpacing = 1;
    };
}
