package com.selvero.xyxpos.manager.component

import androidx.compose.ui.tooling.preview.Preview

/**
 * A multipreview annotation: marks a composable as a design-time preview of the manager's
 * components. Nothing at run time reads it.
 */
@Preview
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.ANNOTATION_CLASS)
annotation class ComposePreview
