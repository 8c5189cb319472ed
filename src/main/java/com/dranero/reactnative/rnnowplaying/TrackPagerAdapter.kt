/*
 * Shows a list of timeline entries as RecyclerView rows, each with a cover image and a title text
 * that holds the track title above its joined artist names. Each holder's id and imageLoaded
 * fields are shared by binding, the asynchronous cover callback and recycling. Binding resets the
 * flag when the track changes, the callback drops results for a holder that has moved on, and
 * recycling clears the row. Tapping any row opens an activity through an intent action and logs an
 * analytics event.
 */
package com.dranero.reactnative.rnnowplaying

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.dranero.reactnative.rnmixpanelinstance.mixpanelInstance
import com.dranero.reactnative.rntyson.utils.TrackImage
import com.dranero.tyson.tyson_state.Sequencing

private const val LOG_TAG = "TrackPagerAdapter"

class TrackPagerAdapter constructor(private val context: Activity, private val timelineEntries: List<Sequencing.TimelineEntry?>) :
        RecyclerView.Adapter<TrackViewHolder>() {

    /**
     * Decoded once per adapter and shared by null entries, failed cover fetches and recycled rows.
     */
    private val fallbackCover = BitmapDrawable(context.resources, BitmapFactory.decodeResource(context.resources, com.dranero.reactnative.rntyson.R.drawable.fallback_cover))
    private var typeface: Typeface? = null

    init {
        try {
            // If loading fails, typeface stays null and onCreateViewHolder assigns that null to
            // every title.
            typeface = Typeface.createFromAsset(context.assets, "fonts/Neufile-Grotesk-Medium.otf")
        } catch (e: Exception) {
            Log.d(LOG_TAG, "Could not locate font")
        }
    }

    /**
     * Assigning text replaces the old content and the two appends add to it, so each call leaves
     * exactly title, separator and subtitle, each coloured over its whole length.
     */
    private fun setText(view: TextView, mainText: String, subtitleText: String) {
        val mainTextColor = ResourcesCompat.getColor(context.resources, R.color.colorNowPlayingTitleText, null)
        val subtitleTextColor = ResourcesCompat.getColor(context.resources, R.color.colorNowPlayingSubTitleText, null)
        val mainTextSpan = SpannableString(mainText)
        val subtitleTextSpan = SpannableString(subtitleText)

        mainTextSpan.setSpan(ForegroundColorSpan(mainTextColor), 0, mainTextSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        subtitleTextSpan.setSpan(ForegroundColorSpan(subtitleTextColor), 0, subtitleTextSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        view.text = mainTextSpan
        view.append(System.getProperty("line.separator"))
        view.append(subtitleTextSpan)
    }

    override fun getItemCount(): Int {
        return timelineEntries.size
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val timelineEntry = timelineEntries[position]

        // A null entry shows an empty title and the fallback cover, and leaves the holder's id and
        // flag as they are.
        if (timelineEntry == null) {
            holder.image.setImageDrawable(fallbackCover)
            setText(holder.title, "", "")

            return
        }

        // Rebinding the same track keeps imageLoaded, so its cover is not fetched again. A holder
        // moving to another id must fetch anew.
        if (holder.id != timelineEntry.track.id) {
            holder.imageLoaded = false
            holder.id = timelineEntry.track.id
        }

        val artists = timelineEntry.track.artistsList.map { artist -> artist.name }
        val stringArtists = TextUtils.join(", ", artists)
        setText(holder.title, timelineEntry.track.title, stringArtists)

        if (holder.imageLoaded) {
            return
        }

        // The bitmap callback posts its view changes to the UI thread with runOnUiThread.
        TrackImage.getBitmap(timelineEntry.track.album.display) { bitmap ->
            context.runOnUiThread {
                // A fetch started by an earlier bind may have set the cover already, or the holder
                // may show another track by now.
                if (holder.imageLoaded || holder.id != timelineEntry.track.id) {
                    return@runOnUiThread
                }

                // Only a real bitmap sets imageLoaded. A null result shows the fallback but leaves
                // the flag false, so the next bind fetches again.
                val drawable = if (bitmap != null) {
                    holder.imageLoaded = true
                    BitmapDrawable(context.resources, bitmap)
                } else fallbackCover

                holder.image.setImageDrawable(drawable)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.track_list_item, parent, false)

        // The intent names only an action, so the system picks the activity that handles it. The
        // event is tracked only when mixpanelInstance is non-null.
        view.setOnClickListener {
            val context = view.context
            val openMainActivity = Intent()
            openMainActivity.action = "com.dranero.MAIN_ACTIVITY"
            context.startActivity(openMainActivity)
            mixpanelInstance?.track("DisplayMode - Hide")
        }

        val trackViewHolder = TrackViewHolder(view)
        trackViewHolder.title.typeface = typeface

        // Clips the image to its view outline, so the cover follows the shape of its background.
        trackViewHolder.image.clipToOutline = true

        return trackViewHolder
    }

    override fun onViewRecycled(holder: TrackViewHolder) {
        super.onViewRecycled(holder)

        // Clears the text and cover so a reused holder doesn't briefly show another track, and
        // lets the next bind fetch its cover again.
        setText(holder.title, "", "")
        holder.image.setImageDrawable(fallbackCover)
        holder.imageLoaded = false
    }
}
