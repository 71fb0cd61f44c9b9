/*
 * Works as a short-lived proxy that picks or captures files and returns the resulting URIs through
 * callbacks stored in its companion object. The caller sets filePathCallback or filePathCallbackL,
 * along with capture and acceptType, before starting it. onCreate asks for camera and storage
 * permission. requestPermissionSuccessBack launches a capture or content chooser, and
 * requestPermissionFailBack reports a cancel. onActivityResult delivers to whichever callback is
 * set, clears it and finishes, and mCapturedImageURI carries the camera output location from
 * intent creation to result handling.
 */
package earth.oneclick.webview

import android.Manifest
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import earth.oneclick.AngApplication
import earth.oneclick.log.L
import earth.oneclick.ui.BaseActivity
import earth.oneclick.util.FileManager
import earth.oneclick.util.MiscUtils
import earth.oneclick.util.UIUtils
import earth.oneclick.util.UtilException

class FileChooserProxyActivity : BaseActivity() {
    private var mCapturedImageURI: Uri? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissionIfNotExist(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), null)
    }

    override fun requestPermissionSuccessBack(callBackParams: Any?) {
        super.requestPermissionSuccessBack(callBackParams)
        try {
            if (capture) {
                if (acceptType.size == 1) {
                    if (IMAGE_MIME_TYPE == acceptType[0]) {
                        // 只有指定文件类型为图片才弹出相机
                        startActivityForResult(Intent.createChooser(createImageCaptureIntent(), "请选择"), REQUEST_SELECT_FILE)
                        return
                    } else if (VIDEO_MIME_TYPE == acceptType[0]) {
                        startActivityForResult(Intent.createChooser(createVideoCaptureIntent(), "请选择"), REQUEST_SELECT_FILE)
                        return
                    } else if (AUDIO_MIME_TYPE == acceptType[0]) {
                        startActivityForResult(Intent.createChooser(createAudioCaptureIntent(), "请选择"), REQUEST_SELECT_FILE)
                        return
                    }
                }
            }
            val intent = Intent()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent.action = Intent.ACTION_GET_CONTENT
            } else {
                intent.action = Intent.ACTION_GET_CONTENT
                intent.addCategory(Intent.CATEGORY_OPENABLE)
            }
            if (acceptType.size == 1 && !TextUtils.isEmpty(acceptType[0])) {
                intent.type = acceptType[0].toLowerCase()
            } else {
                intent.type = "*/*"
            }
            val chooserIntent = Intent.createChooser(intent, "请选择")
            // Capture apps are listed next to the content pickers, and building them also replaces
            // mCapturedImageURI.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, createExtraIntent())
            startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
        } catch (ex: ActivityNotFoundException) {
            filePathCallback = null
            UIUtils.showToast("文件打开失败")
            L.error(ex)
        }
    }

    public override fun requestPermissionFailBack(refused: Array<String>) {
        super.requestPermissionFailBack(refused)
        // Routed through onActivityResult so that a pending callback receives null and is cleared.
        onActivityResult(REQUEST_SELECT_FILE, RESULT_CANCELED, null)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_FILE) {
            // The array callback takes precedence, and a result for any request code still
            // finishes the activity.
            if (filePathCallbackL != null) {
                onActivityResultAboveL(resultCode, data)
            } else if (filePathCallback != null) {
                var result: Uri? = null
                // On success the returned data URI is used, or the camera output URI if there is
                // none. A cancel passes null.
                if (resultCode == RESULT_OK) {
                    result = data?.data
                    if (result == null) {
                        result = mCapturedImageURI
                    }
                }
                filePathCallback!!.onReceiveValue(result)
                filePathCallback = null
            }
        }
        finish()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun onActivityResultAboveL(resultCode: Int, data: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri>? = null
            // If no intent comes back, the result is the camera URI when one was made. Clip data
            // gives one URI per item, so two picked files give an array of two. Otherwise the data
            // string is parsed, falling back to the camera URI. A cancel leaves results null.
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    results = mCapturedImageURI?.let { arrayOf(it) }
                } else {
                    val dataString = data.dataString
                    val clipData = data.clipData
                    if (clipData != null) {
                        val indices = 0 until clipData.itemCount
                        val list = indices.mapTo(ArrayList<android.content.ClipData.Item>()) { clipData.getItemAt(it) }
                        results = list.map {
                            it.uri
                        }.toTypedArray()
                    } else {
                        results = if (dataString != null) arrayOf(Uri.parse(dataString)) else mCapturedImageURI?.let { arrayOf(it) }
                    }
                }
            }
            if (results != null) {
                for (uri in results) {
                    // Read access to each URI is granted to the id from
                    // MiscUtils.getApplicationId. A UtilException is logged and the loop moves on
                    // to the next URI.
                    try {
                        grantUriPermission(MiscUtils.getApplicationId(this), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (e: UtilException) {
                        L.error(e)
                    }
                }
            }
            filePathCallbackL!!.onReceiveValue(results)
            filePathCallbackL = null
        }
    }

    private fun createExtraIntent(): Array<Parcelable> {
        // A single recognised type offers only its matching capture intent, and anything else
        // offers all three.
        if (acceptType.size == 1) {
            if (IMAGE_MIME_TYPE == acceptType[0]) {
                return arrayOf(createImageCaptureIntent())
            } else if (VIDEO_MIME_TYPE == acceptType[0]) {
                return arrayOf(createVideoCaptureIntent())
            } else if (AUDIO_MIME_TYPE == acceptType[0]) {
                return arrayOf(createAudioCaptureIntent())
            }
        }
        return arrayOf(createImageCaptureIntent(), createVideoCaptureIntent(),
                createAudioCaptureIntent())
    }

    private fun createAudioCaptureIntent(): Intent {
        return Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
    }

    private fun createVideoCaptureIntent(): Intent {
        return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    }

    private fun createImageCaptureIntent(): Intent {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The file name is IMG_ followed by the current time in milliseconds and .jpg, so each
        // call makes a new URI and replaces the stored one.
        mCapturedImageURI = FileManager.getImageFileUri(
                AngApplication.CONTEXT,
                MiscUtils.getApplicationId(
                        AngApplication.CONTEXT),
                "IMG_" + System.currentTimeMillis() + ".jpg")
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The camera writes to this URI, which is why result handling falls back to
        // mCapturedImageURI when no data URI comes back.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI)
        return takePictureIntent
    }

    /**
     * Static state shared with the caller. It outlives each activity instance, and each callback
     * is set to null once a result is delivered.
     */
    companion object {
        val REQUEST_SELECT_FILE = 100
        var filePathCallback: ValueCallback<Uri>? = null
        var filePathCallbackL: ValueCallback<Array<Uri>>? = null
        var fileChooserParams: WebChromeClient.FileChooserParams? = null
        var capture = false
        var acceptType = arrayOf<String>()
        private val IMAGE_MIME_TYPE = "image/*"
        private val VIDEO_MIME_TYPE = "video/*"
        private val AUDIO_MIME_TYPE = "audio/*"
    }
}
