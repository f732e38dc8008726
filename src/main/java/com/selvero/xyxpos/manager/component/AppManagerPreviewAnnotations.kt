package com.selvero.xyxpos.manager.component

/**
 * Marks a composable as a design-time preview of the manager's components. Nothing at run time
 * reads it.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class ComposePreview
