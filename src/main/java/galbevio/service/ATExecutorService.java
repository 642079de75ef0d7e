/*
 * Runs one automated task end to end: it marks the task in progress, loads its scheduler config,
 * fetches and ingests its data, then writes the final status and alerts admins on failure.
 * Subclasses supply the task lookup, the task updates and the data work. Config loading goes
 * through ATSchedulerConfigService and alerts go through ATAdminAlertsService. Each step is
 * chained on the previous stage, so a later step starts only after the earlier write has
 * completed.
 */
package galbevio.service;

import galbevio.ATDataDTOs;
import galbevio.ATSchedulerConfigDTOs;
import galbevio.models.ATModels;
import galbevio.models.ATSchedulerConfigModels;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import galbevio.extensions.Unit;
import n_planning_tool_client.utils.api_handler.ValidationRepresentations;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ATExecutorService<ID, CID extends ATSchedulerConfigDTOs.ConfigId, SCM extends ATSchedulerConfigModels.ATSchedulerConfigModel<CID>, ATM extends ATModels.ATModel<ID, CID>> {

    private Logger logger = LoggerFactory.getLogger(ATExecutorService.class);
    private final ATSchedulerConfigService<CID, SCM> atSchedulerConfigService;
    private final ATAdminAlertsService atAdminAlertsService;

    protected ATExecutorService(
            ATSchedulerConfigService<CID, SCM> atSchedulerConfigService,
            ATAdminAlertsService atAdminAlertsService
    ) {
        this.atSchedulerConfigService = atSchedulerConfigService;
        this.atAdminAlertsService = atAdminAlertsService;
    }

    // used to fetch the one task at a time
    protected abstract CompletionStage<Optional<ATM>> getNextPendingTask(List<ATM> excludedTasks);

    /**
     * The in-progress copy is built before the write and returned whatever Boolean the update
     * yields, so a false update still lets execution go on.
     */
    protected CompletionStage<ATM> markTaskAsInProgress(ATM atDetails) {
        ATM taskInProgress = atDetails.markTaskAsInProgress(DateTime.now());
        return updateTaskById(atDetails.getTaskId(), taskInProgress).thenApply(
                result -> taskInProgress
        );
    }

    protected abstract CompletionStage<Boolean> updateTaskById(ID _id, ATM task);

    protected abstract CompletionStage<ValidationRepresentations.Val<Unit>> fetchAndIngestData(ATM task, SCM config);

    public CompletionStage<Boolean> executeTask(ATM atDetails) {
        return markTaskAsInProgress(atDetails).thenCompose(inProgressTask -> {
            return getSchedulerConfigById(atDetails.getConfigId()).thenCompose(configVal -> {
                // A failed config lookup ends the task with retries exhausted at once, because
                // there is no config to read a retry limit from.
                if (configVal.hasValError()) {
                    String errorMessage = configVal.getResponse().left.get().getMessage();
                    ATM updateTask = inProgressTask.updateTaskWithStatus(ATDataDTOs.ATStatus.FAILED_WITH_RETRY_EXHAUSTED, errorMessage, DateTime.now());
                    return updateTaskAndSendAdminAlerts(inProgressTask, updateTask);
                } else {
                    SCM config = configVal.getResponse().right.get();
                    return fetchAndIngestData(atDetails, config).thenCompose(dataVal -> {
                        ATM updateTask;
                        if (dataVal.hasValError()) {
                            ATDataDTOs.ATStatus status;
                            // Example: with maxRetryCount 3, a retryCount of 2 gives
                            // FAILED_WITH_RETRY_REMAINING and a retryCount of 3 gives
                            // FAILED_WITH_RETRY_EXHAUSTED. The count is read from the in-progress
                            // copy.
                            if (inProgressTask.getRetryCount() >= config.getMaxRetryCount()) {
                                status = ATDataDTOs.ATStatus.FAILED_WITH_RETRY_EXHAUSTED;
                            } else {
                                status = ATDataDTOs.ATStatus.FAILED_WITH_RETRY_REMAINING;
                            }
                            updateTask = inProgressTask.updateTaskWithStatus(status,
                                    dataVal.getResponse().left.get().getMessage(),
                                    DateTime.now()
                            );
                        } else {
                            // A successful run stores a null failure reason.
                            updateTask = inProgressTask.updateTaskWithStatus(ATDataDTOs.ATStatus.SUCCESS, null, DateTime.now());
                        }
                        return updateTaskAndSendAdminAlerts(inProgressTask, updateTask);
                    });
                }
            });
        });
    }

    private CompletionStage<Boolean> updateTaskAndSendAdminAlerts(ATM atDetails, ATM updateTask) {
        // The alert step runs after the update whether updateTaskById reported true or false. The
        // whole execution then completes with the alert step's result.
        return updateTaskById(atDetails.getTaskId(), updateTask).thenCompose(b -> sendAdminAlerts(updateTask));
    }

    private CompletionStage<Boolean> sendAdminAlerts(ATM atDetails) {
        // Only failed statuses produce an alert. Any other status completes at once with true.
        if (atDetails.getStatus().isFailed()) {
            String subject = String.format("[%s] Integration Task Failure with ID: %s", atDetails.getConfigId().toString(), atDetails.getTaskId());
            String message = atDetails.getFailureReason();
            return atAdminAlertsService.sendAdminAlerts(subject, message);
        }
        return CompletableFuture.completedFuture(true);
    }

    private CompletionStage<ValidationRepresentations.Val<SCM>> getSchedulerConfigById(CID _id) {
        // handle turns a failed lookup into a failed Val whose message carries the config ID, and
        // logs the cause. This way executeTask sees a validation error instead of an exceptional
        // stage.
        return atSchedulerConfigService.getSchedulerConfigById(_id).handle((scm, t) -> {
            if (t != null) {
                String message = "Error while fetching scheduler config by ID: " + _id.toString();
                logger.error(message, t);
                return ValidationRepresentations.Val.failedValResponse(message);
            } else {
                return ValidationRepresentations.Val.successResponse(scm);
            }
        });
    }
}
