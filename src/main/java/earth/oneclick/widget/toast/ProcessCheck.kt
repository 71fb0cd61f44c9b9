/*
 * The background-process check in call form, as showToast reads it.
 */
package earth.oneclick.widget.toast

import earth.oneclick.AngApplication

internal fun AngApplication.isBackgroundProcess(): Boolean = isBackgroundProcess
