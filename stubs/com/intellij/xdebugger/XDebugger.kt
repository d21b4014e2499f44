/* Stand-in for the IDE debugger's per-project manager and its breakpoint type lookup. */
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

class XDebuggerManager private constructor() {
  val breakpointManager = XBreakpointManager()

  companion object {
    fun getInstance(project: Project): XDebuggerManager = project.service(XDebuggerManager::class.java) { XDebuggerManager() }
  }
}

class XDebuggerUtil private constructor() {
  /**
   * Builds a new instance on each call, unlike the IDE, which returns the registered extension.
   */
  fun <T : XLineBreakpointType<*>> findBreakpointType(typeClass: Class<T>): T = typeClass.getDeclaredConstructor().newInstance()

  companion object {
    private val instance = XDebuggerUtil()
    fun getInstance(): XDebuggerUtil = instance
  }
}
