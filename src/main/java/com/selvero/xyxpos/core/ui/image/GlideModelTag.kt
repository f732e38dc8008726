/*
 * Wraps a nullable model, so a stored null model still differs from having no tag.
 */
package com.selvero.xyxpos.core.ui.image

internal data class GlideModelTag(val model: Any?)
