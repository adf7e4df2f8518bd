package com.bradavan.ar.recognition;

import android.hardware.Camera;

import java.nio.ByteBuffer;

public interface ExternalComputerVisionProcessor {

	/**
	 * CameraManager passes the buffer's arrayOffset() as frameSize and always passes true for
	 * hasTrackedObjects.
	 */
	void ProcessImage(ByteBuffer frameDataBuffer, int frameSize, boolean hasTrackedObjects, int currentOrientation, Camera camera);

}
