package com.talririo.entity.jniCall;

import java.io.Serializable;

/**
 * Server configuration reported by the SDK.
 */
public class JFGServerCfg implements Serializable {
}
