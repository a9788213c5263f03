/*
 * Keeps the outfit list by reference and replaces the whole list through setOutfits, which redraws
 * every page. Each bind sets the name or a placeholder text and loads the image at a fixed size. A
 * tap goes from the holder to the shared listener with the holder's current adapter position, and
 * the caller can turn that position back into an outfit with getItem.
 */
package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.Outfit
import ag.simplicity.lisa.service.WarehouseService
import ag.simplicity.lisa.util.IClickListener

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Outfit pages for a ViewPager2: the outfit's image and name. A tap reports the page position.
 */
class OutfitRecyclerViewAdapter(private var outfits: List<Outfit>, private val onClickListener: IClickListener) :
    RecyclerView.Adapter<OutfitRecyclerViewAdapter.OutfitViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OutfitViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_outfit, parent, false)
        return OutfitViewHolder(view)
    }

    /**
     * Before the load, the size key of WarehouseService in the image path is replaced with
     * 1450x1850, so every page asks for the same image size.
     */
    override fun onBindViewHolder(holder: OutfitViewHolder, position: Int) {
        val outfit = outfits[position]
        // an empty name shows the placeholder text
        if (outfit.name != "") {
            holder.textViewOutfitName.text = outfit.name
        } else {
            holder.textViewOutfitName.setText(R.string.outfit_not_available_placeholder)
        }
        // Glide is called with a null URL too, so a recycled page shows the placeholder
        Glide.with(holder.itemView.context)
            .load(outfit.imagePath?.replace(WarehouseService.imagePathReplacementKeyConstant, "1450x1850"))
            .apply(RequestOptions.placeholderOf(R.drawable.detail_default_image))
            .into(holder.imageViewOutfit)
    }

    override fun getItemCount(): Int {
        return outfits.size
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException, for example
     * RecyclerView.NO_POSITION (-1) passed on from a tap.
     */
    fun getItem(position: Int): Outfit {
        return outfits[position]
    }

    /**
     * The new list is kept by reference, not copied. Every page is redrawn because no finer change
     * is reported, so a position the caller held may point to another outfit afterwards.
     */
    fun setOutfits(outfits: List<Outfit>) {
        this.outfits = outfits
        notifyDataSetChanged()
    }

    inner class OutfitViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val imageViewOutfit: ImageView = view.findViewById(R.id.imageViewOutfit)
        val textViewOutfitName: TextView = view.findViewById(R.id.textViewOutfitName)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The position is read when the tap happens, not when the page was bound, so it
            // follows later moves. It is NO_POSITION (-1) if the item is no longer in the adapter.
            onClickListener.onClick(view, adapterPosition)
        }
    }
}
