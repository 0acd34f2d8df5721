package com.talririo.panorama;

/**
 * Asked before each frame of a Panoramic720View is drawn; a result above 0 means a new texture is
 * ready and the view refreshes it.
 */
public interface GLRenderCallback {
	int onGLDrawFrame();
}
