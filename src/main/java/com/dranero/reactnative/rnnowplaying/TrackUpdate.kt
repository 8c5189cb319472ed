/*
 * Pairs the current and next timeline entries. Equality looks only at the two track ids, so
 * updates whose entries differ in other fields still compare equal.
 */
package com.dranero.reactnative.rnnowplaying

import com.dranero.tyson.tyson_state.Sequencing

data class TrackUpdate constructor(val current: Sequencing.TimelineEntry?, val next: Sequencing.TimelineEntry?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TrackUpdate

        if (current?.track?.id != other.current?.track?.id) return false
        if (next?.track?.id != other.next?.track?.id) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a null id gives 0, consistent with two null entries being equal.
        var result = current?.track?.id.hashCode()
        result = 31 * result + next?.track?.id.hashCode()
        return result
    }
}
