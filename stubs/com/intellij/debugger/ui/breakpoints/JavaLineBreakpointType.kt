/* Stand-in for the Java debugger's line breakpoint type. */
package com.intellij.debugger.ui.breakpoints

import com.intellij.xdebugger.breakpoints.XLineBreakpointType

class JavaLineBreakpointType : XLineBreakpointType<Any?>()
