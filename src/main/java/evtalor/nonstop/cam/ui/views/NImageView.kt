/*
 * An image view that loads a drawable resource, a URL string or a Uri through Glide and can rotate
 * the decoded bitmap. Each public load builds a Glide request and passes it to one shared helper.
 * The helper adds a placeholder and a listener that reports success or failure through optional
 * callbacks. It adds the rotation transform only when the angle is nonzero, then starts the load
 * into this view.
 */
package evtalor.nonstop.cam.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import evtalor.nonstop.cam.R
import java.security.MessageDigest

class NImageView : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * placeholder is a resource id, a color by default, shown until the image arrives; rotateAngle
     * is in degrees.
     */
    fun load(
        @DrawableRes drawableId: Int,
        placeholder: Int = R.color.black,
        rotateAngle: Float = 0f,
        onLoaded: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        addCommonPropertiesAndShow(
            Glide.with(context).load(drawableId),
            placeholder, rotateAngle,
            onLoaded,
            onFailed
        )
    }

    /**
     * Same flow as the drawable overload, with Glide resolving the string as its model.
     */
    fun load(
        url: String,
        placeholder: Int = R.color.black,
        rotateAngle: Float = 0f,
        onLoaded: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        addCommonPropertiesAndShow(
            Glide.with(context).load(url),
            placeholder, rotateAngle,
            onLoaded,
            onFailed
        )
    }

    fun load(
        url: Uri,
        placeholder: Int = R.color.black,
        rotateAngle: Float = 0f,
        onLoaded: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        addCommonPropertiesAndShow(
            Glide.with(context).load(url),
            placeholder,
            rotateAngle,
            onLoaded,
            onFailed
        )
    }

    /**
     * Every load overload ends here, and each caller passes all five arguments, so these defaults
     * never apply.
     */
    private fun addCommonPropertiesAndShow(
        requestBuilder: RequestBuilder<Drawable>,
        placeholder: Int = R.color.black,
        rotateAngle: Float = 0f,
        onLoaded: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        // Both listener methods return false, so Glide still updates the view itself after
        // notifying the callbacks.
        requestBuilder.placeholder(placeholder).addListener(
            object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    onFailed?.invoke()
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?, model: Any?,
                    target: Target<Drawable>?, dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    onLoaded?.invoke()
                    return false
                }
            }
        ).run {
            // A zero angle adds no transformation, so the request keeps its plain cache key and no
            // rotated bitmap copy is made.
            rotateAngle.takeIf { it != 0f }?.let {
                transform(RotateTransformation(it))
            }
            // into starts the request, so every option has to be set before this call.
            into(this@NImageView)
        }
    }

    /**
     * Rotates the whole decoded bitmap by rotateAngle degrees; the output takes the size of the
     * rotated image's bounding box.
     */
    inner class RotateTransformation(private val rotateAngle: Float) : BitmapTransformation() {
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // Putting the angle into the disk cache key keeps results for different angles apart,
            // for example rotate90.0 and rotate180.0.
            messageDigest.update("rotate$rotateAngle".toByteArray())
        }

        override fun transform(
            pool: BitmapPool,
            toTransform: Bitmap,
            outWidth: Int,
            outHeight: Int
        ): Bitmap {
            var width = toTransform.width
            var height = toTransform.height
            val matrix = Matrix().apply {
                postRotate(rotateAngle)
            }
            // Uses the full source rather than outWidth and outHeight, with filtering on; a
            // 90-degree turn of a 200x100 bitmap returns 100x200.
            return Bitmap.createBitmap(toTransform, 0, 0, width, height, matrix, true)
        }
    }
}
