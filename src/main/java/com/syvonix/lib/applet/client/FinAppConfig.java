package com.syvonix.lib.applet.client;

import com.syvonix.lib.applet.R;

import java.util.List;
import java.util.Map;

/**
 * The app's configuration of the applet runtime: its stores (the first is the default), its user
 * and its UI choices.
 */
public class FinAppConfig {
    /**
     * The first entry is the default store that [AppletApiManager.startApplet] uses, so it must
     * not be empty.
     */
    private List<FinStoreConfig> finStoreConfigs;
    private String userId;
    private boolean debugMode;
    private boolean disableTbs;
    /**
     * Starts non-null and has no setter here; [isFloatMode] still allows for null.
     */
    private UIConfig uiConfig = new UIConfig();
    /** A ScopeDialogCustomHandler subclass that changes the authorization sheet; null for none. */
    private String scopeDialogCustomHandlerClass;
    /** 1 shows an applet's stated purpose of a scope as written, otherwise introduced as the developer's. */
    private int authDescStrategy;
    /** An IAuthInfoHandler that writes the authorization notice and takes its document links; null for none. */
    private String authInfoHandlerClass;
    /** Headers of every applet download; the applet's own override them. */
    private Map<String, String> header;
    private boolean ignoreWebviewCertAuth;
    /** The class name of the app's {@link com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler}. */
    private String netWorkRequestHandlerClass;
    /** Where the J2V8 runtime's archives lie, one per CPU ABI (`<abi>.zip`); ends in a separator. */
    private String j2v8DownloadUrl;

    /**
     * All other settings keep their defaults: false, 0 or null, with orientation -3.
     */
    public FinAppConfig(List<FinStoreConfig> finStoreConfigs, String userId) {
        this.finStoreConfigs = finStoreConfigs;
        this.userId = userId;
    }

    public List<FinStoreConfig> getFinStoreConfigs() {
        return finStoreConfigs;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Each applet start reads the id anew, so a change applies to later starts.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDisableTbs() {
        return disableTbs;
    }

    public void setDisableTbs(boolean disableTbs) {
        this.disableTbs = disableTbs;
    }

    /**
     * Null until set, meaning no extra headers.
     */
    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    /** Whether applet downloads accept any certificate. */
    public boolean isIgnoreWebviewCertAuth() {
        return ignoreWebviewCertAuth;
    }

    public void setIgnoreWebviewCertAuth(boolean ignoreWebviewCertAuth) {
        this.ignoreWebviewCertAuth = ignoreWebviewCertAuth;
    }

    public String getNetWorkRequestHandlerClass() {
        return netWorkRequestHandlerClass;
    }

    public void setNetWorkRequestHandlerClass(String netWorkRequestHandlerClass) {
        this.netWorkRequestHandlerClass = netWorkRequestHandlerClass;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public String getScopeDialogCustomHandlerClass() {
        return scopeDialogCustomHandlerClass;
    }

    public void setScopeDialogCustomHandlerClass(String scopeDialogCustomHandlerClass) {
        this.scopeDialogCustomHandlerClass = scopeDialogCustomHandlerClass;
    }

    public int getAuthDescStrategy() {
        return authDescStrategy;
    }

    /**
     * Any value but 1, including the default 0, gives the introduced form.
     */
    public void setAuthDescStrategy(int authDescStrategy) {
        this.authDescStrategy = authDescStrategy;
    }

    public String getAuthInfoHandlerClass() {
        return authInfoHandlerClass;
    }

    public void setAuthInfoHandlerClass(String authInfoHandlerClass) {
        this.authInfoHandlerClass = authInfoHandlerClass;
    }

    public String getJ2v8DownloadUrl() {
        return j2v8DownloadUrl;
    }

    public void setJ2v8DownloadUrl(String j2v8DownloadUrl) {
        this.j2v8DownloadUrl = j2v8DownloadUrl;
    }

    /** Whether applets show in a floating window rather than full screen. */
    public boolean isFloatMode() {
        // False when the UI or float window configuration is missing.
        return uiConfig != null && uiConfig.floatWindowConfig != null && uiConfig.floatWindowConfig.floatMode;
    }

    public static class UIConfig {
        private boolean hideFavoriteMenu;
        private boolean hideFeedbackAndComplaints;
        /** 0 light, 1 dark, 2 following the system. */
        public Integer themeStyle;
        /** An ActivityInfo orientation for the runtime's screens; -3 leaves theirs. */
        public int commonUISupportOrientation = -3;
        /**
         * Null means full screen, as in [isFloatMode].
         */
        public FloatWindowConfig floatWindowConfig;
        /** The authorization sheet's look; null for the defaults. */
        public AuthViewConfig authViewConfig;

        public boolean isHideFavoriteMenu() {
            return hideFavoriteMenu;
        }

        public void setHideFavoriteMenu(boolean hideFavoriteMenu) {
            this.hideFavoriteMenu = hideFavoriteMenu;
        }

        public boolean isHideFeedbackAndComplaints() {
            return hideFeedbackAndComplaints;
        }

        public void setHideFeedbackAndComplaints(boolean hideFeedbackAndComplaints) {
            this.hideFeedbackAndComplaints = hideFeedbackAndComplaints;
        }

        /** The authorization sheet's look, light and dark: text sizes in sp, colours as ARGB, images as drawable ids. */
        public static class AuthViewConfig {
            /**
             * Sizes in sp.
             */
            public float appletNameTextSize = 16;
            public float authorizeTitleTextSize = 17;
            public float authorizeDescriptionTextSize = 14;
            public float agreementTitleTextSize = 17;
            public float agreementDescriptionTextSize = 14;
            /**
             * A hex literal with an FF alpha fits an int as a negative value; 0xFF222222 is an
             * opaque dark grey.
             */
            public int appletNameDarkColor = 0xFFD0D0D0;
            public int appletNameLightColor = 0xFF222222;
            public int authorizeTitleDarkColor = 0xFFEEEEEE;
            public int authorizeTitleLightColor = 0xFF222222;
            public int authorizeDescriptionDarkColor = 0xFF999999;
            public int authorizeDescriptionLightColor = 0xFF888888;
            public int agreementTitleDarkColor = 0xFFEEEEEE;
            public int agreementTitleLightColor = 0xFF222222;
            public int agreementDescriptionDarkColor = 0xFFBBBBBB;
            public int agreementDescriptionLightColor = 0xFF555555;
            public int linkDarkColor = 0xFF7AA7FF;
            public int linkLightColor = 0xFF4285F4;
            /**
             * Drawable ids from this library; put the app's own ids here to change the images.
             */
            public int agreementDarkImage = R.drawable.fin_applet_scope_info_dark;
            public int agreementLightImage = R.drawable.fin_applet_scope_info;
            public int authorizeSelectedDarkImage = R.drawable.fin_applet_scope_selected_dark;
            public int authorizeSelectedLightImage = R.drawable.fin_applet_scope_selected;
            /**
             * Arguments: radius, normal and pressed background, normal and pressed border, normal
             * and pressed text. Here the borders match the backgrounds.
             */
            public AuthButtonConfig rejectButtonDarkConfig = new AuthButtonConfig(4, 0xFF333333, 0xFF444444, 0xFF333333, 0xFF444444, 0xFF7AA7FF, 0xFF5D8FE8);
            public AuthButtonConfig rejectButtonLightConfig = new AuthButtonConfig(4, 0xFFF2F2F2, 0xFFD9D9D9, 0xFFF2F2F2, 0xFFD9D9D9, 0xFF4285F4, 0xFF3B77DB);
            /**
             * The dark and light allow buttons have the same values.
             */
            public AuthButtonConfig allowButtonDarkConfig = new AuthButtonConfig(4, 0xFF4285F4, 0xFF3B77DB, 0xFF4285F4, 0xFF3B77DB, 0xFFFFFFFF, 0xFFEEEEEE);
            public AuthButtonConfig allowButtonLightConfig = new AuthButtonConfig(4, 0xFF4285F4, 0xFF3B77DB, 0xFF4285F4, 0xFF3B77DB, 0xFFFFFFFF, 0xFFEEEEEE);

            /** A button's corner radius in dp and its colours, normal and pressed. */
            public static class AuthButtonConfig {
                /**
                 * In dp.
                 */
                public float cornerRadius;
                public int normalBackgroundColor;
                public int pressedBackgroundColor;
                public int normalBorderColor;
                public int pressedBorderColor;
                public int normalTextColor;
                public int pressedTextColor;

                public AuthButtonConfig(float cornerRadius, int normalBackgroundColor, int pressedBackgroundColor, int normalBorderColor,
                                        int pressedBorderColor, int normalTextColor, int pressedTextColor) {
                    this.cornerRadius = cornerRadius;
                    this.normalBackgroundColor = normalBackgroundColor;
                    this.pressedBackgroundColor = pressedBackgroundColor;
                    this.normalBorderColor = normalBorderColor;
                    this.pressedBorderColor = pressedBorderColor;
                    this.normalTextColor = normalTextColor;
                    this.pressedTextColor = pressedTextColor;
                }
            }
        }
    }

    public static class FloatWindowConfig {
        /**
         * False by default, meaning full screen.
         */
        public boolean floatMode;
    }
}
