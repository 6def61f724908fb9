/*
 * Once the camera session is configured, it stores the session on ScannerActivity and starts a
 * repeating preview request that sends frames to both the on-screen surface and the ImageReader
 * used for decoding.
 */
package com.example.gs1laborator

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.view.Surface

internal class CaptureSessionCallback(
    private val activity: ScannerActivity,
    private val device: CameraDevice,
    private val preview: Surface,
    private val imageReader: ImageReader,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(capture: CameraCaptureSession) {
        // Stored first so that closeCamera in the activity can close this session.
        activity.session = capture
        capture.setRepeatingRequest(
            device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(preview)
                addTarget(imageReader.surface)
            }.build(),
            null,
            activity.handler,
        )
    }
    override fun onConfigureFailed(capture: CameraCaptureSession) = Unit
}
