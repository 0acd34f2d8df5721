package com.talririo.panorama;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * Uploads a picture into one GL texture, left bound on GL_TEXTURE_2D for the renderer to draw.
 * Runs on the GL thread.
 */
public class TextureLoader {
	private final int[]	mTexture	= new int[1];
	
	public void loadImage(Bitmap bitmap) {
		if (mTexture[0] == 0) {
			GLES20.glGenTextures(1, mTexture, 0);
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}
}
