// Stand-in for MobTech's MobApplication, the Application base that starts the Mob SDKs; the Mob
// stand-ins (SMSSDK, OnekeyShare) need no start-up, so it is a plain Application.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
