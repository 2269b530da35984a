package dev.zenbevia.smp

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * The page's web view. It sets MainActivity's multitouch while more than one finger is down, so
 * that a pinch does not pull to refresh.
 */
class ChildWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A cancel (the pull taking the gesture over) keeps the state for the refresh that follows.
        when (event.actionMasked) {
            MotionEvent.ACTION_CANCEL -> {}
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                MainActivity.getInstance().multitouch = event.pointerCount - 1 > 1
            else -> MainActivity.getInstance().multitouch = event.pointerCount > 1
        }
        return super.onTouchEvent(event)
    }
}
