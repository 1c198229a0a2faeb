package com.cyvotia.app.ui

private class SessionDrawerEditingUrlChange(
    private val editingUrl: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores each edit as typed; readers of this state recompose with it.
     */
    override fun invoke(value: String) {
        editingUrl.value = value
    }
}
