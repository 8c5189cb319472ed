/*
 * Replacement for the colour converter that Colors.kt calls, which can't be had here: converts
 * between "#RRGGBB" and CIE L*a*b* through androidx.core's ColorUtils.
 */
package oc

import android.graphics.Color
import androidx.core.graphics.ColorUtils

object ColorConverter {
    /** L, a and b of the colour; the caller may change the array. */
    fun toLab(hex: String): DoubleArray = DoubleArray(3).also { ColorUtils.colorToLAB(Color.parseColor(hex), it) }

    /** The nearest sRGB colour as "#RRGGBB". */
    fun toHex(lab: DoubleArray): String =
        String.format("#%06X", ColorUtils.LABToColor(lab[0], lab[1], lab[2]) and 0xFFFFFF)
}
