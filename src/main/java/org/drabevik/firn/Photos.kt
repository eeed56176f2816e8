/*
 * Copies picked images into Store.photoDir as downscaled JPEG files with random UUID names, and
 * returns those names. importAll runs importOne on each URI and drops the failures, so its list
 * can be shorter than the input.
 */
package org.drabevik.firn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max

/** Import picked photos: downscale and save them as JPEG files in the photo directory. */
object Photos {
    fun importAll(ctx: Context, uris: List<Uri>): List<String> = uris.mapNotNull { importOne(ctx, it) }

    /**
     * Any exception thrown inside becomes null.
     */
    private fun importOne(ctx: Context, uri: Uri): String? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample while half the longest side is still at least 2000 px, so a 6000 px
        // side gives a sample of 2.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2000) sample *= 2
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@runCatching null
        val name = UUID.randomUUID().toString() + ".jpg"
        FileOutputStream(File(Store.photoDir, name)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bmp.recycle()
        name
    }.getOrNull()
}
