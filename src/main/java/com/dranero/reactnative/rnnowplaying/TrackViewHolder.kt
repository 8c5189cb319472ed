/*
 * Holds a row's cover and title views, plus the track id and cover-loaded flag that
 * TrackPagerAdapter reads and resets during binding and recycling.
 */
package com.dranero.reactnative.rnnowplaying

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class TrackViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
    val image: ImageView = view.findViewById(R.id.image)
    val title: TextView = view.findViewById(R.id.title)

    var imageLoaded: Boolean = false
    var id: String = ""
}
