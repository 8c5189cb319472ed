/*
 * Replacement for the JSON printer that IntentInterface calls, which can't be had here: hands on to
 * protobuf's JsonFormat printer; derive() and adjust() give back a printer that prints the same way.
 */
package protojson

import com.google.protobuf.MessageOrBuilder
import com.google.protobuf.util.JsonFormat

object ProtoJson {
    fun printer() = Printer(JsonFormat.printer())

    class Printer(private val printer: JsonFormat.Printer) {
        fun derive() = this

        fun adjust() = this

        fun print(message: MessageOrBuilder): String = printer.print(message)
    }
}
