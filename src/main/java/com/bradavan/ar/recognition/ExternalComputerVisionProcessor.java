package com.bradavan.ar.recognition;

import android.hardware.Camera;

import java.nio.ByteBuffer;

public interface ExternalComputerVisionProcessor {

	/**
	 * CameraManager passes the buffer's arrayOffset() as offset and always passes true for
	 * hasTrackedObjects.
	 */
	void ProcessImage(ByteBuffer frameDataBuffer, int offset, boolean hasTrackedObjects, int currentOrientation, Camera camera);

}
