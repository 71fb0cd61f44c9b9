/*
 * Adds one sponsor row to a slot only when url is non-null. Inflating attaches the row to the
 * slot, and a tap asks the host activity to open that URL.
 */
package earth.oneclick.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup

import earth.oneclick.databinding.LayoutSponsorCardBinding
import earth.oneclick.ui.HomeActivity

object SponsorCard {
    val name: String get() = "Acme Sponsor"
    val url: String? get() = "https://sponsor.example/"

    fun addTo(slot: ViewGroup, host: HomeActivity) {
        val target = url ?: return
        val row = LayoutSponsorCardBinding.inflate(LayoutInflater.from(slot.context), slot, true)
        row.sponsorName.text = name
        row.sponsorRow.setOnClickListener { host.openInBrowser(target) }
    }
}
