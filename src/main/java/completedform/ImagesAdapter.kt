/*
 * Shows a list of image URLs as square image rows, each loaded with Picasso. setImages swaps the
 * whole list and asks for a full refresh. The item count and binding both read the current list,
 * so only one list is in effect at a time.
 */
package completedform

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.ui.views.SquareImageView
import extensions.inflate
import com.squareup.picasso.Picasso

class ImagesAdapter : RecyclerView.Adapter<ImagesAdapter.ImageViewHolder>() {

    private var images: List<String> = listOf()

    /**
     * The new list replaces the old one rather than merging with it, and notifyDataSetChanged
     * makes every visible row rebind.
     */
    fun setImages(value: List<String>) {
        images = value
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ImagesAdapter.ImageViewHolder, position: Int) {
        with(holder.itemView) {
            val imageUrl = images[position]
            // Loads the image at the URL into the view
            Picasso.with(context)
                    .load(imageUrl)
                    .into(findViewById<SquareImageView>(R.id.questionImageItem))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImagesAdapter.ImageViewHolder {
        return ImageViewHolder(
                parent.inflate(R.layout.row_question_image_item_image))
    }

    override fun getItemCount() = images.size

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
