/*
 * Builds toasts whose content is a custom inflated layout. The Builder stores layout, margin and
 * gravity settings through chained setters. Either makeText overload then creates a fresh
 * CustomToast, inflates the layout, puts the message into the chosen TextView and applies the
 * stored placement. Settings stay on the Builder, so one Builder can produce several toasts with
 * the same look.
 */
package jp.zenvolix.aeon_okaimono.view

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

class CustomToast(context: Context) : Toast(context) {
    class Builder(val context: Context) {
        /**
         * Zero until layout() is called, and createView inflates this id, so layout() has to come
         * before makeText.
         */
        private var layoutId: Int = 0
        private var textId: Int = 0
        private var marginHorizontal: Float? = null
        private var marginVertical: Float? = null
        private var gravity: Int? = null
        private var xOffset: Int = 0
        private var yOffset: Int = 0

        fun layout(layoutId: Int, textId: Int): Builder {
            this.layoutId = layoutId
            this.textId = textId
            return this
        }

        fun margin(horizontal: Float?, vertical: Float?): Builder {
            this.marginHorizontal = horizontal
            this.marginVertical = vertical
            return this
        }

        fun gravity(gravity: Int, xOffset: Int, yOffset: Int): Builder {
            this.gravity = gravity
            this.xOffset = xOffset
            this.yOffset = yOffset
            return this
        }

        fun makeText(messageId: Int, duration: Int): CustomToast {
            val message = context.getString(messageId)
            return makeText(message, duration)
        }

        /**
         * Gravity and margins are applied after the view and duration are set, and only those that
         * were set; unset ones leave the toast's own defaults in place.
         */
        fun makeText(message: String, duration: Int): CustomToast {
            val toast = CustomToast(context)
            val view = createView(layoutId, textId, message)
            toast.view = view
            toast.duration = duration

            setupToast(toast)

            Log.d("TAG",
                "gravity:" + toast.gravity + " xOffset:" + toast.getXOffset() + " yOffset:" + toast.getYOffset() + " marginH:" + toast.getHorizontalMargin() + " marginV:" + toast.getVerticalMargin())


            return toast;
        }

        private fun createView(layoutId: Int, textId: Int, message: String): View {
            val inflater = LayoutInflater.from(context)
            val v = inflater.inflate(layoutId, null)
            val tv = v.findViewById<TextView>(textId)
            tv.text = message
            return v
        }

        private fun setupToast(toast: CustomToast) {
            gravity?.let {
                toast.setGravity(it, xOffset, yOffset)
            }
            // Margins apply only when a horizontal value was given, so a vertical value on its own
            // is ignored, and a missing vertical value becomes 0f.
            marginHorizontal?.let {
                toast.setMargin(it, marginVertical ?: 0f)
            }
        }
    }
}
