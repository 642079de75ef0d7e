// Stand-in for the maker's perpetual task-executor library, which is not served: a started poller.
package util.task_executor.perpetual;

public interface AsynchronousCompletionTaskScheduler<T> {

    void start();
}
