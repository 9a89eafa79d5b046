package com.obbetro.volleyenhanced;

public final class R {
    public static final class attr {
        public static final int animate_changes = 2130772156;
        public static final int default_image = 2130772154;
        public static final int error_image = 2130772155;
        public static final int in_animation = 2130772157;
        public static final int out_animation = 2130772158;
    }

    public static final class styleable {
        public static final int AnimateImageView_animate_changes = 0;
        public static final int AnimateImageView_in_animation = 1;
        public static final int AnimateImageView_out_animation = 2;
        public static final int[] AnimateImageView = {R.attr.animate_changes, R.attr.in_animation, R.attr.out_animation};
        public static final int NetworkImageView_default_image = 0;
        public static final int NetworkImageView_error_image = 1;
        public static final int[] NetworkImageView = {R.attr.default_image, R.attr.error_image};
    }
}
