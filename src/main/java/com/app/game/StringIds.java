package com.app.game;

/**
 * 字符串资源 ID。
 */
public abstract class StringIds {
    // 应用标题
    public static int appTitleRes = R.string.app_title;
    // 正式环境远程配置地址
    public static int defaultServerUrlRes = R.string.kaiji_server_url;
    // 测试环境远程配置地址
    public static int devServerUrlRes = R.string.kaiji_dev_server_url;
}
