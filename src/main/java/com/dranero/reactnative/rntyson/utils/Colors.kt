package com.dranero.reactnative.rntyson.utils

import android.graphics.Color
import com.dranero.tyson.tyson_state.DisplayOuterClass
import org.hsluv.HUSLColorConverter

/**
 * Returns Color.BLACK when there is no display or neither hex color is non-empty.
 */
fun DisplayOuterClass.Display?.adjustedColorForTrack(): Int {
  val trackDisplay = this ?: return Color.BLACK

  arrayOf(
    trackDisplay.colors.primary.hex,
    trackDisplay.colors.secondary.hex
  )
    .filter { it.isNotEmpty() }
    .map { HUSLColorConverter.hexToHsluv(it) }
    .map { // cap the lightness at 65
      if (it[2] > 65.0) {
        it[2] = 65.0
      }
      it
    }
    .let {
      if (it.isEmpty()) return Color.BLACK
      // With two colors, picks the more saturated one; a single color is used as is.
      if (it.count() > 1) it.sortedBy { it[1] }.last() else it.last()
    }
    .let { HUSLColorConverter.hsluvToHex(it) }
    .let { return Color.parseColor(it) }
}
