/*
 * Describes one file to export: its name, MIME type and content bytes, plus an afterSaved callback
 * that does nothing by default.
 */
package store.tastyplay.batterysessions

data class DeskOutput(val name: String, val mime: String, val bytes: ByteArray, val afterSaved: () -> Unit = {})
