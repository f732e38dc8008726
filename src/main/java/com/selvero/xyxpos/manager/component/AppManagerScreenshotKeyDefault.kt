package com.selvero.xyxpos.manager.component

// Default content type for screenshot items: every item shares the null type.
object AppManagerScreenshotKeyDefault : (Any?) -> Nothing? {
    /**
     * A single content type lets lazy lists reuse any item's composition.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
