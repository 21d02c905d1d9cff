package app.image

import android.graphics.Bitmap

// The request is only checked for null; it is not kept.
class TimestampedBitmap(
	request: ImageRequest,
	val timestamp: Long,
	val bitmap: Bitmap,
)
