package com.selvero.xyxpos.core.ui.dialog

/**
 * Sizes are plain Int values, not TextUnit, so each one is turned into sp where the text is
 * styled.
 */
object CoreDialogTypography {
    /** Dialog/standard popup title. */
    const val DialogTitleSp = 30

    /** Page-level title. */
    const val PageTitleSp = 32

    /** Section title inside dialog content. */
    const val SectionTitleSp = 24

    /** Primary body copy, hint copy, and form labels. */
    const val BodySp = 20

    /** Secondary text. */
    const val SupportingSp = 16

    /** Main action button text. */
    const val ActionSp = 24
}
