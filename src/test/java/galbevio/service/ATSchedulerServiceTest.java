/*
 * Runs scheduleTasks against a fresh Example and checks the time window of the PENDING task it
 * writes for config "c", whose daily slot is 00:00 UTC. The schedule helper rebuilds the database,
 * may seed a prior task "last", schedules at the fixed instant now, and returns any other task's
 * window, or empty when none was written. The tests vary the integration date, the last task's
 * status and end, the strategy, the time zone and the frequency.
 */
package galbevio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.model.Filters;

import galbevio.ATDataDTOs.ATStatus;
import galbevio.example.Example;
import galbevio.example.ExampleModels;
import galbevio.models.ATModels;

import java.io.IOException;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ATSchedulerServiceTest {

    /**
     * Read once per test instance, so slot, lastStart, lastEnd and the scheduling instant all come
     * from one moment.
     */
    private final DateTime now = DateTime.now();
    // the config's daily slot, 00:00 UTC, has passed today
    private final DateTime slot = now.withZone(DateTimeZone.UTC).withTimeAtStartOfDay();
    /**
     * The seeded window runs from three days to one day before the slot, so it ends before the new
     * end slot.
     */
    private final DateTime lastStart = slot.minusDays(3);
    private final DateTime lastEnd = slot.minusDays(1);
    private Example example;

    @BeforeEach
    void start() throws IOException {
        example = new Example();
    }

    @AfterEach
    void stop() {
        example.close();
    }

    // the new task's window, after a last task with lastStatus ending at end (none when lastStatus is null)
    private Optional<ATModels.DateTimeRange> schedule(String timeZone, String frequency, DateTime integrationDate,
                                                      String strategy, ATStatus lastStatus, DateTime end) {
        // Needed because one test calls this helper several times; without it, a task from an
        // earlier call would be found below.
        example.database.drop();
        example.addConfig("c", timeZone, frequency, integrationDate, strategy, 1, "/data");
        if (lastStatus != null) {
            example.database.getCollection("tasks").insertOne(ExampleModels.Task.builder().taskId("last")
                    .configId(new ExampleModels.ConfigId("c")).status(lastStatus)
                    .taskDateTimeRange(new ATModels.DateTimeRange(lastStart, end))
                    .createdAt(now).updatedAt(now).build().toDocument());
        }
        // join blocks until scheduling has finished, so the query below sees its writes.
        example.schedulerService.scheduleTasks(now).toCompletableFuture().join();
        // The _id filter skips the seeded "last" task, so an empty result means the scheduler
        // wrote no new task.
        return Optional.ofNullable(example.database.getCollection("tasks").find(Filters.ne("_id", "last")).first())
                .map(ExampleModels.Task::fromDocument)
                .map(task -> {
                    // Runs only when a task exists, so empty results skip the status check.
                    assertEquals(ATStatus.PENDING, task.getStatus());
                    return task.getTaskDateTimeRange();
                });
    }

    private Optional<DateTime> startAfter(ATStatus lastStatus, String strategy) {
        // An integration date five days back lies before lastStart, so any start found here comes
        // from the last task, not from the integration date.
        return schedule("UTC", "DAILY", now.minusDays(5), strategy, lastStatus, lastEnd).map(ATModels.DateTimeRange::getStart);
    }

    @Test
    void schedulesFirstTaskFromIntegrationDateToLastPassedSlot() {
        DateTime integrationDate = now.minusDays(2);

        ATModels.DateTimeRange range = schedule("UTC", "DAILY", integrationDate, "STOP_TASK_CREATION", null, null).get();

        // For example, at 10:00 UTC with an integration date two days back, the window runs from
        // that instant to 00:00 UTC today.
        assertEquals(integrationDate.getMillis(), range.getStart().getMillis());
        assertEquals(slot.getMillis(), range.getEnd().getMillis());
    }

    @Test
    void startsAtIntegrationDateOnlyOnceBeforeLastPassedSlot() {
        assertTrue(schedule("UTC", "DAILY", now.plusDays(1), "STOP_TASK_CREATION", null, null).isEmpty());
        // The midpoint between the slot and now has already passed but lies after the last slot,
        // so no full window ends after it.
        DateTime afterSlot = new DateTime((slot.getMillis() + now.getMillis()) / 2);
        assertTrue(schedule("UTC", "DAILY", afterSlot, "STOP_TASK_CREATION", null, null).isEmpty());
    }

    @Test
    void startsAtLastEndAfterSuccessAndWaitsForUnfinishedTasks() {
        assertEquals(lastEnd.getMillis(), startAfter(ATStatus.SUCCESS, "STOP_TASK_CREATION").get().getMillis());
        assertTrue(startAfter(ATStatus.PENDING, "EXCLUDE_LAST_FAILED_TASK_TIME").isEmpty());
        assertTrue(startAfter(ATStatus.IN_PROGRESS, "EXCLUDE_LAST_FAILED_TASK_TIME").isEmpty());
        assertTrue(startAfter(ATStatus.FAILED_WITH_RETRY_REMAINING, "EXCLUDE_LAST_FAILED_TASK_TIME").isEmpty());
    }

    @Test
    void followsStrategyAfterExhaustedFailure() {
        assertTrue(startAfter(ATStatus.FAILED_WITH_RETRY_EXHAUSTED, "STOP_TASK_CREATION").isEmpty());
        // INCLUDE schedules the failed window again from its start, while EXCLUDE, below, skips it
        // and resumes at its end.
        assertEquals(lastStart.getMillis(), startAfter(ATStatus.FAILED_WITH_RETRY_EXHAUSTED, "INCLUDE_LAST_FAILED_TASK_TIME").get().getMillis());
        assertEquals(lastEnd.getMillis(), startAfter(ATStatus.FAILED_WITH_RETRY_EXHAUSTED, "EXCLUDE_LAST_FAILED_TASK_TIME").get().getMillis());
    }

    @Test
    void makesNoTaskWhenLastEndIsNotBeforeNewEndOrWithoutZoneOrForMonthly() {
        // A last task that ends exactly at the slot leaves no later window, so no task is made.
        assertTrue(schedule("UTC", "DAILY", now.minusDays(5), "STOP_TASK_CREATION", ATStatus.SUCCESS, slot).isEmpty());
        assertTrue(schedule(null, "DAILY", now.minusDays(5), "STOP_TASK_CREATION", null, null).isEmpty());
        assertTrue(schedule("UTC", "MONTHLY", now.minusDays(5), "STOP_TASK_CREATION", null, null).isEmpty());
    }
}
