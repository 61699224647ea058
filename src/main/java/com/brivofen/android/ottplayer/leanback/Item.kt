/*
 * Holds one track choice (display name, checked flag, group index and track index) and flattens it
 * to a Parcel so it can travel in fragment arguments.
 */
package com.brivofen.android.ottplayer.leanback

import android.os.Parcel
import android.os.Parcelable

class Item : Parcelable {
    val isChecked: Boolean
    val name: String
    val groupIndex: Int
    val trackIndex: Int

    constructor(name: String, isChecked: Boolean, groupIndex: Int, trackIndex: Int) {
        this.name = name
        this.isChecked = isChecked
        this.groupIndex = groupIndex
        this.trackIndex = trackIndex
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // The Boolean is stored as an int; createFromParcel reads the four fields back in this
        // same order, so both sides must change together.
        parcel.writeInt(if (isChecked) 1 else 0)
        parcel.writeInt(groupIndex)
        parcel.writeInt(trackIndex)
    }

    class Creator : Parcelable.Creator<Item> {
        override fun createFromParcel(parcel: Parcel): Item {
            return Item(parcel.readString()!!, parcel.readInt() != 0, parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<Item?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Item> = Creator()
    }
}
