// Stand-in for the vendor WebRTC build's ViEAndroidGLES20 (an OpenGL video surface): a plain SurfaceView
// that turns by the rotation the app asks for.
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViEAndroidGLES20 extends SurfaceView {

    public ViEAndroidGLES20(Context context) {
        super(context);
    }

    public void SetOpenGLRotation(int degrees) {
        setRotation(degrees);
    }
}
