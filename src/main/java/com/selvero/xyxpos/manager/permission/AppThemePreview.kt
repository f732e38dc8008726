package com.selvero.xyxpos.manager.permission

import androidx.compose.ui.tooling.preview.Preview

/**
 * A multipreview annotation: marks a composable as a design-time preview rendered in the app
 * theme. Nothing at run time reads it.
 */
@Preview
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.ANNOTATION_CLASS)
annotation class AppThemePreview
