/*
 * Named dialog width presets, in dp as Float, ordered from narrow to wide forms.
 */
package com.selvero.xyxpos.core.ui.dialog

object CoreDialogSize {
    /** 窄表单弹窗 */
    const val CompactWidthDp = 620f
    /** 普通表单弹窗 */
    const val MediumWidthDp = 760f
    /** 信息密集弹窗 */
    const val ExpandedWidthDp = 820f
    /** 宽表单弹窗 */
    const val FormWidthDp = 900f
}
