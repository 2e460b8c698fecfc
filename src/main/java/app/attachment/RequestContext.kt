/*
 * Keeps the tasks that one request has begun, each going from RUNNING to a final state with an
 * optional message. tasks returns a copy, so callers may read it while jobs are still adding.
 */
package app.attachment

import com.c0x12c.notification.Work
import java.util.concurrent.CopyOnWriteArrayList

/** Records the activities of one request as tasks. */
class RequestContext {
  private val started = CopyOnWriteArrayList<Task>()

  val tasks: List<Task>
    get() = started.toList()

  fun begin(work: Work): Task = Task(work).also { started.add(it) }

  class Task(val work: Work) {
    @Volatile
    var state: State = State.RUNNING
      private set

    @Volatile
    var message: String? = null
      private set

    fun complete(message: String) = finish(State.COMPLETED, message)

    fun fail(message: String) = finish(State.FAILED, message)

    fun cancel() = finish(State.CANCELLED, null)

    /**
     * The message is written before the state, so a reader that sees the new volatile state also
     * sees its message.
     */
    private fun finish(state: State, message: String?) {
      this.message = message
      this.state = state
    }
  }

  enum class State { RUNNING, COMPLETED, FAILED, CANCELLED }
}
