/*
 * Finds image files in the app's external pictures directory, turns them into shareable URIs, and
 * loads or saves downscaled bitmaps. Loading first reads only the image bounds. It then picks a
 * power-of-two sample with getInSampleSize so the longest side roughly fits the limit, and decodes
 * again with that sample in RGB_565. Failures are mostly reported to the AnalyticsTracker as a
 * cancelled "file_system" event carrying the exception and a caller label, and the function
 * returns null; loadSampledBitmap instead throws on an empty path.
 */
package com.evnetia.oynakazan.presentation.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils

import androidx.core.content.FileProvider

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * getExternalFilesDir returns null when shared storage is unavailable, and that null passes
 * through the picture helpers below.
 */
fun getPicturesDir(context: Context): File? {
    return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
}

fun getPictureFile(context: Context, imageFileName: String): File? {
    return getPicturesDir(context)?.let { File(it, imageFileName) }
}

/**
 * With useFileProvider the result comes from toUri and may be null on failure; otherwise a raw
 * file URI is built without any check.
 */
fun getPictureUri(context: Context, imageFileName: String, useFileProvider:Boolean, logger: AnalyticsTracker): Uri? {
    return getPicturesDir(context)?.let {
        if (useFileProvider) {
            File(it, imageFileName).toUri(context, logger)
        } else {
            Uri.fromFile(File(it, imageFileName))
        }
    }
}

fun File.toUri(context: Context, logger: AnalyticsTracker): Uri? {
    // Below API 24 a plain file URI is returned. From 24 a content URI is requested from
    // FileProvider under a fixed authority, and any exception is logged and yields null.
    return if(Build.VERSION.SDK_INT < 24) {
        Uri.fromFile(this)
    } else try {
        FileProvider.getUriForFile(context, "com.oynakazanapp.android.file_provider", this)
    } catch (ex: Exception) {
        ex.printStackTrace()
        Bundle().apply {
            putString("exception", formatThrowable(ex))
            putString("caller", "toUriWithFileProvider")
        }.let {
            logger.trackStatefulEvent("file_system", it, ResultState.Cancelled)
        }
        null
    }
}

/**
 * Gives false both when the file is missing and when deletion fails.
 */
fun File.deleteFile(): Boolean {
    return if(this.exists()) this.delete() else false
}

fun loadBitmapFromUri(context: Context, uri: Uri, maxSizeInPx: Int, logger: AnalyticsTracker): Bitmap? {
    try {
        // The URI is opened twice because the bounds-only pass consumes the stream; a
        // FileNotFoundException here is logged and leads to null.
        var inputStream: InputStream? = try {
            context.contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            Bundle().apply {
                putString("exception", formatThrowable(e))
                putString("caller", "getBitmapOfMediaStoreUri")
                putString("data", "uri: $uri, maxSizeInPx:$maxSizeInPx")
            }.let {
                logger.trackStatefulEvent("file_system", it, ResultState.Cancelled)
            }
            e.printStackTrace()
            null
        }
        if (inputStream != null) {
            val boundsOptions = BitmapFactory.Options()
            var inSampleSize = 1
            boundsOptions.inJustDecodeBounds = true
            boundsOptions.inPreferredConfig = Bitmap.Config.RGB_565
            // With inJustDecodeBounds no pixels are allocated; only outWidth and outHeight are
            // filled in.
            BitmapFactory.decodeStream(inputStream, null, boundsOptions)
            // Example: 4000x3000 with maxSizeInPx 1000 gives ratio 4.0, sample 4, and a decoded
            // bitmap of about 1000x750.
            if (boundsOptions.outWidth > maxSizeInPx || boundsOptions.outHeight > maxSizeInPx) {
                val widthOrHeight = if (boundsOptions.outWidth > boundsOptions.outHeight)
                    boundsOptions.outWidth else boundsOptions.outHeight
                val fileRatio = widthOrHeight.toFloat() / maxSizeInPx
                inSampleSize = getInSampleSize(fileRatio)
            }
            inputStream.close()

            inputStream = try {
                context.contentResolver.openInputStream(uri)
            } catch (e: FileNotFoundException) {
                Bundle().apply {
                    putString("exception", formatThrowable(e))
                    putString("caller", "getBitmapOfMediaStoreUri")
                    putString("data", "uri: $uri, maxSizeInPx:$maxSizeInPx, sampleSize: $inSampleSize")
                }.let {
                    logger.trackStatefulEvent("file_system", it, ResultState.Cancelled)
                }
                e.printStackTrace()
                null
            }
            return if (inputStream != null) {
                val decodeOptions = BitmapFactory.Options()
                decodeOptions.inJustDecodeBounds = false
                decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565
                decodeOptions.inSampleSize = inSampleSize
                val scaledBitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions)
                inputStream.close()
                scaledBitmap
            } else null
        }
        // Reached only when the first open produced no stream.
        return null
    } catch (e: Exception) {
        Bundle().apply {
            putString("exception", formatThrowable(e))
            putString("caller", "getBitmapOfMediaStoreUri")
            putString("data", "uri: $uri, maxSizeInPx:$maxSizeInPx")
        }.let {
            logger.trackStatefulEvent("file_system", it, ResultState.Cancelled)
        }
        e.printStackTrace()
        return null
    }
}

/**
 * Writes JPEG at the given quality and returns the file only if compress reported success; an
 * IOException is logged with the quality and gives null.
 */
fun saveBitmapToFile(bitmap: Bitmap, file: File, quality: Int, logger: AnalyticsTracker): File? {
    return try {
        val fos = FileOutputStream(file)
        val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
        fos.flush()
        fos.close()
        if (compressed) file else null
    } catch (e: IOException) {
        Bundle().apply {
            putString("exception", formatThrowable(e))
            putString("caller", "getFileFromBitmap")
            putString("data", "quality: $quality")
        }.let {
            logger.trackStatefulEvent("file_system", it, ResultState.Cancelled)
        }
        e.printStackTrace()
        null // It will return null if the file cannot be written
    }
}

/**
 * Uses the same bounds-then-decode steps as loadBitmapFromUri, but reads a path; an empty path is
 * logged and throws IllegalArgumentException instead of returning null.
 */
fun loadSampledBitmap(imagePath: String, maxSizeInPx: Int, logger: AnalyticsTracker): Bitmap? {
    return if(!TextUtils.isEmpty(imagePath)) {
        // First decode with inJustDecodeBounds = true to check dimensions
        val boundsOptions = BitmapFactory.Options()
        boundsOptions.inJustDecodeBounds = true
        boundsOptions.inPreferredConfig = Bitmap.Config.RGB_565
        // If the file cannot be decoded, outWidth and outHeight are -1, so for a positive limit
        // the sample stays 1 and the second decode returns null.
        BitmapFactory.decodeFile(imagePath, boundsOptions)

        // Calculate inSampleSize
        val inSampleSize = if (boundsOptions.outWidth > maxSizeInPx || boundsOptions.outHeight > maxSizeInPx) {
            val widthOrHeight = if (boundsOptions.outWidth > boundsOptions.outHeight)
                boundsOptions.outWidth else boundsOptions.outHeight
            val fileRatio = widthOrHeight.toFloat() / maxSizeInPx
            getInSampleSize(fileRatio)
        } else 1

        // Decode bitmap with inSampleSize set
        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inJustDecodeBounds = false
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565
        decodeOptions.inSampleSize = inSampleSize
        BitmapFactory.decodeFile(imagePath, decodeOptions)
    } else {
        Bundle().apply {
            putString("caller", "getSampledBitmap")
            putString("message", "imagePath is empty!")
        }.let {
            logger.trackStatefulEvent("file_system", it, ResultState.Cancelled)
        }
        throw IllegalArgumentException()
    }
}
