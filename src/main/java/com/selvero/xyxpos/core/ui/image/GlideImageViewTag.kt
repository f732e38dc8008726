/*
 * Stores the model in an ImageView tag and returns true only when it differs from the stored
 * model.
 */
package com.selvero.xyxpos.core.ui.image

import android.widget.ImageView
import com.selvero.xyxpos.corebase.R

internal fun ImageView.markGlideModelIfChanged(model: Any?): Boolean {
    val tag = GlideModelTag(model)
    if (getTag(R.id.core_glide_model_tag) == tag) return false
    setTag(R.id.core_glide_model_tag, tag)
    return true
}
