/*
 * Orders TabStop values by ascending pos, the only key compared.
 */
package app.docviewer.hwp

import app.docviewer.api.TabStop

internal val HwpxContextParseHeaderPosComparator: Comparator<TabStop> = compareBy { it.pos }
