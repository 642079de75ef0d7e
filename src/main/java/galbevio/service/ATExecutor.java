/*
 * Adapts an ATExecutorService to the perpetual task executor interfaces, bridging Java
 * CompletionStage results to Scala Futures and Options. nextPendingTask asks the service for the
 * next task that is not in the excluded list. executeTask runs a task and turns any failure into a
 * logged error plus an admin alert, so the returned Future succeeds even when execution throws. A
 * per-instance flag remembers whether an alert has already been delivered.
 */
package galbevio.service;

import galbevio.ATSchedulerConfigDTOs;
import galbevio.models.ATModels;
import galbevio.models.ATSchedulerConfigModels;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters;
import scala.collection.immutable.List;
import scala.compat.java8.FutureConverters;
import scala.compat.java8.OptionConverters;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.runtime.BoxedUnit;

import util.task_executor.perpetual.TaskExecutorLike;
import util.task_executor.perpetual.UnifiedTaskStatusUpdateWithExecution;

public abstract class ATExecutor<ID, CID extends ATSchedulerConfigDTOs.ConfigId, SCM extends ATSchedulerConfigModels.ATSchedulerConfigModel<CID>, ATM extends ATModels.ATModel<ID, CID>, ATS extends ATExecutorService<ID, CID, SCM, ATM>>
        implements TaskExecutorLike<ATM>, UnifiedTaskStatusUpdateWithExecution<ATM> {

    private final ATS executorService;
    private final ATAdminAlertsService atAdminAlertsService;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Set to true after the first successful alert send for an execution failure and never reset.
     * After that, later failures on this instance are only logged.
     */
    private boolean isAdminEmailTriggered = false;

    public ATExecutor(ATS executorService, ATAdminAlertsService atAdminAlertsService) {
        this.executorService = executorService;
        this.atAdminAlertsService = atAdminAlertsService;
    }

    private <T> Option<T> toScala(Optional<T> optl) {
        return OptionConverters.toScala(optl);
    }

    public Future<Option<ATM>> nextPendingTask(List<ATM> excludedTasks) {
        final java.util.List<ATM> javaTaskList = JavaConverters.seqAsJavaList(excludedTasks);
        // Both the Future conversion and the Optional-to-Option mapping run on the global Scala
        // execution context.
        return FutureConverters.toScala(executorService.getNextPendingTask(javaTaskList))
                .map(this::toScala, ExecutionContext.Implicits$.MODULE$.global());
    }

    @Override
    public Future<BoxedUnit> executeTask(ATM task) {
        // The exceptionally handler turns a failure into a value, so the Scala Future completes
        // normally and the Boolean is discarded as Unit.
        return FutureConverters.toScala(executorService.executeTask(task)
                .exceptionally(e -> {
                    final String adminEmailSubject = String.format("[IMP] External API Task execution failure. Task ID: %s", task.getTaskId().toString());
                    final String adminEmailErrorMsg = e.getMessage();
                    logger.error(adminEmailErrorMsg, e);

                    // Send the admin alert only once
                    if (isAdminEmailTriggered) {
                        return true;
                    }

                    // join blocks the handler's thread until the alert send finishes. If the send
                    // fails, join throws and the returned Future fails instead.
                    return atAdminAlertsService.sendAdminAlerts(adminEmailSubject, adminEmailErrorMsg)
                            .thenApply(b -> {
                                // Records the outcome of the send. sendAdminAlerts only ever
                                // completes with true, so one successful send suppresses every
                                // later alert.
                                isAdminEmailTriggered = b;
                                return b;
                            }).toCompletableFuture().join();
                })).map(result -> BoxedUnit.UNIT, ExecutionContext.Implicits$.MODULE$.global());
    }
}
