/*
 * Supplies the settings a perpetual asynchronous task scheduler needs to run one ATExecutor: the
 * executor itself, the actor system, a five-second poll interval, the global Scala execution
 * context, unlimited retries and a pool size of one. The scheduler and its no-op variant come
 * unchanged from the interface's default implementations.
 */
package galbevio.service;

import akka.actor.ActorSystem;

import galbevio.ATSchedulerConfigDTOs;
import galbevio.models.ATModels;
import galbevio.models.ATSchedulerConfigModels;

import java.util.concurrent.TimeUnit;

import scala.concurrent.ExecutionContext;
import scala.concurrent.duration.FiniteDuration;

import util.task_executor.perpetual.AsynchronousCompletionTaskScheduler;
import util.task_executor.perpetual.AsynchronousCompletionTaskSchedulerProvider;
import util.task_executor.perpetual.RetryPolicy;
import util.task_executor.perpetual.TaskExecutorLike;

public abstract class ATExecutorProvider<ID, CID extends ATSchedulerConfigDTOs.ConfigId, SCM extends ATSchedulerConfigModels.ATSchedulerConfigModel<CID>, ATM extends ATModels.ATModel<ID, CID>, ATS extends ATExecutorService<ID, CID, SCM, ATM>, ATE extends ATExecutor<ID, CID, SCM, ATM, ATS>>
        implements AsynchronousCompletionTaskSchedulerProvider<ATM> {

    private final ATE executor;
    private final ActorSystem actorSystem;

    public ATExecutorProvider(ATE executor, ActorSystem actorSystem) {
        this.executor = executor;
        this.actorSystem = actorSystem;
    }

    public TaskExecutorLike<ATM> taskExecutor() {
        return executor;
    }

    public ActorSystem actorSystem() {
        return actorSystem;
    }

    public FiniteDuration pollInterval() {
        return new FiniteDuration(5, TimeUnit.SECONDS);
    }

    public ExecutionContext taskExecutionContext() {
        return ExecutionContext.Implicits$.MODULE$.global();
    }

    public RetryPolicy retryLimit() {
        // Retries are unbounded at the scheduler level. The per-task limit is the config's max
        // retry count, which ATExecutorService checks when it records a failure.
        return RetryPolicy.InfiniteRetries$.MODULE$;
    }

    public int executorPoolSize() {
        return 1;
    }

    /**
     * Both overrides only delegate to the interface defaults and do not change behaviour.
     */
    @Override
    public AsynchronousCompletionTaskScheduler<ATM> getImplementation() {
        return AsynchronousCompletionTaskSchedulerProvider.super.getImplementation();
    }

    @Override
    public AsynchronousCompletionTaskScheduler<ATM> getNoOpImplementation() {
        return AsynchronousCompletionTaskSchedulerProvider.super.getNoOpImplementation();
    }
}
