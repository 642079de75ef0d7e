/*
 * Builds a runnable demonstration: an in-memory MongoDB server bound to a local port, a MongoDB
 * client and database over it, a local HTTP server standing in for the external service, and the
 * application's config, scheduler, data and executor services built over that one database. The
 * constructor must keep its order, because each service takes the ones built before it. close
 * stops the HTTP server, then the client, then the Mongo server. main inserts two configs,
 * schedules tasks, and starts the executor through the provider. It then polls until no task is
 * left to pick, prints the tasks, the stored data and the produced alerts, and schedules once more
 * to show how many new tasks appear.
 */
package galbevio.example;

import akka.actor.ActorSystem;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import galbevio.ATDataDTOs;
import galbevio.models.ATModels;
import galbevio.service.ATAdminAlertsService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import notifications.client.admin_alerts.kafka.AdminAlertsKafkaProducer;

import org.bson.Document;
import org.joda.time.DateTime;

/**
 * A calling application: an in-memory MongoDB, an external service on 127.0.0.1, and the library's
 * services joined as the application joins them.
 */
public class Example implements AutoCloseable {

    /**
     * Bound in the constructor with the in-memory backend, so its contents last only as long as
     * this instance.
     */
    public final MongoServer mongoServer = new MongoServer(new MemoryBackend());
    public final MongoClient mongoClient;
    public final MongoDatabase database;
    public final HttpServer externalService;
    /**
     * Created with no modules, so the producer and the alerts service come from Guice's
     * just-in-time bindings; main and the tests read the alerts sent through alertsService from
     * this producer's history().
     */
    public final Injector injector = Guice.createInjector();
    public final AdminAlertsKafkaProducer producer = injector.getInstance(AdminAlertsKafkaProducer.class);
    public final ATAdminAlertsService alertsService = injector.getInstance(ATAdminAlertsService.class);
    public final ExampleServices.ConfigService configService;
    public final ExampleServices.SchedulerService schedulerService;
    /**
     * Built at field initialisation because ExecutorService needs it in the constructor, and tests
     * also call it directly.
     */
    public final ExampleServices.DataService dataService = new ExampleServices.DataService();
    public final ExampleServices.ExecutorService executorService;
    public final ExampleServices.Executor executor;

    public Example() throws IOException {
        // bind() with no arguments picks the address itself and returns it, so the client URL is
        // built from whatever host and port were bound rather than a fixed port.
        final InetSocketAddress mongoAddress = mongoServer.bind();
        mongoClient = MongoClients.create("mongodb://" + mongoAddress.getHostString() + ":" + mongoAddress.getPort());
        database = mongoClient.getDatabase("example");
        configService = new ExampleServices.ConfigService(database);
        schedulerService = new ExampleServices.SchedulerService(database);
        // ExecutorService reads configs through configService and fetches through dataService;
        // Executor wraps this same executorService, so both must exist before executor is built.
        executorService = new ExampleServices.ExecutorService(database, configService, alertsService, dataService);
        executor = new ExampleServices.Executor(executorService, alertsService);

        // the external service: /data answers data, anything else 404
        externalService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        externalService.createContext("/", exchange -> {
            // Every /data request gets the same fixed JSON, which the tests expect to arrive in
            // the data collection as items [1, 2, 3].
            final byte[] body = "{\"items\": [1, 2, 3]}".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/data")) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response in both branches.
            exchange.close();
        });
        externalService.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + externalService.getAddress().getPort() + path;
    }

    // a config with a daily slot at 00:00 in its zone; timeZone null leaves the zone out
    public void addConfig(String id, String timeZone, String repetitionFrequency, DateTime integrationDate,
                          String strategyAfterFailure, int maxRetryCount, String path) {
        // Both daily and monthly item lists are always written, whatever repetitionFrequency says;
        // the value is spliced into the JSON unescaped.
        final String schedule = "{\"repetition_frequency\": \"" + repetitionFrequency + "\", "
                + "\"daily_schedule_items\": [{\"hour\": 0, \"minute\": 0}], "
                + "\"monthly_schedule_items\": [{\"day_of_month\": 1, \"hour\": 0, \"minute\": 0}]}";
        // The endpoint URL comes from url(path), so each config points at this instance's HTTP
        // server.
        final String integration = "{\"authentication_config\": {\"authentication_type\": \"NO_AUTHENTICATION\"}, "
                + "\"api_endpoint_config\": {\"url\": \"" + url(path) + "\", \"http_request_method\": \"GET\"}}";
        // integration_date, created_at and updated_at all hold the epoch millis of
        // integrationDate, and enabled is always true; Config.fromDocument reads these keys back
        // with getLong, getInteger and getBoolean.
        final Document config = new Document("_id", id)
                .append("integration_date", integrationDate.getMillis())
                .append("task_schedule", Document.parse(schedule))
                .append("task_creation_strategy_after_failure", strategyAfterFailure)
                .append("max_retry_count", maxRetryCount)
                .append("integration_config", Document.parse(integration))
                .append("enabled", true)
                .append(ExampleModels.CREATED_AT, integrationDate.getMillis())
                .append(ExampleModels.UPDATED_AT, integrationDate.getMillis());
        // When timeZone is null the key is left out entirely, so the scheduler's exists filter
        // omits this config from the zone map.
        if (timeZone != null) {
            config.append("time_zone", timeZone);
        }
        // The id becomes _id, so inserting the same id twice fails with a duplicate-key error; the
        // test helper checks for an existing config first.
        database.getCollection("configs").insertOne(config);
    }

    /**
     * True while at least one task has a status in the library's to-be-picked list; main and the
     * provider test poll on it.
     */
    public boolean hasTaskToPick() {
        return database.getCollection("tasks").countDocuments(
                Filters.in(ATModels.STATUS, ATDataDTOs.ATStatus.getToBePickedStatusStrs())) > 0;
    }

    @Override
    public void close() {
        // stop(0) returns without waiting for open exchanges; the client is closed before the
        // server it talks to is shut down.
        externalService.stop(0);
        mongoClient.close();
        mongoServer.shutdown();
    }

    public static void main(String[] args) throws Exception {
        // Created outside the try so the finally block terminates it even when the Example
        // constructor throws.
        final ActorSystem actorSystem = ActorSystem.create("example");
        try (Example example = new Example()) {
            final DateTime now = DateTime.now();
            // Both configs started two days ago with a midnight daily slot and a single allowed
            // retry, in different zones; the first endpoint answers 200 with data, the second
            // answers 404.
            example.addConfig("config-with-data", "Europe/Berlin", "DAILY", now.minusDays(2),
                    "EXCLUDE_LAST_FAILED_TASK_TIME", 1, "/data");
            example.addConfig("config-with-404", "Asia/Kolkata", "DAILY", now.minusDays(2),
                    "EXCLUDE_LAST_FAILED_TASK_TIME", 1, "/missing");

            // join blocks until the new tasks have been inserted, so the printout below sees them.
            example.schedulerService.scheduleTasks(now).toCompletableFuture().join();
            System.out.println("Tasks scheduled:");
            example.database.getCollection("tasks").find().forEach(task -> System.out.println("  " + task.toJson()));

            // start returns at once and the executor runs asynchronously on the actor system; the
            // loop polls every 500 ms until no task remains pickable.
            new ExampleServices.ExecutorProvider(example.executor, actorSystem).getImplementation().start();
            while (example.hasTaskToPick()) {
                Thread.sleep(500);
            }
            Thread.sleep(500); // the last alert follows the last status update

            System.out.println("Tasks executed:");
            example.database.getCollection("tasks").find().map(ExampleModels.Task::fromDocument).forEach(task ->
                    System.out.println("  " + task.getConfigId() + ": " + task.getStatus() + ", failure reason: "
                            + task.getFailureReason() + ", retry count: " + task.getRetryCount()));
            System.out.println("Data stored:");
            example.database.getCollection("data").find().forEach(data -> System.out.println("  " + data.toJson()));
            System.out.println("Admin alerts sent:");
            example.producer.history().forEach(record -> System.out.println("  " + record.value()));

            // The difference between the task counts before and after a second scheduling run is
            // the number of tasks that run created.
            final long tasksBefore = example.database.getCollection("tasks").countDocuments();
            example.schedulerService.scheduleTasks(DateTime.now()).toCompletableFuture().join();
            final long newTasks = example.database.getCollection("tasks").countDocuments() - tasksBefore;
            System.out.println("Scheduled again: " + newTasks + " new task(s)");
        } finally {
            actorSystem.terminate();
        }
    }
}
