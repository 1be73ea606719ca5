/*
 * Holds optional share parameters and turns them into a flat Bundle, or moves them across
 * processes as a Parcelable. toBundle copies plain fields under fixed keys and merges in the
 * bundles of the nested Anchor, PublishSettings and MusicContent objects. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order, and each nullable field
 * is preceded by an int flag of 0 for null or 1 for present.
 */
package com.tiktok.open.sdk.share.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class BetaFeatures(
    val hashTagList: ArrayList<String> = ArrayList(),

    val anchor: Anchor? = null,

    val shareExtra: String? = null,

    val extraShareOptions: HashMap<String, Any?>? = null,

    val publishSettings: PublishSettings? = null,

    val musicContent: MusicContent? = null,

    val isPhotoMode: Boolean? = null,

    val landOption: LandOption = LandOption.DEFAULT,
) : Parcelable {

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("extra", shareExtra)
        bundle.putSerializable(
            "_aweme_open_sdk_extra_share_options",
            extraShareOptions
        )

        isPhotoMode?.let {
            bundle.putBoolean("photo_mode", it)
        }
        // Only the first hashtag is copied as the target scene; an empty list leaves that key out,
        // but the list key below is still written.
        if (hashTagList.isNotEmpty()) {
            bundle.putString("_aweme_open_sdk_params_target_scene", hashTagList.get(0))
        }
        bundle.putStringArrayList("_aweme_open_sdk_params_hashtag_list", hashTagList)
        anchor?.let {
            // only this business type carries its own bundle fields
            if (it.anchorBusinessType == 10) {
                bundle.putAll(it.toBundle())
            }
            bundle.putString("anchor_source_type", it.sourceType)
        }
        // Nested bundles are merged after the plain fields, so any key they share with an earlier
        // entry replaces its value.
        publishSettings?.let {
            bundle.putAll(it.toBundle())
        }
        musicContent?.let {
            bundle.putAll(it.toBundle())
        }
        return bundle
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeStringList(hashTagList)

            // A present anchor is written as 1 followed by its own fields, and a null one as a
            // lone 0; publishSettings and musicContent below use the same scheme.
            if (anchor == null) {
                writeInt(0)
            } else {
                writeInt(1)
                anchor.writeToParcel(dest, flags)
            }

            writeString(shareExtra)
            // The map is written as the flag, its size, then each key followed by its value in
            // writeValue's tagged form, so {"a": 1} becomes 1, 1, "a" and a tagged 1.
            when (extraShareOptions) {
                null -> writeInt(0)
                else -> {
                    writeInt(1)
                    writeInt(extraShareOptions!!.size)
                    for (entry in extraShareOptions.entries) {
                        writeString(entry.key)
                        writeValue(entry.value)
                    }
                }
            }

            if (publishSettings == null) {
                writeInt(0)
            } else {
                writeInt(1)
                publishSettings.writeToParcel(dest, flags)
            }

            if (musicContent == null) {
                writeInt(0)
            } else {
                writeInt(1)
                musicContent.writeToParcel(dest, flags)
            }

            // The nullable Boolean takes up to two ints: null writes 0, false writes 1 then 0, and
            // true writes 1 then 1.
            if (isPhotoMode == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (isPhotoMode) 1 else 0)
            }

            // The constant name is stored here, so LandOption.valueOf on the reading side throws
            // IllegalArgumentException for a name it does not know.
            writeString(landOption.name)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BetaFeatures> = object : Parcelable.Creator<BetaFeatures> {
            // Reads each field in exactly the order writeToParcel wrote it; if one side changes
            // without the other, every later field is read from the wrong position.
            override fun createFromParcel(source: Parcel): BetaFeatures {
                return source.run {
                    return BetaFeatures(
                        hashTagList = createStringArrayList()!!,
                        anchor = if (readInt() == 0) {
                            null
                        } else {
                            Anchor.CREATOR.createFromParcel(source)
                        },
                        shareExtra = readString(),
                        extraShareOptions = run {
                            when (readInt()) {
                                0 -> null
                                else -> {
                                    // This size presizes the map and bounds the loop, which reads
                                    // one key and one value per entry, resolving value classes
                                    // through this class's loader.
                                    val size = readInt()
                                    HashMap<String, Any?>(size).apply {
                                        for (i in 0 until size) {
                                            put(
                                                readString()!!,
                                                source.readValue(BetaFeatures::class.java.classLoader)
                                            )
                                        }
                                    }
                                }
                            }

                        },
                        publishSettings = if (readInt() == 0) {
                            null
                        } else {
                            PublishSettings.CREATOR.createFromParcel(source)
                        },
                        musicContent = if (readInt() == 0){
                            null
                        } else {
                            MusicContent.CREATOR.createFromParcel(source)
                        },
                        isPhotoMode = run {
                            // Zero means null; otherwise the next int is the value, and any
                            // non-zero int counts as true.
                            when (readInt()) {
                                0 -> null
                                else -> readInt() != 0
                            }
                        },
                        landOption = run {
                            LandOption.valueOf(readString()!!)
                        }
                    )
                }
            }

            override fun newArray(size: Int): Array<BetaFeatures?> {
                return arrayOfNulls(size)
            }
        }
    }
}
