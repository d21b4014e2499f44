/* Stand-in for the IDE debugger's line breakpoints: a manager that keeps the breakpoints added to a project. */
package com.intellij.xdebugger.breakpoints

abstract class XLineBreakpointType<P>

enum class SuspendPolicy { ALL, NONE }

class XLineBreakpoint internal constructor(val type: XLineBreakpointType<*>, val fileUrl: String, val line: Int) {
  var logExpression: String? = null
  var suspendPolicy = SuspendPolicy.ALL
}

class XBreakpointManager internal constructor() {
  val lineBreakpoints = ArrayList<XLineBreakpoint>()

  fun addLineBreakpoint(type: XLineBreakpointType<*>, fileUrl: String, line: Int): XLineBreakpoint =
    XLineBreakpoint(type, fileUrl, line).also { lineBreakpoints += it }
}
