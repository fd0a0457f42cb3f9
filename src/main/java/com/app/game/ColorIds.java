package com.app.game;

/**
 * 颜色资源 ID。
 */
public abstract class ColorIds {
    // 启动遮罩背景色
    public static int overlayColorRes = R.color.kaiji_overlay;
}
