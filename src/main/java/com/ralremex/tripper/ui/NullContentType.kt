package com.ralremex.tripper.ui

// Every list item shares the same (null) content type
internal object NullContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item can reuse any other item's composition.
     */
    public override fun invoke(it: Any?): Any? = null
}
