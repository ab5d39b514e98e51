/*
 * Handles a tap on one country row. It resets the look of the previously highlighted row and
 * reports the tapped entry's COUNTRYKEY, VALUE and CCODE to the adapter's listener. It then
 * highlights the tapped row and stores it as the adapter's selectedHolder.
 */
package nortetor.app.view.login

import android.view.View
import nortetor.app.R

class CountryItemClickListener(private val adapter: CountryCodeAdapter, private val position: Int, private val holder: CountryCodeAdapter.CountryViewHolder)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        // The holder is null only before the first tap; the old row is repainted grey and rebound
        // through notifyItemRangeChanged over a single item.
        if (adapter.selectedHolder != null) {
            adapter.selectedHolder!!.binding.root.background = adapter.context.getDrawable(R.drawable.grey_rectangle)
            adapter.selectedHolder!!.binding.radioButton.setImageResource(R.drawable.ic_unselect_circle)
            adapter.selectedPosition = adapter.selectedHolder!!.adapterPosition
            adapter.selectedHolder!!.binding.countryName.setTextColor(adapter.context.resources.getColor(R.color.black))
            adapter.notifyItemRangeChanged(adapter.selectedPosition, 1)
        }

        adapter.listener.onCountrySelected(adapter.countries[position].COUNTRYKEY, adapter.countries[position].VALUE, adapter.countries[position].CCODE)

        holder.binding.root.background = adapter.context.getDrawable(R.drawable.theme_bg)

        adapter.selectedHolder = holder

        holder.binding.radioButton.setImageResource(R.drawable.ic_radio_on)
        holder.binding.countryName.setTextColor(adapter.context.resources.getColor(R.color.white))
    }

}
