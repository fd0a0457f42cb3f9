/*
 * Application startup: when the package name contains ".share" it initializes AdjustManager with
 * the token and environment constants; FirebaseBootstrap is initialized on every launch.
 */
package com.app.game;

import android.app.Application;

import app.integration.AdjustManager;
import app.integration.FirebaseBootstrap;

/**
 * Application 入口。package 名含 .share 时初始化 AdjustManager。
 */
public class GlobalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String pkg = getPackageName();
        if (pkg != null && pkg.contains(".share")) {
            AdjustManager.getInstance().init(this, ADJUST_APP_TOKEN_SHARE, ADJUST_ENV_SANDBOX);
        }
        FirebaseBootstrap.init(this);
    }

    private static final String ADJUST_APP_TOKEN_SHARE = "YOUR_APP_TOKEN";
    private static final boolean ADJUST_ENV_SANDBOX = false;
}
