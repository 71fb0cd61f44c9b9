/*
 * Locates the app's cache and external storage directories, deletes and sizes files and directory
 * trees, builds URIs for image files, and writes streams and bitmaps to disk. The external
 * directory getters check the mount state first and throw UtilException("MISS_SD_CARD") when
 * storage is unavailable, then create the directory through ensurePath before returning it.
 * cacheDir is kept in the object after the first lookup, so later calls reuse it. File deletion
 * and gallery saves broadcast a media-scanner intent for the affected file.
 */
package earth.oneclick.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor

import androidx.core.content.FileProvider

import earth.oneclick.AngApplication
import earth.oneclick.log.L

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileManager {

    private const val PHOTO_DIR_NAME = "photo"
    private const val DOWNLOAD_DIR_NAME = "download"

    /**
     * Filled on the first getCacheDir call and shared by every later caller for the life of the
     * process.
     */
    private var cacheDir: File? = null

    private val isExternalStorageWritable: Boolean
        get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    /**
     * Only the first context passed in is used; later calls return the stored directory whatever
     * context they pass.
     */
    fun getCacheDir(context: Context): File {
        if (cacheDir == null) {
            cacheDir = context.cacheDir
        }
        return cacheDir!!
    }

    fun getExternalPhotoDir(context: Context): File {
        return getExternalFilesDir(context, PHOTO_DIR_NAME)
    }

    fun getExternalDownloadDir(context: Context): File {
        return getExternalFilesDir(context, DOWNLOAD_DIR_NAME)
    }

    /**
     * Throws in two cases: storage is not mounted, or the platform returns null for the typed
     * directory. On success the directory exists, unless creating it failed and a warning was
     * logged.
     */
    private fun getExternalFilesDir(context: Context, type: String): File {
        if (!isExternalStorageWritable) {
            throw UtilException("MISS_SD_CARD")
        }
        val dir = context.getExternalFilesDir(type) ?: throw UtilException("MISS_SD_CARD")
        ensurePath(dir.absolutePath)
        return dir
    }

    fun getExternalCacheDir(context: Context): File {
        if (!isExternalStorageWritable) {
            throw UtilException("MISS_SD_CARD")
        }
        val dir = context.externalCacheDir ?: throw UtilException("MISS_SD_CARD")
        ensurePath(dir.absolutePath)
        return dir
    }

    /**
     * Synchronized on the object so concurrent callers don't interleave the exists check and
     * mkdirs; a failure is only logged, and callers still receive their File.
     */
    @Synchronized
    private fun ensurePath(path: String) {
        val dir = File(path)
        if (!dir.exists() && !dir.mkdirs()) {
            L.warn("create directory " + path + "failed")
        }
    }

    /**
     * Works depth-first, deleting children before their parent because File.delete cannot remove a
     * non-empty directory. The result reflects only the top-level delete; a missing file returns
     * false without broadcasting.
     */
    fun removeFile(context: Context, file: File): Boolean {
        if (file.exists()) {
            if (file.isDirectory) {
                val list = file.listFiles()
                if (list != null && list.isNotEmpty()) {
                    for (f in list) {
                        removeFile(context, f)
                    }
                }
            }
            val deleted = file.delete()
            // Let the media scanner drop the removed file from its index
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
            return deleted
        }
        return false
    }

    /**
     * Recursively sums the lengths of regular files; directories add only their contents. A
     * missing path or a null listing counts as 0. Example: a directory holding a 100-byte file and
     * a subdirectory with a 50-byte file gives 150.
     */
    fun getFileSize(f: File): Long {
        var size: Long = 0
        if (f.exists()) {
            if (f.isDirectory) {
                val flist = f.listFiles()
                if (flist != null) {
                    for (file in flist) {
                        size += if (file.isDirectory) {
                            getFileSize(file)
                        } else {
                            file.length()
                        }
                    }
                }
            } else if (f.isFile) {
                size += f.length()
            }
        }
        return size
    }

    fun getImageFileUri(context: Context, applicationId: String, fileName: String): Uri {
        var dir: File? = null
        try {
            dir = getExternalPhotoDir(context)
        } catch (e: UtilException) {
            L.error(e)
        }
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
        val image = File(dir.toString() + File.separator + fileName)
        // On API 24 and later, returns a content URI from FileProvider with the authority
        // "<applicationId>.provider" and the application context; older versions get a plain file
        // URI.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                AngApplication.CONTEXT,
                "$applicationId.provider",
                image
            )
        } else {
            Uri.fromFile(image)
        }
    }

    /**
     * Opens the descriptor read-only; the caller owns it and must close it.
     */
    fun getFileByUri(context: Context, uri: Uri): ParcelFileDescriptor? {
        return context.contentResolver.openFileDescriptor(uri, "r")
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. An IOException is printed and swallowed,
     * so the caller gets no signal of failure.
     */
    fun save2Local(targetFile: File, inputStream: InputStream) {
        try {
            // Both streams are closed on failure too.
            inputStream.use { FileOutputStream(targetFile).use { outputStream ->
            val buffer = ByteArray(1024)
            var bytesRead: Int
            bytesRead = inputStream.read(buffer)
            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead)
                bytesRead = inputStream.read(buffer)
            }
            outputStream.flush()
            } }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * The file must have a parent directory, which is created first. Writes a quality-100 JPEG and
     * returns 0 on success or -1 when opening or writing the file fails.
     */
    fun saveBitmap2Local(file: File, bitmap: Bitmap): Int {
        val parentDirPath = file.parentFile!!.absolutePath
        ensurePath(parentDirPath)
        return try {
            FileOutputStream(file).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            }
            0
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            -1
        } catch (e: IOException) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * A null bitmap returns false without touching storage. Otherwise writes "<current
     * millis>.jpg" into a "demouser" directory under the external storage root, notifies the media
     * scanner, and returns the compress result. The finally block closes the stream on every path.
     */
    fun saveImageToGallery(context: Context, bmp: Bitmap?): Boolean {
        if (null == bmp) {
            return false
        }
        var outputStream: FileOutputStream? = null
        return try {
            val sdCard = Environment.getExternalStorageDirectory()
            val dirFile = File(sdCard.absolutePath + File.separator + "demouser")
            if (!dirFile.exists()) {
                dirFile.mkdir()
            }
            val fileName = String.format("%s.jpg", System.currentTimeMillis().toString())
            val file = File(dirFile, fileName)
            outputStream = FileOutputStream(file)
            val result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            val uri = Uri.fromFile(file)
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            result
        } catch (e: IOException) {
            L.error(e)
            false
        } finally {
            try {
                outputStream?.close()
            } catch (e: Exception) {
                L.error(e)
            }
        }
    }
}
