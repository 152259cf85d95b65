/*
 * Predicate that is true only for Inline.Text values and false for null.
 */
package app.docviewer.hwp

import app.docviewer.api.Inline

internal val Hwp5ContextDrawShapeTextFilter: (Any?) -> Boolean = { it is Inline.Text }
