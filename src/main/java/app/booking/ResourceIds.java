/*
 * Collects integer resource IDs as compile-time constants, grouped by resource kind in nested
 * holder classes, plus styleable attribute arrays with matching index constants. Nothing here
 * computes anything: every member is a static final field with literal values, and every class has
 * a private constructor, so none can be instantiated. Constant int fields with literal values are
 * inlined into the classes that read them. A changed value therefore takes effect elsewhere only
 * after those classes are recompiled.
 */
package app.booking;

/**
 * Declared final with a private constructor, so it serves only as a namespace for the nested
 * holders.
 */
public final class ResourceIds {

    /**
     * The private constructor blocks instantiation, and each nested holder repeats the pattern.
     */
    private ResourceIds() {
    }

    /**
     * Attribute IDs; the Styleable arrays repeat three of these values each as literals, so a
     * change here must be mirrored there.
     */
    public static final class Attr {
        public static final int buttonSize = 2130903108;
        public static final int circleCrop = 2130903121;
        public static final int colorScheme = 2130903136;
        public static final int imageAspectRatio = 2130903209;
        public static final int imageAspectRatioAdjust = 2130903210;
        public static final int scopeUris = 2130903289;

        private Attr() {
        }
    }

    /**
     * Color resource IDs for button text in dark and light schemes, each with default, disabled,
     * focused and pressed variants, plus one tint.
     */
    public static final class Color {
        public static final int common_google_signin_btn_text_dark = 2131034179;
        public static final int common_google_signin_btn_text_dark_default = 2131034180;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034181;
        public static final int common_google_signin_btn_text_dark_focused = 2131034182;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034183;
        public static final int common_google_signin_btn_text_light = 2131034184;
        public static final int common_google_signin_btn_text_light_default = 2131034185;
        public static final int common_google_signin_btn_text_light_disabled = 2131034186;
        public static final int common_google_signin_btn_text_light_focused = 2131034187;
        public static final int common_google_signin_btn_text_light_pressed = 2131034188;
        public static final int common_google_signin_btn_tint = 2131034189;

        private Color() {
        }
    }

    /**
     * Drawable IDs for button images in icon and text forms, dark and light schemes, with their
     * focused, normal, background and disabled variants.
     */
    public static final class Drawable {
        public static final int common_full_open_on_phone = 2131165338;
        public static final int common_google_signin_btn_icon_dark = 2131165339;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165340;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165341;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165342;
        public static final int common_google_signin_btn_icon_disabled = 2131165343;
        public static final int common_google_signin_btn_icon_light = 2131165344;
        public static final int common_google_signin_btn_icon_light_focused = 2131165345;
        public static final int common_google_signin_btn_icon_light_normal = 2131165346;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165347;
        public static final int common_google_signin_btn_text_dark = 2131165348;
        public static final int common_google_signin_btn_text_dark_focused = 2131165349;
        public static final int common_google_signin_btn_text_dark_normal = 2131165350;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165351;
        public static final int common_google_signin_btn_text_disabled = 2131165352;
        public static final int common_google_signin_btn_text_light = 2131165353;
        public static final int common_google_signin_btn_text_light_focused = 2131165354;
        public static final int common_google_signin_btn_text_light_normal = 2131165355;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165356;
        public static final int googleg_disabled_color_18 = 2131165357;
        public static final int googleg_standard_color_18 = 2131165358;

        private Drawable() {
        }
    }

    /**
     * View and value IDs kept in one flat namespace, so each name can appear only once in this
     * class.
     */
    public static final class Id {
        public static final int adjust_height = 2131230749;
        public static final int adjust_width = 2131230750;
        public static final int auto = 2131230755;
        public static final int button = 2131230761;
        public static final int center = 2131230766;
        public static final int dark = 2131230800;
        public static final int icon_only = 2131230826;
        public static final int light = 2131230834;
        public static final int macText = 2131230839;
        public static final int none = 2131230847;
        public static final int normal = 2131230848;
        public static final int progressBar = 2131230855;
        public static final int radio = 2131230859;
        public static final int rssiText = 2131230874;
        public static final int standard = 2131230900;
        public static final int text = 2131230909;
        public static final int text2 = 2131230910;
        public static final int textView = 2131230913;
        public static final int textView2 = 2131230914;
        public static final int toggleButton = 2131230919;
        public static final int wide = 2131230928;
        public static final int wrap_content = 2131230930;

        private Id() {
        }
    }

    /**
     * Holds the ID of an integer resource, not the integer itself; reading the number means
     * resolving this ID through the app's resources.
     */
    public static final class Integers {
        public static final int google_play_services_version = 2131296260;

        private Integers() {
        }
    }

    /**
     * IDs of two layout resources; inflating either one means passing its ID to a LayoutInflater
     * or setContentView.
     */
    public static final class Layout {
        public static final int device_connection = 2131361828;
        public static final int scanned_device_row = 2131361855;

        private Layout() {
        }
    }

    /**
     * String resource IDs; the text is resolved from resources at run time, so localized values
     * can differ without any change to these constants.
     */
    public static final class Strings {
        public static final int common_google_play_services_enable_button = 2131492958;
        public static final int common_google_play_services_enable_text = 2131492959;
        public static final int common_google_play_services_enable_title = 2131492960;
        public static final int common_google_play_services_install_button = 2131492961;
        public static final int common_google_play_services_install_text = 2131492962;
        public static final int common_google_play_services_install_title = 2131492963;
        public static final int common_google_play_services_notification_ticker = 2131492965;
        public static final int common_google_play_services_unknown_issue = 2131492966;
        public static final int common_google_play_services_unsupported_text = 2131492967;
        public static final int common_google_play_services_update_button = 2131492968;
        public static final int common_google_play_services_update_text = 2131492969;
        public static final int common_google_play_services_update_title = 2131492970;
        public static final int common_google_play_services_updating_text = 2131492971;
        public static final int common_google_play_services_wear_update_text = 2131492972;
        public static final int common_open_on_phone = 2131492973;
        public static final int common_signin_button_text = 2131492974;
        public static final int common_signin_button_text_long = 2131492975;
        public static final int fcm_fallback_notification_channel_label = 2131492978;
        public static final int request_location_content = 2131492991;
        public static final int request_location_title = 2131492992;

        private Strings() {
        }
    }

    /**
     * Style IDs for places that expect a theme resource; as with the other holders, only the ID
     * lives here.
     */
    public static final class Theme {
        public static final int Theme_AppInvite_Preview = 2131558704;
        public static final int Theme_AppInvite_Preview_Base = 2131558705;

        private Theme() {
        }
    }

    /**
     * Each int[] lists attribute IDs in ascending order, and each index constant gives an
     * attribute's position in its array; e.g. SignInButton_colorScheme is 1 because
     * SignInButton[1] equals Attr.colorScheme. Reordering an array means renumbering its index
     * constants.
     */
    public static final class Styleable {
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        /**
         * Values equal Attr.circleCrop, Attr.imageAspectRatio and Attr.imageAspectRatioAdjust, in
         * the order of the three index constants above.
         */
        public static final int[] LoadingImageView = {2130903121, 2130903209, 2130903210};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        /**
         * Values equal Attr.buttonSize, Attr.colorScheme and Attr.scopeUris, matching indexes 0 to
         * 2.
         */
        public static final int[] SignInButton = {2130903108, 2130903136, 2130903289};

        private Styleable() {
        }
    }
}
