// Stand-in for Meizu push's PushNotificationBuilder: handed to onUpdateNotificationBuilder before
// a notification shows. The app sets nothing on it, so it has no members.
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {
}
