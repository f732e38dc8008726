package com.selvero.xyxpos.manager.permission

/**
 * Marks a composable as a design-time preview rendered in the app theme. Nothing at run time reads
 * it.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class AppThemePreview
