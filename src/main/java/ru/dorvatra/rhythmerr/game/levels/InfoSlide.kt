/*
 * One serializable info slide; defaults are an empty text resource, a transparent image and no
 * event name.
 */
package ru.dorvatra.rhythmerr.game.levels

import java.io.Serializable

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import ru.dorvatra.rhythmerr.R

data class InfoSlide(
    @StringRes val textId: Int = R.string.empty,
    @DrawableRes val imageId: Int = R.drawable.transparent,
    val eventName: String? = null,
): Serializable
