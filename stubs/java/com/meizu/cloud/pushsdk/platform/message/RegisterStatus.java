// Stand-in for Meizu push's RegisterStatus: sent as the Serializable extra "status" to the matching
// MzPushMessageReceiver callback. The app reads none of its fields, so it has none.
package com.meizu.cloud.pushsdk.platform.message;

import java.io.Serializable;

public class RegisterStatus implements Serializable {
}
