/*
 * Runs ScannerActivity under Robolectric with a fake camera and a shadowed ImageReader that always
 * returns a QR image of CODE. The preview texture is handed over by hand, and the tests then check
 * three paths. A refused permission finishes without a result, and a granted camera opens a
 * session and returns the decoded text. An activity destroyed before its camera opens still closes
 * the camera once it does open. The slow hook stalls the activity's handler so that destroy lands
 * while the camera is still opening.
 */
package com.example.gs1laborator

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import android.view.TextureView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowLooper

private const val CODE = "(01)05940000000011(10)LOT9"
/**
 * Set by a test to the activity whose handler should be stalled. It is cleared after the first
 * surface is made, so later surfaces are not slowed.
 */
private var slow: ScannerActivity? = null

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScannerActivityTest.Frames::class])
class ScannerActivityTest {
    /** Robolectric's reader hands out images with no planes: this one, a QR code of [CODE]. */
    @Implements(ImageReader::class)
    class Frames : ShadowImageReader() {
        /**
         * Replaces the reader's image source, so every frame is the same QR picture.
         */
        @Implementation
        protected fun acquireLatestImage(): Image = object : Image() {
            // 640x480 luminance, rows padded to 704 bytes, the code drawn at (170, 90).
            val bits = QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, 300, 300)
            // Each byte is black (0) where the 300x300 QR has a set module and white (-1, that is
            // 0xFF) elsewhere, padding included. Index 704*90+170 gives x 0, y 0, the QR's
            // top-left module.
            val bytes = ByteArray(704 * 480) { val x = it % 704 - 170; val y = it / 704 - 90; if (x in 0..299 && y in 0..299 && bits[x, y]) 0 else -1 }
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 640
            override fun getHeight() = 480
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun close() = Unit
            // Only one plane, the luminance, is supplied, with pixel stride 1 and the padded row
            // stride.
            override fun getPlanes() = arrayOf(object : Plane() {
                override fun getRowStride() = 704
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            })
        }

        /** A camera slow to open: the scan thread of [slow] is held a while as its reader is made. */
        override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { slow?.handler?.post { Thread.sleep(500) }; slow = null }
    }

    /**
     * Reads a private field of the activity by name, through reflection.
     */
    private fun ScannerActivity.field(name: String) = ScannerActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Robolectric never makes the preview available: here it gets a texture, as on a device. */
    private fun ScannerActivity.preview() = (field("textureView") as TextureView).run {
        // Texture name 0 is enough here; only the listener call that follows matters.
        val texture = SurfaceTexture(0)
        setSurfaceTexture(texture)
        // Calling the listener directly starts the activity's preview path, as a real view would.
        surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 640, 480)
    }

    /**
     * Idling the main looper runs what the activity posted on creation and after the preview.
     */
    private fun start() = Robolectric.buildActivity(ScannerActivity::class.java).setup().get().apply { preview(); ShadowLooper.idleMainLooper() }

    /**
     * Grants CAMERA and registers camera "0", so the activity finds a camera to open.
     */
    private fun camera() = RuntimeEnvironment.getApplication().let {
        shadowOf(it).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(it.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    @Test
    fun refusedCameraFinishesWithNoResult() = with(start()) {
        // Answers the activity's own permission request with a denial.
        val request = shadowOf(this).lastRequestedPermission
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(isFinishing && shadowOf(this).resultIntent == null)
    }

    @Test
    fun grantedCameraOpensPreviewAndReturnsTheDecodedCode() {
        camera()
        // Drawing on the reader's surface posts a frame, so the reader's listener runs and the
        // shadow hands it the QR image.
        with(start()) {
            // The camera opens, then its session on the scan thread; then a frame reaches the reader.
            until { session != null }
            (field("reader") as ImageReader).surface.run { unlockCanvasAndPost(lockCanvas(null)) }
            until { isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
            assertEquals(CODE, shadowOf(this).resultIntent.getStringExtra(ScannerActivity.EXTRA_CODE))
        }
    }

    @Test
    fun leavingBeforeTheCameraOpensClosesItOnceOpen() {
        camera()
        // slow makes the first reader surface stall the activity's handler, so destroy runs while
        // the camera is still opening.
        Robolectric.buildActivity(ScannerActivity::class.java).setup().apply { get().run { slow = this; preview() } }.destroy()
        ShadowLooper.idleMainLooper()
        // Robolectric keeps every camera it creates in a private static set; exactly one must have
        // been opened.
        val device = (ShadowCameraManager::class.java.getDeclaredField("createdCameras").apply { isAccessible = true }.get(null) as Set<*>).single() as CameraDevice
        // A closed CameraDevice throws IllegalStateException from createCaptureRequest, so this
        // proves the late-opened camera was closed.
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
    }
}
