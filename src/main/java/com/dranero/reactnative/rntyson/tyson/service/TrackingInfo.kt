/*
 * Carries a named event and its property map between components as a Parcelable. The argument
 * constructor copies the given map into its own mutable map. The parcel constructor reads fields
 * back in the order writeToParcel writes them: first the name string, then the map.
 */
package com.dranero.reactnative.rntyson.tyson.service

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

private const val LOG_TAG = "TrackingInfo"

class TrackingInfo : Parcelable {

    val name: String
    var properties: MutableMap<String, Any> = mutableMapOf()

    constructor(eventName: String, properties: Map<String, Any>?) {
        this.name = eventName
        if (properties != null) {
            this.properties.putAll(properties)
        }

        Log.d(LOG_TAG, "Constructed from arguments: $this")
    }

    constructor(parcel: Parcel) {
        // A null name in the parcel becomes an empty string, keeping name non-null.
        name = parcel.readString() ?: ""

        // readMap adds the parcel's entries into the map that starts empty, instead of replacing
        // it.
        parcel.readMap(this.properties, this.properties.javaClass.classLoader)

        Log.d(LOG_TAG, "Constructed from parcel: $this")
    }

    override fun toString(): String {
        return "eventName: '$name' properties: '$properties'"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        Log.d(LOG_TAG, "Written to parcel: $this")

        parcel.writeString(name)
        parcel.writeMap(properties)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrackingInfo> = object : Parcelable.Creator<TrackingInfo> {
            override fun createFromParcel(parcel: Parcel): TrackingInfo {
                return TrackingInfo(parcel)
            }

            override fun newArray(size: Int): Array<TrackingInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
