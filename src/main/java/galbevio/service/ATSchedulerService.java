/*
 * Creates new pending task records on each scheduler run. For each configured ID it combines the
 * config, the config's time zone and its last attempted task to compute the time range for the
 * next task. Configs that yield no range are dropped. The resulting list of PrimaryATDetails goes
 * to the subclass's transformAndSaveTasks, and the stage completes with Unit. Subclasses supply
 * the three map lookups and the saving step.
 */
package galbevio.service;

import galbevio.ATDataDTOs;
import galbevio.ATSchedulerConfigDTOs;
import galbevio.TaskScheduleDTOs;
import galbevio.extensions.Unit;
import galbevio.models.ATModels;
import galbevio.models.ATSchedulerConfigModels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ATSchedulerService<ID, CID extends ATSchedulerConfigDTOs.ConfigId, SCM extends ATSchedulerConfigModels.ATSchedulerConfigModel<CID>, ATM extends ATModels.ATModel<ID, CID>> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public ATSchedulerService() {
    }

    public CompletionStage<Unit> scheduleTasks(DateTime now) {
        logger.info(" \n \n Scheduler ran at {} \n \n", now.toString());
        // The saved list returned by transformAndSaveTasks is discarded, so callers only learn
        // that the run completed.
        return getPrimaryTaskDetailsList(now).thenCompose(primaryTaskDetailsList -> {
            return transformAndSaveTasks(primaryTaskDetailsList, now).thenApply(tasks -> {
                return Unit.INSTANCE;
            });
        });
    }

    public abstract CompletionStage<Map<CID, SCM>> getConfigIdToConfigMap();

    public abstract CompletionStage<Map<CID, ATM>> getConfigIdToLastAttemptedTaskMap(List<CID> configIds);

    public abstract CompletionStage<Map<CID, DateTimeZone>> getConfigIdToDateTimeZoneMap(List<CID> configIds);

    public abstract CompletionStage<List<ATModels.PrimaryATDetails<ID, CID, ATM>>> transformAndSaveTasks(List<ATModels.PrimaryATDetails<ID, CID, ATM>> primaryTaskDetails, DateTime now);

    private CompletionStage<List<ATModels.PrimaryATDetails<ID, CID, ATM>>> getPrimaryTaskDetailsList(DateTime now) {
        return getConfigIdToConfigMap().thenCompose(configIdToConfigMap -> {
            // The keys of the config map decide which configs are considered. Time zones and last
            // tasks are then fetched for exactly these IDs, one lookup after the other.
            final List<CID> configIds = new ArrayList<>(configIdToConfigMap.keySet());
            return getConfigIdToDateTimeZoneMap(configIds).thenCompose(configIdToTimeZoneMap -> {
                return getConfigIdToLastAttemptedTaskMap(configIds).thenApply(configIdToTaskMap -> {
                    return configIds.stream().map(configId ->  {
                        final SCM config = configIdToConfigMap.get(configId);
                        // Entries are matched with equals on the key. If a config has no time
                        // zone, the Optional stays empty and the config gets no task this run.
                        final Optional<DateTimeZone> dateTimeZoneOpt = configIdToTimeZoneMap.entrySet().stream()
                                .filter(entry -> entry.getKey().equals(configId)).map(Map.Entry::getValue).findFirst();
                        // The last task is found by scanning the map's values for a matching
                        // config ID, not by looking up the key.
                        final Optional<ATM> atModelOpt = configIdToTaskMap.values().stream()
                                .filter(t -> t.getConfigId().equals(configId)).findFirst();

                        return getTaskDateTimeRangeEndOpt(
                                config, now, dateTimeZoneOpt
                        ).flatMap(taskDateTimeRangeEnd -> {
                            return getTaskDateTimeRangeStartOpt(
                                    config, atModelOpt, taskDateTimeRangeEnd, now
                            ).map(taskDateTimeRangeStart -> {
                                ATModels.DateTimeRange taskDateTimeRange = new ATModels.DateTimeRange(taskDateTimeRangeStart, taskDateTimeRangeEnd);
                                // Each new entry is PENDING, carries the computed range and the
                                // last attempted task, and uses now for both trailing timestamps.
                                return new ATModels.PrimaryATDetails<ID, CID, ATM>(
                                        configId, ATDataDTOs.ATStatus.PENDING, taskDateTimeRange,
                                        0, null, null,
                                        atModelOpt, now, now
                                );
                            });
                        });
                    }).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
                });
            });
        });
    }

    /**
     * The range end is the latest of today's daily slots that is not after now, in the config's
     * time zone.
     */
    private Optional<DateTime> getTaskDateTimeRangeEndOpt(SCM config, DateTime now, Optional<DateTimeZone> dateTimeZoneOpt) {
        return dateTimeZoneOpt.flatMap(dateTimeZone -> {
            TaskScheduleDTOs.TaskSchedule taskSchedule = config.getTaskSchedule();
            switch (taskSchedule.repetitionFrequency) {
                case DAILY:
                    TaskScheduleDTOs.DailySchedule dailySchedule = (TaskScheduleDTOs.DailySchedule) taskSchedule;
                    List<TaskScheduleDTOs.DailyScheduleItem> hourMinList = dailySchedule.getDailyScheduleItems();
                    // Seconds and millis are zeroed so that slot times fall exactly on the minute.
                    // Example: now is 14:37:52 in the zone and the slots are 06:00 and 14:30. Both
                    // candidates for today are not after now, so the max, 14:30, becomes the end.
                    // Before 06:00 no slot qualifies, and no task is made in that run.
                    final DateTime nowWithTimeZone = now.withZone(dateTimeZone).withSecondOfMinute(0).withMillisOfSecond(0);
                    return hourMinList.stream().map(hm -> {
                        return nowWithTimeZone.withHourOfDay(hm.getHour()).withMinuteOfHour(hm.getMinute());
                    }).filter(taskDateTime -> !taskDateTime.isAfter(now)).max(Comparator.comparingLong(BaseDateTime::getMillis));
                // A repetition frequency other than DAILY is logged and produces no end, so that
                // config is skipped.
                default:
                    logger.error("Unknown/unhandled schedule type: " + taskSchedule);
                    return Optional.empty();
            }
        });
    }

    /**
     * Decides where the next range starts, based on the last attempted task, or returns empty so
     * that no task is created.
     */
    private Optional<DateTime> getTaskDateTimeRangeStartOpt(SCM config, Optional<ATM> atModelOpt,
                                                            DateTime taskDateTimeRangeEnd, DateTime now) {
        // no model yet
        if (!atModelOpt.isPresent()) {
            final DateTime integrationDate = config.getIntegrationDate();
            // The first task starts at the integration date, and only once that date is before
            // the task's end.
            if (integrationDate.isBefore(taskDateTimeRangeEnd)) {
                return Optional.of(integrationDate);
            }
            return Optional.empty();
        }

        // model present
        final ATM atModel = atModelOpt.get();
        // when last attempted task date time end >= new task date time end
        if (atModel.getTaskDateTimeRange().getEnd().getMillis() >= taskDateTimeRangeEnd.getMillis()) {
            return Optional.empty();
        }

        // A task that is still pending, running or waiting to retry blocks new creation. After a
        // success, the next range starts at the success's end, so consecutive ranges meet with no
        // gap.
        switch (atModel.getStatus()) {
            case PENDING:
            case IN_PROGRESS:
            case FAILED_WITH_RETRY_REMAINING:
                return Optional.empty();
            case SUCCESS:
                return Optional.of(atModel.getTaskDateTimeRange().getEnd());
            case FAILED_WITH_RETRY_EXHAUSTED:
                // After retries are exhausted, INCLUDE starts again from the failed task's start
                // so its window is covered again, EXCLUDE starts from its end and skips that
                // window, and STOP creates nothing more for this config. An unknown value throws
                // inside the stream, which fails the whole run's stage for every config.
                switch (config.getTaskCreationStrategyAfterFailure()) {
                    case STOP_TASK_CREATION: return Optional.empty();
                    case INCLUDE_LAST_FAILED_TASK_TIME:
                        return Optional.of(atModel.getTaskDateTimeRange().getStart());
                    case EXCLUDE_LAST_FAILED_TASK_TIME:
                        return Optional.of(atModel.getTaskDateTimeRange().getEnd());
                    default:
                        throw new RuntimeException("Unknown TaskCreationStrategyAfterFailure: " + config.getTaskCreationStrategyAfterFailure());
                }
            default:
                throw new RuntimeException("Unknown ATStatus: " + atModel.getStatus());
        }
    }
}
