// Stand-in for Matisse's internal.entity.CaptureStrategy: where camera photos go and which FileProvider
// authority shares them.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
