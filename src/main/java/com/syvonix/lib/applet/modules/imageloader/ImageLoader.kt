package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import com.syvonix.lib.applet.utils.MainHandler
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

/** Answers of an image load, on the main thread. */
abstract class ImageLoadCallback {
    open fun onSuccess(bitmap: Bitmap, imageUrl: String) {}
    open fun onFailure(imageUrl: String) {}
}

/** Answers of an image load, on the main thread. */
interface BitmapCallback {
    fun onLoadSuccess(bitmap: Bitmap)
    fun onLoadFailure()
}

/** Loads images over HTTP and keeps the latest in memory. */
class ImageLoader private constructor() {
    private val client = OkHttpClient()
    /**
     * LruCache(32) counts entries, not bytes, because sizeOf is not overridden. At most 32 bitmaps
     * are kept, and the least recently used goes first.
     */
    private val cache = LruCache<String, Bitmap>(32)

    fun load(imageUrl: String, callback: ImageLoadCallback) {
        // A cached bitmap is answered at once on the calling thread, with no network call.
        cache.get(imageUrl)?.let { return callback.onSuccess(it, imageUrl) }
        // Each miss starts its own thread. Two loads of one url both fetch, and the later put
        // replaces the earlier bitmap.
        thread {
            val bitmap = try {
                client.newCall(Request.Builder().url(imageUrl).build()).execute().use {
                    // Bytes that BitmapFactory cannot decode give null, and so does a missing
                    // body.
                    it.body()?.byteStream()?.let(BitmapFactory::decodeStream)
                }
            } catch (e: Exception) {
                null
            }
            MainHandler.getHandler().post {
                // Failures are not cached, so a later load of the same url tries the network
                // again.
                if (bitmap == null) callback.onFailure(imageUrl) else {
                    cache.put(imageUrl, bitmap)
                    callback.onSuccess(bitmap, imageUrl)
                }
            }
        }
    }

    fun load(imageUrl: String, callback: BitmapCallback) = load(imageUrl, object : ImageLoadCallback() {
        override fun onSuccess(bitmap: Bitmap, imageUrl: String) = callback.onLoadSuccess(bitmap)
        override fun onFailure(imageUrl: String) = callback.onLoadFailure()
    })

    companion object {
        // lazy is synchronized by default, so every caller shares one loader and one OkHttpClient.
        private val instance by lazy { ImageLoader() }

        @JvmStatic
        fun get(context: Context): ImageLoader = instance
    }
}

/** Shows the image at [url] in [imageView] once loaded; without a url the view keeps its image. */
fun Context.loadImage(imageView: ImageView, url: String?) {
    if (url.isNullOrEmpty()) return
    ImageLoader.get(this).load(url, object : ImageLoadCallback() {
        override fun onSuccess(bitmap: Bitmap, imageUrl: String) = imageView.setImageBitmap(bitmap)
    })
}
