package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int keylines = 2130969155;

        public static int statusBarBackground = 2130969554;

        public static int coordinatorLayoutStyle = 2130968888;

        public static int layout_behavior = 2130969172;

        public static int layout_anchor = 2130969170;

        public static int layout_keyline = 2130969232;

        public static int layout_anchorGravity = 2130969171;

        public static int layout_insetEdge = 2130969231;

        public static int layout_dodgeInsetEdges = 2130969221;

        private attr() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = new int[]{2130969155, 2130969554};

        public static int CoordinatorLayout_keylines = 0;

        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = new int[]{16842931, 2130969170, 2130969171, 2130969172, 2130969221, 2130969231, 2130969232};

        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

        public static int CoordinatorLayout_Layout_layout_anchor = 1;

        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

        public static int CoordinatorLayout_Layout_layout_behavior = 3;

        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }

    public static final class id {
        public static int none = 2131362211;

        public static int bottom = 2131361902;

        public static int top = 2131362381;

        public static int right = 2131362249;

        public static int left = 2131362129;

        public static int start = 2131362319;

        public static int end = 2131361996;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131952731;

        private style() {
        }
    }
}
