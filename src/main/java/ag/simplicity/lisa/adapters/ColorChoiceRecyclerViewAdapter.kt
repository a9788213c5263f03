/*
 * Lists a product's colours, each row showing a filled circle and a "code name" label that turns
 * grey when the colour is not available. Row clicks go through ColorChoiceViewHolder, which passes
 * the row view and its adapter position to the IClickListener. The caller maps that position back
 * to a ProductColor with getItem.
 */
package ag.simplicity.lisa.adapters

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.ProductColor
import ag.simplicity.lisa.util.IClickListener

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ColorChoiceRecyclerViewAdapter internal constructor(private var colors: List<ProductColor>, private var onClickListener: IClickListener)
    : RecyclerView.Adapter<ColorChoiceRecyclerViewAdapter.ColorChoiceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorChoiceViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.colorchoice_item, parent, false)

        return ColorChoiceViewHolder(view, onClickListener)
    }

    override fun onBindViewHolder(holder: ColorChoiceViewHolder, position: Int) {
        val colorCircle = holder.colorCircle
        val colorName = holder.txtColorName

        val color = colors[position]

        // set the color of the colorCircle; mutated, as the rows' circles share one drawable state
        (colorCircle.background.mutate() as GradientDrawable).setColor(Color.parseColor("#" + color.hex!!.replace("#",
                "")))
        colorCircle.invalidate()

        // A missing code leaves a leading space, so name "Navy" with no code shows " Navy".
        val colorCode = if (color.code == null) "" else color.code
        val curColorName = if (color.name == null) "" else color.name
        colorName.text = "$colorCode $curColorName"

        // sold out color
        if (color.isAvailable) {
            colorName.setTextColor(Color.BLACK)
        } else {
            colorName.setTextColor(Color.GRAY)
        }

    }

    override fun getItemCount(): Int {
        return colors.size
    }

    fun getItem(position: Int): ProductColor {
        return colors[position]
    }

    /**
     * Ids equal positions, so a colour's id changes if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ColorChoiceViewHolder
    internal constructor(view: View, onClickListener: IClickListener) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val txtColorName: TextView = view.findViewById(R.id.txtColorName)
        val colorCircle: View = view.findViewById(R.id.colorCircle)
        private val onClickListener: IClickListener

        // The holder registers itself once on the whole row view when it is created, not on each
        // bind.
        init {
            this.onClickListener = onClickListener
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is read at click time and is RecyclerView.NO_POSITION (-1) while the
            // row is not bound to a position.
            onClickListener.onClick(view, adapterPosition)
        }

    }

}
