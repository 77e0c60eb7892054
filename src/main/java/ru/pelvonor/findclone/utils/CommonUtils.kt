package ru.pelvonor.findclone.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64

import io.reactivex.Observable

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import ru.pelvonor.findclone.MyApplication

object CommonUtils {

    /** The longest side, in pixels, of a photo prepared for upload. */
    private const val MAX_SIDE = 1280

    /** The one file the camera writes to. */
    fun getTempFile(): File = File(MyApplication.instance.externalCacheDir, "camera_photo.jpg")

    fun createTempFile(): File = getTempFile().apply { createNewFile() }

    /** A file path for file: and MediaStore content: URIs; null where none is found. */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            val column = it.getColumnIndex(MediaStore.Images.Media.DATA)
            if (column >= 0 && it.moveToFirst()) return it.getString(column)
        }
        return null
    }

    /**
     * Decodes the photo, turns it upright by its EXIF orientation, scales it down to MAX_SIDE and
     * writes it as a new JPEG; emits that file's path.
     */
    fun normalizeImageAsync(context: Context, path: String): Observable<String> = Observable.fromCallable {
        val source = BitmapFactory.decodeFile(path) ?: throw FileNotFoundException("Невозможно найти файл")
        val matrix = Matrix()
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        val scale = Math.min(1f, MAX_SIDE.toFloat() / Math.max(source.width, source.height))
        matrix.postScale(scale, scale)
        val bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        file.absolutePath
    }

    /** The server's base64 JPEG as bytes that Glide loads. */
    fun imageFrom(thumbnail: String?): ByteArray? = thumbnail?.let { Base64.decode(it, Base64.DEFAULT) }
}
