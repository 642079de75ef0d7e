// Stand-in for the maker's perpetual task-executor library, which is not served: polls the task
// executor on the actor system's scheduler and runs up to executorPoolSize() tasks at once.
package util.task_executor.perpetual;

import akka.actor.ActorSystem;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import scala.concurrent.ExecutionContext;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;
import scala.jdk.javaapi.CollectionConverters;

public interface AsynchronousCompletionTaskSchedulerProvider<T> {

    TaskExecutorLike<T> taskExecutor();

    ActorSystem actorSystem();

    FiniteDuration pollInterval();

    ExecutionContext taskExecutionContext();

    RetryPolicy retryLimit();

    int executorPoolSize();

    default AsynchronousCompletionTaskScheduler<T> getImplementation() {
        final Set<T> runningTasks = ConcurrentHashMap.newKeySet();
        final AtomicBoolean polling = new AtomicBoolean(false);
        final ExecutionContext ec = taskExecutionContext();
        final Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (runningTasks.size() >= executorPoolSize() || !polling.compareAndSet(false, true)) {
                    return;
                }
                taskExecutor().nextPendingTask(CollectionConverters.asScala(new ArrayList<>(runningTasks)).toList())
                        .onComplete(next -> {
                            polling.set(false);
                            if (next.isSuccess() && next.get().isDefined()) {
                                final T task = next.get().get();
                                runningTasks.add(task);
                                taskExecutor().executeTask(task).onComplete(done -> runningTasks.remove(task), ec);
                                run();
                            }
                            return null;
                        }, ec);
            }
        };
        return () -> actorSystem().scheduler().scheduleWithFixedDelay(Duration.Zero(), pollInterval(), poll, actorSystem().dispatcher());
    }

    default AsynchronousCompletionTaskScheduler<T> getNoOpImplementation() {
        return () -> {
        };
    }
}
