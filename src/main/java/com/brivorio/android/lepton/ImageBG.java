package com.brivorio.android.lepton;

/**
 * The image or video background; only its material's name is used in this build.
 */
public class ImageBG {
	public static final String VIDEO_BG_MAT = "VideoBGMaterial";
}
