package com.talririo.panorama;

/**
 * The fisheye camera's picture for a 360 view: the image circle's centre (cx, cy) and radius r,
 * the image size w x h, and the lens's field of view in degrees.
 */
public class CameraParam {
	public int	cx;
	public int	cy;
	public int	r;
	public int	w;
	public int	h;
	public int	fov;
	
	@Override
	public String toString() {
		return "CameraParam{cx=" + cx + ", cy=" + cy + ", r=" + r + ", w=" + w + ", h=" + h + ", fov=" + fov + "}";
	}
}
