// Stand-in for the maker's perpetual task-executor library, which is not served: what a scheduler runs.
package util.task_executor.perpetual;

import scala.Option;
import scala.collection.immutable.List;
import scala.concurrent.Future;
import scala.runtime.BoxedUnit;

public interface TaskExecutorLike<T> {

    Future<Option<T>> nextPendingTask(List<T> excludedTasks);

    Future<BoxedUnit> executeTask(T task);
}
