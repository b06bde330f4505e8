/*
 * Lets the user draw a signature on a gesture pad and hands it back to the hosting activity as a
 * Base64 string. Inflation wires the clear and done buttons to one shared click handler, which
 * uses the pad stored at that point. Done renders the drawn gesture to a bitmap, encodes it,
 * attaches it under the companion's result key and finishes the activity. An empty pad finishes
 * with a cancelled result instead.
 */
package com.solnonia.vtlib.signature

import android.app.Activity
import android.content.Intent
import android.gesture.GestureOverlayView
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solnonia.vtlib.R
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DeviceSessionHelper

class SignatureChangeFragment : BaseFragment(), View.OnClickListener {

    private lateinit var gestureView: GestureOverlayView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(
            R.layout.fragment_signature_change, container, false
        )
        // Stored here for onClick, which can only fire once this view exists, because the buttons
        // get their listener here too.
        gestureView = v.findViewById<View>(R.id.signaturePad) as GestureOverlayView
        val clearBtn = v.findViewById<View>(R.id.signatureClearBtn)
        val doneBtn = v.findViewById<View>(R.id.signatureDoneBtn)
        clearBtn.setOnClickListener(this)
        doneBtn.setOnClickListener(this)
        return v
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.signatureClearBtn -> {
                gestureView.cancelClearAnimation()
                gestureView.clear(true)
                gestureView.removeAllViews()
            }
            R.id.signatureDoneBtn -> {
                val base64 = encodeSignature(gestureView)
                val result = Intent()
                // A null encoding, as from an empty pad, gives the caller RESULT_CANCELED and no
                // signature extra.
                if (base64 != null) {
                    result.putExtra(signatureResultKey, base64)
                    activity.setResult(Activity.RESULT_OK, result)
                } else {
                    activity.setResult(Activity.RESULT_CANCELED, result)
                }
                activity.finish()
            }
        }
    }

    // Renders the drawn gesture to a bitmap and encodes it; null when nothing was drawn.
    private fun encodeSignature(view: GestureOverlayView): String? {
        val gesture = view.gesture ?: return null
        val bbWidth = gesture.boundingBox.width().toInt()
        val bbHeight = gesture.boundingBox.height().toInt()
        // The bitmap is 5 pixels larger than the gesture's bounding box in each dimension, so a
        // 200 by 80 box gives a 205 by 85 image drawn in black.
        val bitmap = gesture.toBitmap(bbWidth + 5, bbHeight + 5, 0, Color.BLACK)
        return DeviceSessionHelper.encodeBitmapToBase64(bitmap)
    }

    companion object {
        val signatureResultKey = "EXTRA_SIGNATURE_RESULT_KEY"

        // Other names callers reach the companion and the result key by
        @JvmField val companion: Companion = this
        fun signatureExtraKey() = signatureResultKey

        fun newInstance(): SignatureChangeFragment {
            val f = SignatureChangeFragment()
            val args = Bundle()
            // The arguments bundle is attached empty, and nothing in this class reads it.
            f.arguments = args
            return f
        }
    }

}
