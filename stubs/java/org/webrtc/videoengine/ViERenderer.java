// Stand-in for the WebRTC video engine's ViERenderer: makes the view the SDK renders remote video into.
// No native renderer here, so the view stays a plain surface.
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {

    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        return useOpenGLES2 ? new ViEAndroidGLES20(context) : new SurfaceView(context);
    }
}
