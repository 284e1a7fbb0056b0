/*
 * Registers a native view manager that React knows as CellContainer and whose views are
 * CellContainerImpl instances.
 */
package com.shopify.reactnative.flash_list

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.view.ReactViewGroup
import com.facebook.react.views.view.ReactViewManager

@ReactModule(name = "AutoLayoutView")
class CellContainerManager : ReactViewManager() {
    public override fun createViewInstance(context: ThemedReactContext): ReactViewGroup {
        return CellContainerImpl(context)
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    /**
     * Passes the JS index prop straight to the view; React calls this setter whenever that prop is
     * set or changes.
     */
    @ReactProp(name = "index")
    fun setIndex(view: CellContainerImpl, index: Int) {
        view.setIndex(index)
    }

    companion object {
        const val REACT_CLASS: String = "CellContainer"
    }
}
