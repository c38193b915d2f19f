/*
 * Loads a bitmap through Glide, either into an ImageView or, with none given, as a preload, and
 * reports success or failure to an optional callback on the main thread. Full URLs are requested
 * as they are. Other URLs go through ApiClient.resolveUrl and carry app, request-token and
 * authorization headers. Each request is also asked to skip the disk cache.
 */
package app.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.gardafen.members.sdk.SdkCore
import app.network.ApiClient
import app.ui.AppUtils
import app.ui.DebugLog

/**
 * Loads images with glide
 */
object ImageLoader {

    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Starts empty. A JWT bearer token applies when the user is logged in, but httpAuth, or
     * failing that accessToken, replaces it whenever set, so the JWT is sent only when neither is
     * present. With no appConfig, the value stays empty.
     */
    private fun getAuthorization(): String {
        var Authorization = ""
        if (SdkCore.appConfig != null) {
            if (AppUtils.isLoggedIn() && SdkCore.appConfig.jwtAuth != null && SdkCore.appConfig.jwtAuth.token != null) {
                Authorization = "Bearer " + SdkCore.appConfig.jwtAuth.token
            }
            if (SdkCore.appConfig.httpAuth != null) {
                Authorization = SdkCore.appConfig.httpAuth
            } else if (SdkCore.appConfig.accessToken != null) {
                Authorization = "Bearer " + SdkCore.appConfig.accessToken
            }
        }
        return Authorization
    }

    @JvmStatic
    fun loadImage(context: Context, url: String, imageView: ImageView?, callback: ImageLoadCallback?, fullUrl: Boolean) {
        load2(context, url, imageView, callback, fullUrl, false)
    }

    @JvmStatic
    fun load2(context: Context, url: String, imageView: ImageView?, callback: ImageLoadCallback?, fullUrl: Boolean, circle: Boolean) {
        // Using the application context ties the Glide request to the app's lifetime rather than
        // the caller's.
        val appContext = context.applicationContext
        val glideUrl = if (fullUrl) {
            GlideUrl(url)
        } else {
            GlideUrl(ApiClient.resolveUrl(url), LazyHeaders.Builder()
                    .addHeader("Mobile-APP-Request", AppUtils.getMobileAppHeader(appContext))
                    .addHeader("Gardafen-API-Request-Token", ApiClient.requestToken)
                    .addHeader("Authorization", getAuthorization())
                    .build())
        }
        val listener = object : RequestListener<Bitmap> {
            override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // Callbacks are posted to the main looper's handler, so they run on the main
                // thread after this method returns. Returning false lets Glide deliver the bitmap
                // to its target as usual.
                callback?.let { handler.post { it.onSuccess(resource) } }
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                DebugLog.error(this, "Image loading failed: " + (if (e != null) e.message else ""))
                callback?.let { handler.post { it.onError() } }
                return false
            }
        }
        var builder = Glide.with(appContext).asBitmap()
            .timeout(10000)
            .load(glideUrl)
        if (circle) builder = builder.apply(RequestOptions().circleCrop())
        applyDiskCacheStrategy(builder)
        builder = builder.listener(listener)

        if (imageView != null) {
            builder.into(imageView)
        } else {
            builder.preload()
        }
    }

    private fun applyDiskCacheStrategy(builder: RequestBuilder<Bitmap>) {
        // The method is looked up by reflection, so a builder without it keeps Glide's default
        // cache strategy, and any exception from the lookup or the call is dropped.
        val strategy = DiskCacheStrategy.NONE
        try {
            val method = builder.javaClass.getMethod("diskCacheStrategy", DiskCacheStrategy::class.java)
            method.invoke(builder, strategy)
        } catch (ignored: Exception) {
        }
    }
}
