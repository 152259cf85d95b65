/*
 * Predicate that is true only for Block.Paragraph values and false for null.
 */
package app.docviewer.hwp

import app.docviewer.api.Block

internal val HwpxContextShapeParagraphFilter: (Any?) -> Boolean = { it is Block.Paragraph }
