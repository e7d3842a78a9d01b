/*
 * Shows an image with a caption, both given as resource ids in the arguments bundle. The two-id
 * setArguments builds the bundle, the override copies its ids into fields, and onCreateView reads
 * them to fill the layout.
 */
package ru.dorvatra.rhythmerr.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import ru.dorvatra.rhythmerr.R

class ImageFragment : BaseFragment() {
    private var drawableId = 0
    private var commentId = 0

    fun setArguments(drawableId: Int, commentId: Int) {
        val args = Bundle().apply {
            putInt("drawableId", drawableId)
            putInt("commentId", commentId)
        }
        arguments = args
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // A null bundle throws here; a missing key reads as 0.
        this.drawableId = args!!.getInt("drawableId")
        this.commentId = args.getInt("commentId")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.image_fragment, container, false) as ViewGroup
        root.findViewById<ImageView>(R.id.image)!!.apply {
            // The transparent drawable id stands for no image, and the view is set to GONE so it
            // takes no space.
            if (drawableId != R.drawable.transparent) {
                setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
            } else {
                setImageDrawable(null)
                visibility = View.GONE
            }
        }
        root.findViewById<TextView>(R.id.image_comment)!!
            .setText(if (commentId == 0) R.string.empty else commentId)
        return root
    }
}
