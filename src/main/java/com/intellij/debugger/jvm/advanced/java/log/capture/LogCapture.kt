/*
 * Links lines of a debugged process's console output to source positions by pairing each debugger
 * session with a SessionData that matches agent-captured text against the process output passing
 * through a decorating console. Logging-breakpoint messages arrive through a listener registered
 * in init, and captured stdout/stderr events arrive through consumeCapturedStdoutEvent. Both feed
 * SessionData.captureText into a MessagesBuffer, which also receives process events from the
 * console's handler wrapper and hands matched events back with an encoded navigation id.
 * sessionCreated must run before captures for a session are kept, since captures for unregistered
 * sessions are dropped, and sessionDetached drains the buffer and logs statistics.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.jvm.advanced.java.readCapturedMessage
import com.intellij.debugger.jvm.advanced.java.util.LOG
import com.intellij.debugger.memory.utils.StackFrameItem
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.BreakpointLogMessageListener
import com.intellij.execution.ui.ConsoleView
import com.intellij.idea.AppMode
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.util.coroutines.childScope
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase

import java.io.DataInputStream
import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * This service is used to collect output links information from logging breakpoints and stdout/stderr console,
 * so that it can be used later to create links
 */
@Service(Service.Level.PROJECT)
class LogCapture(project: Project, private val scope: CoroutineScope) {

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LogCapture = project.service()

    private enum class EnabledState {
      OFF,
      ONLY_BREAKPOINTS,
      ONLY_STDOUT,
      ALL
    }

    @JvmStatic
    val isEnabledForStdout: Boolean
      get() = when (enabledState()) {
        EnabledState.OFF -> false
        EnabledState.ONLY_BREAKPOINTS -> false
        EnabledState.ONLY_STDOUT -> true
        EnabledState.ALL -> true
      }

    private val isEnabledForBreakpoints: Boolean
      get() = when (enabledState()) {
        EnabledState.OFF -> false
        EnabledState.ONLY_BREAKPOINTS -> true
        EnabledState.ONLY_STDOUT -> false
        EnabledState.ALL -> true
      }

    @JvmStatic
    val isEnabled
      get() = when (enabledState()) {
        EnabledState.OFF -> false
        EnabledState.ONLY_BREAKPOINTS -> true
        EnabledState.ONLY_STDOUT -> true
        EnabledState.ALL -> true
      }

    /**
     * Re-read on every call, so registry changes apply at once: a remote dev host is always OFF,
     * otherwise the selected option is uppercased and parsed by name, so a selection of "all"
     * gives ALL.
     */
    private fun enabledState(): EnabledState {
      if (AppMode.isRemoteDevHost()) return EnabledState.OFF
      val value = Registry.get("debugger.navigation.from.console.to.sources")
      // A missing selection makes the !! throw inside runCatching, so it ends the same way as an
      // unknown name: an error is logged and OFF is returned.
      val result = runCatching { EnabledState.valueOf(value.selectedOption!!.uppercase()) }
      if (result.exceptionOrNull() != null) {
        LOG.error("unexpected registry value '$value'")
      }
      return result.getOrDefault(EnabledState.OFF)
    }

    @JvmStatic
    val alwaysHighlightLinksForDebug: Boolean
      get() = Registry.`is`("debugger.navigation.from.console.to.sources.always.highlight.links.for.debug", false)
  }

  /**
   * Filled only when createSessionData succeeds and emptied by sessionDetached; byConsole is keyed
   * by the unwrapped console view and cleared when that view is disposed.
   */
  private val bySession = mutableMapOf<DebuggerSession, SessionData>()
  private val byConsole = ConcurrentHashMap<ConsoleView, SessionData>()

  init {
    val manager = DebuggerManagerEx.getInstanceEx(project).breakpointManager
    // The listener is registered with the service scope.
    manager.addLogMessageListener(scope, object : BreakpointLogMessageListener {
      override fun onLogMessage(
        breakpoint: Breakpoint<*>,
        message: String,
        debugProcess: DebugProcessImpl,
        stack: List<StackFrameItem>?,
      ) {
        // Each guard drops the message without logging: breakpoint capture is off, the breakpoint
        // is not an XBreakpointBase, it has no source position, the process has no session, or the
        // session was never registered.
        if (!isEnabledForBreakpoints) return
        val xBreakpoint = (breakpoint.xBreakpoint as? XBreakpointBase<*, *, *>) ?: return
        val sourcePosition = xBreakpoint.getSourcePosition() ?: return
        val session = debugProcess.session ?: return
        val data = bySession[session] ?: return
        // An empty resolved stack is stored as null rather than as an empty list.
        val offlineStack =
          stack?.let { resolveOfflineStack(it) }?.takeUnless { it.isEmpty() }
        data.captureText(message, BreakpointNavigationInfo(xBreakpoint, sourcePosition, offlineStack))
      }
    })
  }

  internal fun findSessionData(console: ConsoleView): SessionData? {
    return byConsole[console]
  }

  internal fun findSessionDataBySession(session: DebuggerSession): SessionData? {
    return bySession[session]
  }

  internal fun sessionCreated(session: DebuggerSession) {
    // A repeated call for the same session keeps the existing data.
    if (bySession.containsKey(session)) return
    val data = createSessionData(session) ?: return
    bySession[session] = data
  }

  internal fun sessionDetached(session: DebuggerSession) {
    bySession.remove(session)?.onSessionEnd()
  }

  private fun createSessionData(session: DebuggerSession): SessionData? {
    if (!isEnabled) return null

    // Returns null when capture is off, the process has no execution console, or the console is
    // not wrapped by a LogCapturingConsole, which is also logged as a warning.
    val executionConsole = session.process.executionResult?.executionConsole ?: return null
    val consoleView = unwrapConsole(executionConsole) ?: return null
    val ourConsole = unwrapLogCapturingConsole(executionConsole) ?: run {
      fileLogger().warn("console view is expected to be decorated, but got ${executionConsole.javaClass.name}")
      return null
    }

    // One child scope per session; cancelling it when the console is disposed also stops the event
    // consumer that SessionData launches in it.
    val cs = scope.childScope("LogCapture data $ourConsole")
    val data = SessionData(session.process, ourConsole, cs)
    // Keyed by the inner console view rather than the decorating one, so findSessionData must be
    // given that inner view.
    byConsole[consoleView] = data
    Disposer.register(consoleView) {
      byConsole.remove(consoleView)
      cs.cancel()
    }
    return data
  }

  internal fun consumeCapturedStdoutEvent(session: DebuggerSession, frames: List<StackFrameItem>?, eventContent: DataInputStream) {
    val data = bySession[session] ?: return
    val message = readCapturedMessage(eventContent)
    // The message is read first and the stderr flag second, and both are read even when the event
    // is later dropped for having no frames or only unresolvable ones.
    val outputKind = if (eventContent.readBoolean()) OutputKind.STDERR else OutputKind.STDOUT

    frames ?: return
    val offlineStack = resolveOfflineStack(frames).takeUnless { it.isEmpty() } ?: return
    data.captureText(message, CapturedStackTraceNavigationInfo(offlineStack, outputKind))
  }

  class SessionData(
    private val debugProcess: DebugProcess,
    val capturingConsole: LogCapturingConsole,
    cs: CoroutineScope,
  ) {
    val navigationInfoStorage: NavigationInfoStorage = NavigationInfoStorage()
    val navigationInfoState: NavigationInfoState = NavigationInfoState(navigationInfoStorage)
    /**
     * The buffer calls forwardProcessedEvent for each process event it releases, passing matched
     * navigation info or null.
     */
    private val messagesBuffer = MessagesBuffer(cs, ::forwardProcessedEvent)

    init {
      // Runs until the event channel closes or the session scope is cancelled.
      cs.launch {
        capturingConsole.handlerWrapper.events.consumeEach { event ->
          messagesBuffer.addEventFromProcess(event)
        }
      }
    }

    fun getCounter(): MessageMatchingCounter {
      return messagesBuffer.counter
    }

    private fun forwardProcessedEvent(event: CapturedProcessEvent, info: NavigationInfo?) {
      // Only matched events get an id: the highlighted line is counted, the info is stored, and
      // its id is encoded; unmatched events are forwarded with a null id.
      val encodedId = info?.let {
        NavigationStatisticsCollector.recordHighlightedLine(debugProcess, it.outputKind)

        val id = navigationInfoStorage.storeNavigationInfo(it)
        AdditionalCaptureConsoleInfoEncoding.encodeNavigationId(id)
      }
      capturingConsole.handlerWrapper.notifyProcessedEvent(event, encodedId)
    }

    fun captureText(text: String, info: NavigationInfo) {
      messagesBuffer.addInfoFromAgent(text, info)
    }

    fun onSessionEnd() {
      val project = debugProcess.project
      // Launched in the service scope rather than the session scope, which console disposal may
      // already have cancelled; ATOMIC start makes the block begin running even if that scope is
      // cancelled at once, so the finally block still runs.
      getInstance(project).scope.launch(start = CoroutineStart.ATOMIC) {
        try {
          // Waits at most 10 seconds for pending messages; on timeout an error is logged, and the
          // statistics in finally are logged in every case.
          withTimeout(10.seconds) {
            messagesBuffer.awaitCompleted()
          }
        }
        catch (_: TimeoutCancellationException) {
          fileLogger().error("Failed to complete messages buffer")
        }
        finally {
          NavigationStatisticsCollector.logHighlightedLinesTotals(debugProcess)
          NavigationStatisticsCollector.logMatchingStats(project, messagesBuffer.counter)
        }
      }
    }
  }
}
