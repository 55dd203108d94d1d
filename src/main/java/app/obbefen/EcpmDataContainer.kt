/*
 * Wraps a single ECPM value as an AppnextSuggestedAppsWiderDataContainer.
 */
package app.obbefen

import com.appnext.core.ECPM
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderDataContainer

class EcpmDataContainer(override val ecpm: ECPM) : AppnextSuggestedAppsWiderDataContainer
