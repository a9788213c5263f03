/*
 * Shows a product's details in a full-screen sheet: name, commodity group, code, season, a
 * bulleted list of descriptions and a quality line, plus a close button. All views are filled once
 * in onViewCreated from the product given to the constructor. Null descriptions leave the list
 * empty, and a null quality notice leaves the quality text empty.
 */
package ag.simplicity.lisa.bottomsheets

import ag.simplicity.lisa.R
import ag.simplicity.lisa.model.BuyerProduct
import android.os.Bundle
import android.text.SpannableString
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

class DetailInfoBottomSheet(private val product: BuyerProduct) : FullScreenBottomSheet() {
    /**
     * The system re-creates a shown sheet with this constructor, e.g. after a rotation. The product
     * is not kept across that, so the sheet shows its fields empty.
     */
    constructor() : this(BuyerProduct())

    companion object {
        const val TAG = "DetailInfoBottomSheet"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_detail_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.txtProductInfoName).text = product.name
        requireView().findViewById<TextView>(R.id.txtProductInfoKind).text = product.commoditygroup
        requireView().findViewById<TextView>(R.id.txtProductInfoNr).text = product.code
        requireView().findViewById<TextView>(R.id.txtProductInfoSeason).text = product.season


        // The container is cleared in both branches. This removes any placeholder views from the
        // layout and keeps rows from piling up if onViewCreated runs again.
        view.findViewById<ViewGroup>(R.id.infoDescContainerView).let {
            if (product.descriptions != null) {
                it.removeAllViews()
                product.descriptions?.forEach { desc ->
                    val descView = View.inflate(context, R.layout.textview_info, null) as TextView

                    val styledText = SpannableString(desc)
                    // The bullet spans the whole description, from index 0 to its length, with a
                    // gap of 10 pixels between the bullet and the text.
                    styledText.setSpan(BulletSpan(10), 0, desc.length, 0)
                    descView.text = styledText

                    it.addView(descView)
                }
            } else {
                it.removeAllViews()
            }
        }

        // The quality notice joins the quality label with " /": notice "A" and label "B" show "A
        // /B". With no label the text is just "A", and with no notice it is empty even if a label
        // exists.
        if (product.qualityNotice != null) {
            val quality = product.qualityNotice.let { q ->
                if (product.qualityLabel != null) q + " /" + product.qualityLabel else q
            }
            requireView().findViewById<TextView>(R.id.txtProductInfoQuality).text = quality
        } else {
            requireView().findViewById<TextView>(R.id.txtProductInfoQuality).text = ""
        }

        requireView().findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
    }
}
