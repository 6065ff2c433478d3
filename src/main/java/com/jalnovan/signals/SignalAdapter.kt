/*
 * Shows a list of Signal records as cards, where each card is either a plain message or a trade
 * recommendation with pair, direction and prices. The caller hands over a full list through
 * submit, which replaces the adapter's own copy and redraws every row. onCreateViewHolder inflates
 * a card and caches its views in VH, and onBindViewHolder fills those views from one Signal. A tap
 * on a card opens AlertActivity in view-only mode with every field passed as an extra, and the
 * share button hands a built text to ShareUtil.
 */
package com.jalnovan.signals

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SignalAdapter : RecyclerView.Adapter<SignalAdapter.VH>() {

    /**
     * The adapter's own list: submit copies the given elements in, so later changes to the
     * caller's list don't reach the rows until submit is called again.
     */
    private val items = mutableListOf<Signal>()
    /**
     * One formatter is reused for every row's time; output is day/month/year and 24-hour time, in
     * Arabic locale digits and text.
     */
    private val fmt = SimpleDateFormat("dd/MM/yyyy · HH:mm", Locale("ar"))

    fun submit(list: List<Signal>) {
        // The whole list is replaced, so notifyDataSetChanged redraws every visible row rather
        // than animating single changes.
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    /**
     * Holds each view of one inflated card, looked up once, so rebinding a recycled row needs no
     * further findViewById calls.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val badge: TextView = view.findViewById(R.id.tvBadge)
        val rowPairDir: View = view.findViewById(R.id.rowPairDir)
        val pair: TextView = view.findViewById(R.id.tvPair)
        val dir: TextView = view.findViewById(R.id.tvDir)
        val title: TextView = view.findViewById(R.id.tvTitle)
        val rowPrices: View = view.findViewById(R.id.rowPrices)
        val entry: TextView = view.findViewById(R.id.tvEntry)
        val sl: TextView = view.findViewById(R.id.tvSl)
        val tp: TextView = view.findViewById(R.id.tvTp)
        val note: TextView = view.findViewById(R.id.tvNote)
        val signature: TextView = view.findViewById(R.id.tvSignature)
        val time: TextView = view.findViewById(R.id.tvTime)
        val share: View = view.findViewById(R.id.btnShare)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_signal, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val s = items[position]

        // Rows are recycled between both kinds, so each branch sets the visibility of every
        // optional view it shows or hides; skipping one would leave a price row or title from an
        // earlier item on screen.
        if (s.kind == "message") {
            // رسالة فقط — لا تعرض "صفقة" وغير ذلك
            when (s.msgType) {
                "urgent" -> {
                    holder.badge.text = "عاجل"
                    holder.badge.setBackgroundResource(R.drawable.badge_urgent)
                    // The colour literals exceed Int range and are typed as Long in Kotlin, so
                    // toInt is needed; the leading FF gives full alpha.
                    holder.badge.setTextColor(0xFFDC2626.toInt())
                }
                "occasion" -> {
                    holder.badge.text = "مناسبة"
                    holder.badge.setBackgroundResource(R.drawable.badge_occasion)
                    holder.badge.setTextColor(0xFF16A34A.toInt())
                }
                else -> {
                    holder.badge.text = "خبر"
                    holder.badge.setBackgroundResource(R.drawable.badge_short)
                    holder.badge.setTextColor(0xFF9A6E28.toInt())
                }
            }
            holder.rowPairDir.visibility = View.GONE
            holder.rowPrices.visibility = View.GONE
            holder.title.visibility = View.VISIBLE
            holder.title.text = s.title
            if (s.note.isNotBlank()) { holder.note.visibility = View.VISIBLE; holder.note.text = s.note } else holder.note.visibility = View.GONE
            if (s.signature.isNotBlank()) { holder.signature.visibility = View.VISIBLE; holder.signature.text = s.signature } else holder.signature.visibility = View.GONE
        } else {
            // إشارة / استثمار — عرض أسعار ومعلومات التداول
            holder.rowPairDir.visibility = View.VISIBLE
            holder.rowPrices.visibility = View.VISIBLE
            holder.title.visibility = View.GONE
            // The signature is only shown for messages, so it is hidden here even when the Signal
            // has one.
            holder.signature.visibility = View.GONE
            // Only the exact value "investment" picks this badge; every other type gets the
            // short-term badge.
            if (s.type == "investment") {
                holder.badge.text = "توصية استثمارية"
                holder.badge.setBackgroundResource(R.drawable.badge_investment)
                holder.badge.setTextColor(0xFF2C6193.toInt())
            } else {
                holder.badge.text = "توصية قصيرة الأمد"
                holder.badge.setBackgroundResource(R.drawable.badge_short)
                holder.badge.setTextColor(0xFF9A6E28.toInt())
            }
            holder.pair.text = s.pair
            // Only "sell" shows the sell label; every other direction value is shown as buy.
            if (s.direction == "sell") { holder.dir.text = "بيع"; holder.dir.setTextColor(0xFFDC2626.toInt()) }
            else { holder.dir.text = "شراء"; holder.dir.setTextColor(0xFF16A34A.toInt()) }
            holder.entry.text = "دخول: ${s.entry}"
            holder.sl.text = "وقف: ${s.sl}"
            holder.tp.text = "هدف: ${s.tp}"
            if (s.note.isNotBlank()) { holder.note.visibility = View.VISIBLE; holder.note.text = s.note } else holder.note.visibility = View.GONE
        }

        // A time of zero or below gives an empty text, which also clears any time left from a
        // recycled row.
        holder.time.text = if (s.timeMillis > 0) fmt.format(Date(s.timeMillis)) else ""

        // الضغط يفتح تفاصيل التوصية للعرض فقط
        holder.itemView.setOnClickListener {
            val ctx = holder.itemView.context
            val intent = Intent(ctx, AlertActivity::class.java).apply {
                // viewOnly marks a tap from the list, unlike the service's alert, which sends no
                // such extra.
                putExtra("viewOnly", true)
                putExtra("kind", s.kind)
                putExtra("type", s.type)
                putExtra("direction", s.direction)
                putExtra("pair", s.pair)
                putExtra("entry", s.entry)
                putExtra("sl", s.sl)
                putExtra("tp", s.tp)
                putExtra("note", s.note)
                putExtra("msgType", s.msgType)
                putExtra("title", s.title)
                putExtra("signature", s.signature)
                putExtra("timeMillis", s.timeMillis)
            }
            ctx.startActivity(intent)
        }

        // The Signal is captured when the row is bound, so the shared text matches the data shown
        // at that moment.
        holder.share.setOnClickListener { ShareUtil.share(holder.itemView.context, ShareUtil.buildShareText(s)) }
    }

    override fun getItemCount() = items.size
}
