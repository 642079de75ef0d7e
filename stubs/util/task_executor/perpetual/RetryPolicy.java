// Stand-in for the maker's perpetual task-executor library, which is not served: how often a task is retried.
package util.task_executor.perpetual;

public interface RetryPolicy {

    // a failed task is picked again on a later poll, without limit
    final class InfiniteRetries$ implements RetryPolicy {
        public static final InfiniteRetries$ MODULE$ = new InfiniteRetries$();

        private InfiniteRetries$() {
        }
    }
}
