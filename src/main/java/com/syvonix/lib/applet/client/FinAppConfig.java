package com.syvonix.lib.applet.client;

import java.util.List;

/**
 * The app's configuration of the applet runtime: its stores (the first is the default), its user
 * and its UI choices.
 */
public class FinAppConfig {
    private List<FinStoreConfig> finStoreConfigs;
    private String userId;
    private boolean debugMode;
    private boolean disableTbs;
    private UIConfig uiConfig = new UIConfig();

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

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    /** Whether applets show in a floating window rather than full screen. */
    public boolean isFloatModel() {
        return uiConfig != null && uiConfig.floatWindowConfig != null && uiConfig.floatWindowConfig.floatMode;
    }

    public static class UIConfig {
        private boolean hideFavoriteMenu;
        /** 0 light, 1 dark, 2 following the system. */
        public Integer themeStyle;
        /** An ActivityInfo orientation for the runtime's screens; -3 leaves theirs. */
        public int commonUISupportOrientation = -3;
        public FloatWindowConfig floatWindowConfig;

        public boolean isHideFavoriteMenu() {
            return hideFavoriteMenu;
        }

        public void setHideFavoriteMenu(boolean hideFavoriteMenu) {
            this.hideFavoriteMenu = hideFavoriteMenu;
        }
    }

    public static class FloatWindowConfig {
        public boolean floatMode;
    }
}
