/*
 * A full-screen barcode scanner that returns the first decoded code to its caller. Once the
 * TextureView surface and the camera permission are both present, openWhenReady starts a scan
 * thread, an ImageReader and the first listed camera, and CaptureSessionCallback streams frames to
 * both surfaces. Each frame's luminance plane goes through ZXing on the scan thread. The first
 * success returns RESULT_OK with the text under EXTRA_CODE, and closeCamera tears everything down.
 */
package com.example.gs1laborator

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class ScannerActivity : ComponentActivity() {
    companion object {
        /**
         * Intent extra key under which the decoded text is returned.
         */
        const val EXTRA_CODE = "code"
    }

    /**
     * Set on the first successful decode; after that, openWhenReady does nothing and later frames
     * are closed unread.
     */
    private var finished = false
    /**
     * One reader is reused for all frames; the hints limit it to five symbologies and ask for the
     * slower, more thorough search.
     */
    private val decoder = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.CODE_128,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
            ),
            DecodeHintType.TRY_HARDER to true,
        ))
    }
    /**
     * Registered as a property initializer so it exists before the activity starts; a denial
     * finishes the screen with the default cancelled result.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openWhenReady() else finish()
    }
    private lateinit var textureView: TextureView
    private var camera: CameraDevice? = null
    internal var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var thread: HandlerThread? = null
    /**
     * Looper of the scan thread; the image listener and the capture session callbacks run on it.
     */
    internal var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        textureView = TextureView(this)
        setContentView(FrameLayout(this).apply {
            addView(textureView)
            addView(TextView(this@ScannerActivity).apply {
                text = "Îndreptați camera spre cod"
                setTextColor(Color.WHITE)
                setBackgroundColor(0x88000000.toInt())
                gravity = Gravity.CENTER
                setPadding(24, 24, 24, 24)
            }, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ))
        })
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = openWhenReady()
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
            // Returning true lets the TextureView release the SurfaceTexture itself once the
            // camera is closed.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                closeCamera()
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
        }
        if (textureView.isAvailable) openWhenReady()
    }

    @Suppress("MagicNumber")
    private fun openWhenReady() {
        // Called from onCreate, the surface callback and the permission result, so each
        // precondition is rechecked here.
        if (!textureView.isAvailable || finished) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.CAMERA)
            return
        }
        if (camera != null) return
        thread = HandlerThread("scan").apply { start() }
        handler = Handler(thread!!.looper)
        val manager = getSystemService(CAMERA_SERVICE) as CameraManager
        val id = manager.cameraIdList.firstOrNull() ?: return
        // 640x480 YUV frames, at most 2 held at once; acquireLatestImage drops older ones, so
        // decoding works on the newest frame.
        val imageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2)
        reader = imageReader
        imageReader.setOnImageAvailableListener({ source ->
            source.acquireLatestImage()?.let(::decode)
        }, handler)
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                // Left while opening, the screen has closed its reader: the late device closes.
                if (reader !== imageReader) return device.close()
                camera = device
                textureView.surfaceTexture?.setDefaultBufferSize(640, 480)
                val preview = Surface(textureView.surfaceTexture)
                // Both targets are listed here because the repeating request in
                // CaptureSessionCallback may only target surfaces of this session.
                device.createCaptureSession(
                    listOf(preview, imageReader.surface),
                    CaptureSessionCallback(this@ScannerActivity, device, preview, imageReader),
                    handler,
                )
            }
            override fun onDisconnected(device: CameraDevice) = device.close()
            override fun onError(device: CameraDevice, error: Int) = device.close()
            // On the main thread, as closeCamera, whose quit of the scan thread would drop these.
        }, null)
    }

    /**
     * Runs on the scan thread for each acquired frame; the image is closed on every path so the
     * reader can supply more.
     */
    private fun decode(image: Image) {
        if (finished) {
            image.close()
            return
        }
        try {
            val width = image.width
            val height = image.height
            val plane = image.planes[0]
            val buffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            var offset = 0
            // Copy the luminance plane into a tightly packed buffer, dropping row and pixel padding
            val data = ByteArray(width * height)
            for (row in 0 until height) {
                for (col in 0 until width) {
                    // With rowStride 704 and pixelStride 1, row 1 col 2 reads byte 706 and writes
                    // data index 642 (1*640+2).
                    data[offset++] = buffer.get(row * rowStride + col * pixelStride)
                }
            }
            // Uses the whole frame as the crop (left 0, top 0, full size), not mirrored.
            val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
            val result = decoder.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            // Set here on the scan thread, so frames that arrive before finish takes effect are
            // dropped at the top of decode.
            finished = true
            runOnUiThread {
                // putExtra returns the launching intent, which is reused as the result.
                setResult(RESULT_OK, intent.putExtra(EXTRA_CODE, result.text))
                finish()
            }
        } catch (e: NotFoundException) {
            // No code was found in this frame; reset clears the reader's state before the next
            // frame.
            decoder.reset()
        } catch (e: Exception) {
            decoder.reset()
        } finally {
            image.close()
        }
    }

    override fun onDestroy() {
        closeCamera()
        super.onDestroy()
    }

    /**
     * Closes the session, the device, the reader and then the thread; quitSafely lets messages
     * already due run first. Clearing the fields lets openWhenReady reopen the camera and lets a
     * pending onOpened see a changed reader.
     */
    private fun closeCamera() {
        session?.close()
        camera?.close()
        reader?.close()
        thread?.quitSafely()
        session = null
        camera = null
        reader = null
        thread = null
    }
}
