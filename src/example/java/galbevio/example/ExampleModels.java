/*
 * Defines the model types that parameterise the library's generic services: a string-backed config
 * id, an immutable task and an immutable config. Task maps to and from a BSON document, and Config
 * maps from one. Both use ATModels key constants or the constants here for field names. Dates are
 * stored as epoch milliseconds, and the nested date range, schedule and integration config pass
 * through Play's JSON mapping. Task state changes return new copies through the Lombok builder
 * rather than mutating.
 */
package galbevio.example;

import galbevio.APIIntegrationConfigDTOs;
import galbevio.ATDataDTOs;
import galbevio.ATSchedulerConfigDTOs;
import galbevio.TaskScheduleDTOs;
import galbevio.models.ATModels;
import galbevio.models.ATSchedulerConfigModels;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

import org.bson.Document;
import org.joda.time.DateTime;

import play.libs.Json;

/**
 * The application's part: a config id, a task model and a scheduler config, kept in MongoDB
 * documents under the key names of ATModels.
 */
public interface ExampleModels {

    /**
     * Links a task document to the _id of its config document.
     */
    String CONFIG_ID = "config_id";
    String CREATED_AT = "created_at";
    String UPDATED_AT = "updated_at";

    // a string id; equality is the library's, by value
    @AllArgsConstructor
    @Getter
    class ConfigId extends ATSchedulerConfigDTOs.ConfigId {
        private final String id;

        @Override
        public Boolean isEqualByValue(ATSchedulerConfigDTOs.ConfigId configId) {
            // The argument is cast to this class, so it must be an ExampleModels.ConfigId;
            // equality then compares the two string ids.
            return id.equals(((ConfigId) configId).id);
        }

        @Override
        public int hashCode() {
            // Hashing by the string id lets these ids serve as HashMap keys in the scheduler
            // service's maps.
            return id.hashCode();
        }

        @Override
        public String toString() {
            // Returns the bare id, so messages such as "No config " + configId show just the id.
            return id;
        }
    }

    @Value
    @Builder(toBuilder = true)
    class Task implements ATModels.ATModel<String, ConfigId> {
        String taskId;
        ConfigId configId;
        ATDataDTOs.ATStatus status;
        ATModels.DateTimeRange taskDateTimeRange;
        int retryCount;
        DateTime attemptAfter;
        String failureReason;
        String supersededBy;
        DateTime createdAt;
        DateTime updatedAt;

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ATModels.ATModel<String, ConfigId>> T markTaskAsInProgress(DateTime retryAfter) {
            // Only status and updatedAt change; the retryAfter argument is not used, and
            // attemptAfter keeps its earlier value.
            return (T) toBuilder().status(ATDataDTOs.ATStatus.IN_PROGRESS).updatedAt(DateTime.now()).build();
        }

        // a retry is counted each time one is granted
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ATModels.ATModel<String, ConfigId>> T updateTaskWithStatus(
                ATDataDTOs.ATStatus status, String failureReason, DateTime retryAfter) {
            // With retryCount 0 and FAILED_WITH_RETRY_REMAINING the copy has retryCount 1; any
            // other status keeps the count. failureReason and attemptAfter are replaced even when
            // the new values are null.
            final int retries = status == ATDataDTOs.ATStatus.FAILED_WITH_RETRY_REMAINING ? retryCount + 1 : retryCount;
            return (T) toBuilder().status(status).failureReason(failureReason).attemptAfter(retryAfter)
                    .retryCount(retries).updatedAt(DateTime.now()).build();
        }

        /**
         * status, createdAt and updatedAt must be non-null, or toString and getMillis throw; a
         * null attemptAfter is stored as an explicit null, not omitted.
         */
        public Document toDocument() {
            return new Document("_id", taskId)
                    .append(CONFIG_ID, configId.getId())
                    .append(ATModels.STATUS, status.toString())
                    .append(ATModels.TASK_DATE_TIME_RANGE, Document.parse(Json.toJson(taskDateTimeRange).toString()))
                    .append(ATModels.RETRY_COUNT, retryCount)
                    .append(ATModels.ATTEMPT_AFTER, attemptAfter == null ? null : attemptAfter.getMillis())
                    .append(ATModels.FAILURE_REASON, failureReason)
                    .append(CREATED_AT, createdAt.getMillis())
                    .append(UPDATED_AT, updatedAt.getMillis());
        }

        public static Task fromDocument(Document document) {
            // Read as a boxed Long, so both an explicit null and a missing key give a null
            // attemptAfter.
            final Long attemptAfter = document.getLong(ATModels.ATTEMPT_AFTER);
            // retry_count is unboxed into an int, so a document without it cannot be read.
            return Task.builder()
                    .taskId(document.getString("_id"))
                    .configId(new ConfigId(document.getString(CONFIG_ID)))
                    .status(ATDataDTOs.ATStatus.valueOf(document.getString(ATModels.STATUS)))
                    .taskDateTimeRange(Json.fromJson(Json.toJson(document.get(ATModels.TASK_DATE_TIME_RANGE)), ATModels.DateTimeRange.class))
                    .retryCount(document.getInteger(ATModels.RETRY_COUNT))
                    .attemptAfter(attemptAfter == null ? null : new DateTime(attemptAfter))
                    .failureReason(document.getString(ATModels.FAILURE_REASON))
                    .createdAt(new DateTime(document.getLong(CREATED_AT)))
                    .updatedAt(new DateTime(document.getLong(UPDATED_AT)))
                    .build();
        }
    }

    @Value
    class Config implements ATSchedulerConfigModels.ATSchedulerConfigModel<ConfigId> {
        ConfigId configId;
        DateTime integrationDate;
        TaskScheduleDTOs.TaskSchedule taskSchedule;
        ATSchedulerConfigDTOs.TaskCreationStrategyAfterFailure taskCreationStrategyAfterFailure;
        int maxRetryCount;
        APIIntegrationConfigDTOs.APIIntegrationConfig integrationConfig;
        Boolean enabled;
        DateTime createdAt;
        DateTime updatedAt;

        // task_schedule and integration_config are read from their JSON
        public static Config fromDocument(Document document) {
            // Config holds no time zone; SchedulerService reads time_zone from the same documents
            // separately.
            return new Config(
                    new ConfigId(document.getString("_id")),
                    new DateTime(document.getLong("integration_date")),
                    Json.fromJson(Json.toJson(document.get("task_schedule")), TaskScheduleDTOs.TaskSchedule.class),
                    ATSchedulerConfigDTOs.TaskCreationStrategyAfterFailure.valueOf(document.getString("task_creation_strategy_after_failure")),
                    document.getInteger("max_retry_count"),
                    Json.fromJson(Json.toJson(document.get("integration_config")), APIIntegrationConfigDTOs.APIIntegrationConfig.class),
                    document.getBoolean("enabled"),
                    new DateTime(document.getLong(CREATED_AT)),
                    new DateTime(document.getLong(UPDATED_AT)));
        }
    }
}
