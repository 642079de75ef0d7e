/*
 * Tests the example's executor service, data service, alerts service and executor provider against
 * a fresh Example per test, so each test gets its own in-memory MongoDB and local HTTP server,
 * closed afterwards. The addTask helpers insert a task directly and, the first time a path is
 * used, a config whose id and endpoint path are that same string. execute runs one task and
 * rereads it from MongoDB, so assertions see what was stored, not what was returned. Alerts are
 * checked through the producer's recorded history.
 */
package galbevio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorSystem;

import com.mongodb.client.model.Filters;

import galbevio.ATDataDTOs.ATStatus;
import galbevio.example.Example;
import galbevio.example.ExampleModels;
import galbevio.example.ExampleModels.Task;
import galbevio.example.ExampleServices;
import galbevio.models.ATModels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

import n_planning_tool_client.utils.api_handler.ValidationRepresentations;

import org.bson.Document;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

class ATExecutorServiceTest {

    /**
     * Captured once per test instance; JUnit creates a new instance for each test method by
     * default, so every test has its own now.
     */
    private final DateTime now = DateTime.now();
    private Example example;

    @BeforeEach
    void start() throws IOException {
        example = new Example();
    }

    @AfterEach
    void stop() {
        example.close();
    }

    private Task addTask(String id, String path, ATStatus status, int retryCount, DateTime attemptAfter, DateTime createdAt) {
        // The path doubles as the config id, so each path gets exactly one config: zone UTC,
        // strategy STOP_TASK_CREATION and one allowed retry.
        if (example.database.getCollection("configs").countDocuments(Filters.eq("_id", path)) == 0) {
            example.addConfig(path, "UTC", "DAILY", now.minusDays(2), "STOP_TASK_CREATION", 1, path);
        }
        // The range runs from two days before now to now; updatedAt starts equal to createdAt.
        Task task = Task.builder().taskId(id).configId(new ExampleModels.ConfigId(path)).status(status)
                .taskDateTimeRange(new ATModels.DateTimeRange(now.minusDays(2), now)).retryCount(retryCount)
                .attemptAfter(attemptAfter).createdAt(createdAt).updatedAt(createdAt).build();
        example.database.getCollection("tasks").insertOne(task.toDocument());
        return task;
    }

    private Task addTask(String path, int retryCount) {
        // Shorthand for a due PENDING task with id "t", no attemptAfter and created now.
        return addTask("t", path, ATStatus.PENDING, retryCount, null, now);
    }

    private Task execute(Task task) {
        // join waits for the whole execution, including the status update, before the stored task
        // is reread.
        example.executorService.executeTask(task).toCompletableFuture().join();
        return Task.fromDocument(example.database.getCollection("tasks").find(Filters.eq("_id", task.getTaskId())).first());
    }

    /**
     * Returns only the picked id, or empty when nothing is pickable outside the excluded tasks.
     */
    private Optional<String> next(List<Task> excluded) {
        return example.executorService.getNextPendingTask(excluded).toCompletableFuture().join().map(Task::getTaskId);
    }

    @Test
    void picksNextPendingTask() {
        addTask("done", "/data", ATStatus.SUCCESS, 0, null, now);
        addTask("t", "/data", ATStatus.PENDING, 0, null, now);

        assertEquals(Optional.of("t"), next(List.of()));
    }

    @Test
    void picksOnlyDueTasksNotExcludedInSortKeyOrder() {
        // Seven tasks, created at different times: exhausted and successful ones, one due an hour
        // from now, and one passed as excluded. One is IN_PROGRESS with a null attemptAfter, one
        // is a retry due an hour ago, and one has no attempt_after key at all.
        addTask("exhausted", "/data", ATStatus.FAILED_WITH_RETRY_EXHAUSTED, 1, null, now.minusDays(9));
        addTask("success", "/data", ATStatus.SUCCESS, 0, null, now.minusDays(9));
        addTask("later", "/data", ATStatus.PENDING, 0, now.plusHours(1), now.minusDays(9));
        Task excluded = addTask("excluded", "/data", ATStatus.PENDING, 0, null, now.minusDays(9));
        addTask("null", "/data", ATStatus.IN_PROGRESS, 0, null, now.minusDays(1));
        addTask("past", "/data", ATStatus.FAILED_WITH_RETRY_REMAINING, 1, now.minusHours(1), now.minusDays(2));
        addTask("missing", "/data", ATStatus.PENDING, 0, null, now.minusDays(3));
        example.database.getCollection("tasks").updateOne(Filters.eq("_id", "missing"),
                new Document("$unset", new Document(ATModels.ATTEMPT_AFTER, "")));

        List<Task> picked = new ArrayList<>(List.of(excluded));
        List<String> order = new ArrayList<>();
        // Each picked id joins the exclusion list, so the next call must return a different task;
        // the cap of 5 ends the loop if exclusion stops working.
        for (Optional<String> id = next(picked); id.isPresent() && order.size() < 5; id = next(picked)) {
            order.add(id.get());
            // A task with only its id is enough here, because the exclusion filter reads nothing
            // but task ids.
            picked.add(Task.builder().taskId(id.get()).build());
        }
        // The due tasks come out by created_at, oldest first: missing (three days ago), past (two)
        // and null (one).
        assertEquals(List.of("missing", "past", "null"), order);
    }

    @Test
    void executesTaskAndStoresItsData() {
        Task task = execute(addTask("/data", 0));

        assertEquals(ATStatus.SUCCESS, task.getStatus());
        // The fetched JSON is stored under task_id "t", and a success sends no alert.
        assertEquals(List.of(1, 2, 3), example.database.getCollection("data").find(Filters.eq("task_id", "t")).first().get("items"));
        assertTrue(example.producer.history().isEmpty());
    }

    @Test
    void failureRetriesUntilMaximumThenAlertsOnce() {
        // With one allowed retry, the first 404 leaves a retry remaining and sends no alert; the
        // second exhausts it and sends exactly one alert naming the config id in brackets and the
        // task id.
        Task task = execute(addTask("/missing", 0));
        assertEquals(ATStatus.FAILED_WITH_RETRY_REMAINING, task.getStatus());
        assertTrue(example.producer.history().isEmpty());

        task = execute(task);
        assertEquals(ATStatus.FAILED_WITH_RETRY_EXHAUSTED, task.getStatus());
        assertEquals(1, example.producer.history().size());
        assertTrue(example.producer.history().get(0).value().contains("[/missing] Integration Task Failure with ID: t"));
    }

    @Test
    void configThatFailsToLoadEndsTaskExhaustedWithoutFetching() {
        Task task = addTask("/data", 0);
        // Dropping configs makes getSchedulerConfigById fail for this task before any fetch
        // happens.
        example.database.getCollection("configs").drop();

        assertEquals(ATStatus.FAILED_WITH_RETRY_EXHAUSTED, execute(task).getStatus());
        assertEquals(1, example.producer.history().size());
        assertEquals(0, example.database.getCollection("data").countDocuments());
    }

    @Test
    void executorAlertsOnceWhenExecuteTaskThrowsAgain() throws Exception {
        Task task = addTask("/data", 0);
        // With the HTTP server stopped the fetch fails at connection level; the task is run twice
        // through the executor, which returns a Scala future awaited for up to 10 s each time, and
        // only one alert is expected.
        example.externalService.stop(0);

        Await.result(example.executor.executeTask(task), Duration.apply(10, "s"));
        Await.result(example.executor.executeTask(task), Duration.apply(10, "s"));

        assertEquals(1, example.producer.history().size());
        assertTrue(example.producer.history().get(0).value().contains("External API Task execution failure. Task ID: t"));
    }

    @Test
    void fetchesAndTransformsData() {
        Task task = addTask("/data", 0);
        ExampleModels.Config config = example.configService.getSchedulerConfigById(task.getConfigId()).toCompletableFuture().join();

        ValidationRepresentations.Val<Document> val = example.dataService.fetchTransformedData(config.getIntegrationConfig(), task)
                .toCompletableFuture().join();

        assertEquals(List.of(1, 2, 3), val.getResponse().right.get().get("items"));
    }

    @Test
    void failedFetchComesBackFailedAndUntransformed() {
        Task task = addTask("/missing", 0);
        ExampleModels.Config config = example.configService.getSchedulerConfigById(task.getConfigId()).toCompletableFuture().join();
        AtomicBoolean transformed = new AtomicBoolean(false);
        // The anonymous subclass records whether transformData was ever called.
        ExampleServices.DataService dataService = new ExampleServices.DataService() {
            @Override
            protected CompletionStage<Document> transformData(String data) {
                transformed.set(true);
                return super.transformData(data);
            }
        };

        ValidationRepresentations.Val<Document> val = dataService.fetchTransformedData(config.getIntegrationConfig(), task)
                .toCompletableFuture().join();

        assertTrue(val.hasValError());
        // The failure message is exactly the endpoint URL followed by " answered 404".
        assertEquals(example.url("/missing") + " answered 404", val.getResponse().left.get().getMessage());
        assertFalse(transformed.get());
    }

    @Test
    void sendsAdminAlerts() {
        assertTrue(example.alertsService.sendAdminAlerts("subject", "message").toCompletableFuture().join());

        // The alert record's value is compared as the exact JSON string, field order included.
        assertEquals("{\"emails\":[\"admin@example.com\"],\"subject\":\"subject\",\"message\":\"message\",\"source\":\"Back end\"}",
                example.producer.history().get(0).value());
    }

    @Test
    void providerRunsPendingTasksAndNoOpRunsNothing() throws Exception {
        addTask("/data", 0);
        ActorSystem actorSystem = ActorSystem.create("test");
        try {
            ExampleServices.ExecutorProvider provider = new ExampleServices.ExecutorProvider(example.executor, actorSystem);
            // After the no-op implementation has had 500 ms, the task is still waiting to be
            // picked.
            provider.getNoOpImplementation().start();
            Thread.sleep(500);
            assertTrue(example.hasTaskToPick());

            provider.getImplementation().start();
            // Polls up to 100 times at 100 ms, about 10 s in all, before asserting that every task
            // was picked.
            for (int i = 0; i < 100 && example.hasTaskToPick(); i++) {
                Thread.sleep(100);
            }
            assertFalse(example.hasTaskToPick());
        } finally {
            actorSystem.terminate();
        }
    }
}
