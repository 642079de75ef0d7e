// Stand-in for the maker's perpetual task-executor library, which is not served: marks an executor
// that updates the task's status itself as it executes it.
package util.task_executor.perpetual;

public interface UnifiedTaskStatusUpdateWithExecution<T> {
}
