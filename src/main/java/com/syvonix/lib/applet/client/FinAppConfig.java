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

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public static class UIConfig {
        private boolean hideFavoriteMenu;

        public boolean isHideFavoriteMenu() {
            return hideFavoriteMenu;
        }

        public void setHideFavoriteMenu(boolean hideFavoriteMenu) {
            this.hideFavoriteMenu = hideFavoriteMenu;
        }
    }
}
