/*
 * A shared callback object that does nothing when invoked.
 */
package com.cyvotia.app.ui

private object SessionDrawerContentNoOp : () -> Unit {
    override fun invoke() = Unit
}
