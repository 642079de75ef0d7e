/*
 * Declares the shape of scheduled task records, with a generic ATModel contract, an immutable
 * PrimaryATDetails value and a DateTimeRange. PrimaryATDetails carries a task's config id, status,
 * time range, retry state and an optional superseded task. DateTimeRange endpoints are written and
 * read as long values through Mongo serializers.
 */
package galbevio.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import galbevio.ATDataDTOs;
import galbevio.ATSchedulerConfigDTOs;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.joda.time.DateTime;

import utils.serialization.MongoSerializationUtils;

public interface ATModels {
    /**
     * Snake-case keys naming the task's status, date range, attempt time, retry count and failure
     * reason fields.
     */
    String STATUS = "status";
    String TASK_DATE_TIME_RANGE = "task_date_time_range";
    String ATTEMPT_AFTER = "attempt_after";
    String RETRY_COUNT = "retry_count";
    String FAILURE_REASON = "failure_reason";

    @Builder
    @Value
    @AllArgsConstructor
    @Jacksonized
    class PrimaryATDetails<ID, CID extends ATSchedulerConfigDTOs.ConfigId, ATM extends ATModel<ID, CID>> {
        @NonNull
        CID configId;
        @NonNull
        ATDataDTOs.ATStatus status;
        @NonNull
        DateTimeRange taskDateTimeRange;
        int retryCount;
        DateTime attemptAfter;
        String failureReason;
        Optional<ATM> supersededTaskOpt;
        @NonNull
        DateTime createdAt;
        @NonNull
        DateTime updatedAt;
    }

    interface ATModel<ID, CID extends ATSchedulerConfigDTOs.ConfigId> {
        ID getTaskId();
        CID getConfigId();
        ATDataDTOs.ATStatus getStatus();
        DateTimeRange getTaskDateTimeRange();
        int getRetryCount();
        DateTime getAttemptAfter();
        String getFailureReason();
        ID getSupersededBy();
        DateTime getCreatedAt();
        DateTime getUpdatedAt();

        <T extends ATModel<ID, CID>> T markTaskAsInProgress(DateTime retryAfter);
        <T extends ATModel<ID, CID>> T updateTaskWithStatus(
            ATDataDTOs.ATStatus status, String failureReason, DateTime retryAfter);
    }

    @Value
    @Builder
    @AllArgsConstructor
    @Jacksonized
    class DateTimeRange {
        /**
         * Both endpoints are stored as long values and rebuilt into DateTime when read back.
         */
        @JsonSerialize(using = MongoSerializationUtils.MongoDateTimeAsLongSerializer.class)
        @JsonDeserialize(using = MongoSerializationUtils.MongoDateTimeFromLongDeserializer.class)
        DateTime start;
        @JsonSerialize(using = MongoSerializationUtils.MongoDateTimeAsLongSerializer.class)
        @JsonDeserialize(using = MongoSerializationUtils.MongoDateTimeFromLongDeserializer.class)
        DateTime end;
    }
}
