/*
 * Implements the next-task lookup of ATExecutorService against a MongoDB collection supplied by
 * the subclass. The query combines the subclass's exclusion filter, a filter for statuses that may
 * be picked and an attempt-after filter. It sorts ascending on the subclass's sort key and
 * converts the first match to a model. The subclass supplies the collection, the exclusion filter,
 * the sort key and the document conversion.
 */
package galbevio.service;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import galbevio.ATDataDTOs;
import galbevio.ATSchedulerConfigDTOs;
import galbevio.models.ATModels;
import galbevio.models.ATSchedulerConfigModels;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.joda.time.DateTime;

public abstract class MongoDBATExecutorService<ID, CID extends ATSchedulerConfigDTOs.ConfigId, SCM extends ATSchedulerConfigModels.ATSchedulerConfigModel<CID>, ATM extends ATModels.ATModel<ID, CID>> extends ATExecutorService<ID, CID, SCM, ATM> {

    protected MongoDBATExecutorService(ATSchedulerConfigService<CID, SCM> atSchedulerConfigService, ATAdminAlertsService atAdminAlertsService) {
        super(atSchedulerConfigService, atAdminAlertsService);
    }

    @Override
    protected CompletionStage<Optional<ATM>> getNextPendingTask(List<ATM> excludedTasks) {
        // supplyAsync runs the blocking driver query on the common fork-join pool, so the caller's
        // thread is not held. The time used by the attempt-after filter is taken when the query
        // actually runs.
        return CompletableFuture.supplyAsync(() -> {

            Bson nextPendingTaskFilter = getNextPendingTaskFilter(excludedTasks, DateTime.now());
            String nextPendingTaskSortKey = getSortKey();

            // first returns null when nothing matches, which becomes an empty Optional.
            return Optional.ofNullable(
                    getCollection().find(nextPendingTaskFilter)
                            .sort(Sorts.ascending(nextPendingTaskSortKey))
                            .first()
            ).map(this::toModel);
        });
    }

    protected abstract Bson getExcludedIdsFilter(List<ATM> excludedTasks);

    protected abstract MongoCollection<Document> getCollection();

    protected abstract String getSortKey();

    protected abstract ATM toModel(Document document);

    private Bson getNextPendingTaskFilter(List<ATM> excludedTasks, DateTime now) {
        final Bson excludedIdsFilter = getExcludedIdsFilter(excludedTasks);
        final Bson taskStatusFilter = getTaskStatusFilter();
        final Bson attemptAfterFilter = getAttemptAfterFilter(now);


        return Filters.and(
                excludedIdsFilter,
                taskStatusFilter,
                attemptAfterFilter
        );
    }

    private Bson getTaskStatusFilter() {
        return Filters.in(ATModels.STATUS, ATDataDTOs.ATStatus.getToBePickedStatusStrs());
    }

    /**
     * A task is eligible if it has no attempt-after value, or if its value in epoch millis is at
     * or before now. Example: with now at 1500, an attemptAfter of 1000 qualifies and 2000 does
     * not. In MongoDB, an equality match on null also matches documents that lack the field.
     */
    private Bson getAttemptAfterFilter(DateTime now) {
        return Filters.or(
                Filters.eq(ATModels.ATTEMPT_AFTER, null),
                Filters.lte(ATModels.ATTEMPT_AFTER, now.getMillis())
        );
    }
}
