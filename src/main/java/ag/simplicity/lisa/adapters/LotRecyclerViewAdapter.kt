package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.ProductColor
import ag.simplicity.lisa.util.IClickListener
import ag.simplicity.lisa.util.UIUtil

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Choice of a number of lots of one colour: the row at position p orders p + 1 lots, up to the
 * colour's maximum lot order value. Each row shows the pieces per size, e.g. "2 Lot   4 × 36   2 × 38".
 */
class LotRecyclerViewAdapter(private val productColor: ProductColor, private val onClickListener: IClickListener) :
    RecyclerView.Adapter<LotRecyclerViewAdapter.LotViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LotViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.textview_sizechoice, parent, false)
        return LotViewHolder(view)
    }

    override fun onBindViewHolder(holder: LotViewHolder, position: Int) {
        val lotCount = position + 1
        holder.txtLot.text = "$lotCount Lot   " + UIUtil.retrieveLotText(productColor, lotCount)
    }

    override fun getItemCount(): Int {
        return productColor.maxOrderValueForLot ?: 0
    }

    inner class LotViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val txtLot: TextView = view.findViewById(R.id.txtSizeChoice)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            onClickListener.onClick(view, adapterPosition)
        }
    }
}
