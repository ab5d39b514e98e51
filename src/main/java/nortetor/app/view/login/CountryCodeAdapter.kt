/*
 * Shows country entries in a RecyclerView, rendering each entry's VALUE as HTML and giving every
 * row its own CountryItemClickListener. The click listener, not this adapter, keeps the
 * highlighted row in selectedHolder and selectedPosition and reports each choice to listener. That
 * listener is lateinit, so it must be assigned before any row is tapped.
 */
package nortetor.app.view.login

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import nortetor.app.R
import nortetor.app.databinding.CountryBaseBinding
import nortetor.app.model.entity.Item

class CountryCodeAdapter(val context: Context, var countries: ArrayList<Item>)
    : RecyclerView.Adapter<CountryCodeAdapter.CountryViewHolder>() {

    /**
     * Written by the click listener from the previously selected holder's adapterPosition just
     * before that row is redrawn; starts at 0.
     */
    var selectedPosition: Int = 0
    var selectedHolder: CountryViewHolder? = null
    lateinit var listener: OnCountrySelectedListener

    override fun getItemCount(): Int {
        return countries.size
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.binding.countryName.text = Html.fromHtml(countries[position].VALUE, Html.FROM_HTML_MODE_LEGACY)
        } else {
            holder.binding.countryName.text = Html.fromHtml(countries[position].VALUE)
        }

        // A new listener is made on each bind and captures this position and holder, so a recycled
        // holder is handled with its current row.
        holder.binding.root.setOnClickListener(CountryItemClickListener(this, position, holder))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val binding: CountryBaseBinding =
            DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.country_code_list_item, parent, false)
        return CountryViewHolder(binding)
    }

    interface OnCountrySelectedListener {
        fun onCountrySelected(Id: Int, countryName: String, country: Int)
    }

    inner class CountryViewHolder(val binding: CountryBaseBinding) : RecyclerView.ViewHolder(binding.root)
}
