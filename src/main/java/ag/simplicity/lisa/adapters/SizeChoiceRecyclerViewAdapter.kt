package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.ProductSize
import ag.simplicity.lisa.util.IClickListener
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists size choices in a RecyclerView, showing each size name in black when that size is
 * available and in gray when it is not, and passes a tapped row's position to the click listener.
 * sizes and sizeNames are read at the same position, so sizeNames needs at least as many entries
 * as sizes.
 */
class SizeChoiceRecyclerViewAdapter (private var sizes: List<ProductSize>, private var sizeNames : Array<String?>, private var onClickListener: IClickListener) : RecyclerView.Adapter<SizeChoiceRecyclerViewAdapter.SizeChoiceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizeChoiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.textview_sizechoice, parent,false)
        return SizeChoiceViewHolder(view, onClickListener)
    }

    override fun onBindViewHolder(holder: SizeChoiceViewHolder, position: Int) {
        val txtSizeChoice = holder.txtSizeChoice
        // A null entry shows as empty text.
        txtSizeChoice.text = sizeNames[position]

        if(sizes[position].isAvailable){
            txtSizeChoice.setTextColor(Color.BLACK)
        } else {
            txtSizeChoice.setTextColor(Color.GRAY)
        }
    }

    override fun getItemCount(): Int {
        // Only sizes sets the row count; the length of sizeNames is not checked.
        return sizes.size
    }

    class SizeChoiceViewHolder (view: View, clickListener: IClickListener) : RecyclerView.ViewHolder(view), View.OnClickListener{

        val txtSizeChoice: TextView = view.findViewById(R.id.txtSizeChoice)
        private val onClickListener: IClickListener = clickListener

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Gray rows can be clicked too, so the listener gets every position and must check
            // availability itself.
            onClickListener.onClick(view, adapterPosition)
        }
    }
}
