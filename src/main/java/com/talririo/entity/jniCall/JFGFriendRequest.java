package com.talririo.entity.jniCall;

import java.io.Serializable;

/**
 * A friend request reported by the SDK.
 */
public class JFGFriendRequest implements Serializable {
}
