/* Stand-in for the IDE's read action: there is no lock to take, the action runs at once. */
package com.intellij.openapi.application

/**
 * This does not suspend, unlike the IDE's readAction.
 */
fun <T> readAction(action: () -> T): T = action()
