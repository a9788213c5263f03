package ag.simplicity.lisa.adapters

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Printer names for the printer choice list. The list is kept by reference: names added later
 * show after notifyDataSetChanged.
 */
class L2CPrinterSettingsListAdapter(context: Context, printerNames: List<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, printerNames)
