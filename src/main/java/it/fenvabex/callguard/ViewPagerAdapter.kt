package it.fenvabex.callguard

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ViewPagerAdapter(private val views: List<View>) : RecyclerView.Adapter<ViewPagerAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // A View can have only one parent, so it is detached first.
        val v = views[viewType]
        // Se la vista ha già un genitore, va rimossa prima di essere aggiunta all'adapter
        if (v.parent is ViewGroup) {
            (v.parent as ViewGroup).removeView(v)
        }
        // Il LayoutParams deve essere coerente con il requisito dell'interfaccia
        v.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return ViewHolder(v)
    }
    /**
     * Nothing to bind, because each holder already wraps its page's prebuilt view.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {}
    override fun getItemCount() = views.size
    /**
     * Each page gets its own view type, so onCreateViewHolder receives the position as viewType.
     */
    override fun getItemViewType(position: Int) = position
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
