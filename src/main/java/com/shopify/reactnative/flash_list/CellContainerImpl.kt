package com.shopify.reactnative.flash_list

import android.content.Context
import com.facebook.react.views.view.ReactViewGroup

/**
 * The view behind each "CellContainer": a ReactViewGroup that keeps the index of its cell.
 */
class CellContainerImpl(context: Context) : ReactViewGroup(context) {
    private var index = -1

    fun setIndex(value: Int) {
        index = value
    }

    fun getIndex(): Int = index
}
