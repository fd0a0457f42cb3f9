/*
 * Exposes the notification icon drawable ID as a static field.
 */
package com.app.game;

/**
 * 杂项资源 ID。
 */
public abstract class MiscResIds {
    public static int notificationIconRes = R.drawable.kaiji_notification_icon;
}
