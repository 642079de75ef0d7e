/*
 * Implements the library's abstract services over one MongoDB database's configs, tasks and data
 * collections. ConfigService loads one config by id. SchedulerService supplies the library's
 * scheduler with all configs, each config's latest task and the configs' time zones, then inserts
 * the task details the scheduler hands back. ExecutorService gives the MongoDB-based executor its
 * collection, sort key, exclusion filter and replace logic, and stores fetched data. DataService
 * authenticates, GETs and parses the endpoint's JSON, while Executor and ExecutorProvider only
 * bind the generic types. Most blocking MongoDB calls run inside supplyAsync on the default async
 * pool; updateTaskById runs on the caller's thread.
 */
package galbevio.example;

import akka.actor.ActorSystem;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import galbevio.APIIntegrationConfigDTOs;
import galbevio.ATDataDTOs;
import galbevio.example.ExampleModels.Config;
import galbevio.example.ExampleModels.ConfigId;
import galbevio.example.ExampleModels.Task;
import galbevio.extensions.Unit;
import galbevio.models.ATModels;
import galbevio.service.ATAdminAlertsService;
import galbevio.service.ATExecutor;
import galbevio.service.ATExecutorProvider;
import galbevio.service.ATSchedulerConfigService;
import galbevio.service.ATSchedulerService;
import galbevio.service.DedicatedATDataRAndTService;
import galbevio.service.MongoDBATExecutorService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import n_planning_tool_client.utils.api_handler.ValidationRepresentations;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The application's services over one MongoDB database: collections configs, tasks and data.
 */
public interface ExampleServices {

    class ConfigService implements ATSchedulerConfigService<ConfigId, Config> {
        private final MongoCollection<Document> configs;

        public ConfigService(MongoDatabase database) {
            this.configs = database.getCollection("configs");
        }

        @Override
        public CompletionStage<Config> getSchedulerConfigById(ConfigId configId) {
            // A missing config becomes a NullPointerException carrying "No config <id>", which
            // fails the returned stage; the tests show a task whose config cannot load ends
            // FAILED_WITH_RETRY_EXHAUSTED.
            return CompletableFuture.supplyAsync(() -> Config.fromDocument(Objects.requireNonNull(
                    configs.find(Filters.eq("_id", configId.getId())).first(), "No config " + configId)));
        }
    }

    class SchedulerService extends ATSchedulerService<String, ConfigId, Config, Task> {
        private final MongoCollection<Document> configs;
        private final MongoCollection<Document> tasks;

        public SchedulerService(MongoDatabase database) {
            this.configs = database.getCollection("configs");
            this.tasks = database.getCollection("tasks");
        }

        @Override
        public CompletionStage<Map<ConfigId, Config>> getConfigIdToConfigMap() {
            // Loads every config, disabled ones included; toMap would throw on a repeated key,
            // which the unique _id rules out here.
            return CompletableFuture.supplyAsync(() -> configs.find().into(new ArrayList<>()).stream()
                    .map(Config::fromDocument).collect(Collectors.toMap(Config::getConfigId, c -> c)));
        }

        @Override
        public CompletionStage<Map<ConfigId, Task>> getConfigIdToLastAttemptedTaskMap(List<ConfigId> configIds) {
            return CompletableFuture.supplyAsync(() -> {
                final Map<ConfigId, Task> lastTasks = new HashMap<>();
                // One query per config id, sorted by the stored range end in descending order, so
                // the first document is the task reaching furthest forward; configs with no tasks
                // get no entry in the map.
                configIds.forEach(configId -> Optional.ofNullable(tasks.find(Filters.eq(ExampleModels.CONFIG_ID, configId.getId()))
                        .sort(Sorts.descending(ATModels.TASK_DATE_TIME_RANGE + ".end")).first())
                        .ifPresent(document -> lastTasks.put(configId, Task.fromDocument(document))));
                return lastTasks;
            });
        }

        @Override
        public CompletionStage<Map<ConfigId, DateTimeZone>> getConfigIdToDateTimeZoneMap(List<ConfigId> configIds) {
            return CompletableFuture.supplyAsync(() -> {
                final Map<ConfigId, DateTimeZone> zones = new HashMap<>();
                // A single $in query restricted to documents that have time_zone, so configs
                // without a zone are absent from the result; DateTimeZone.forID throws for an
                // unknown zone id.
                configs.find(Filters.and(Filters.in("_id", configIds.stream().map(ConfigId::getId).collect(Collectors.toList())),
                                Filters.exists("time_zone")))
                        .forEach(document -> zones.put(new ConfigId(document.getString("_id")),
                                DateTimeZone.forID(document.getString("time_zone"))));
                return zones;
            });
        }

        @Override
        public CompletionStage<List<ATModels.PrimaryATDetails<String, ConfigId, Task>>> transformAndSaveTasks(
                List<ATModels.PrimaryATDetails<String, ConfigId, Task>> primaryTaskDetails, DateTime now) {
            return CompletableFuture.supplyAsync(() -> {
                // Each detail is saved as a new document with a fresh ObjectId hex string as _id.
                // Inserts happen one at a time, so a failure partway leaves the earlier ones
                // stored.
                primaryTaskDetails.forEach(details -> tasks.insertOne(Task.builder()
                        .taskId(new ObjectId().toHexString())
                        .configId(details.getConfigId())
                        .status(details.getStatus())
                        .taskDateTimeRange(details.getTaskDateTimeRange())
                        .retryCount(details.getRetryCount())
                        .attemptAfter(details.getAttemptAfter())
                        .failureReason(details.getFailureReason())
                        .createdAt(details.getCreatedAt())
                        .updatedAt(details.getUpdatedAt())
                        .build().toDocument()));
                // Returns the input list unchanged, so the generated task ids are not passed back
                // to the caller.
                return primaryTaskDetails;
            });
        }
    }

    class ExecutorService extends MongoDBATExecutorService<String, ConfigId, Config, Task> {
        private final MongoCollection<Document> tasks;
        private final MongoCollection<Document> data;
        private final DataService dataService;

        public ExecutorService(MongoDatabase database, ConfigService configService, ATAdminAlertsService alertsService,
                               DataService dataService) {
            super(configService, alertsService);
            this.tasks = database.getCollection("tasks");
            this.data = database.getCollection("data");
            this.dataService = dataService;
        }

        @Override
        protected Bson getExcludedIdsFilter(List<Task> excludedTasks) {
            // Builds a $nin over the excluded tasks' ids only; no other field of the excluded
            // tasks is read.
            return Filters.nin("_id", excludedTasks.stream().map(Task::getTaskId).collect(Collectors.toList()));
        }

        @Override
        protected MongoCollection<Document> getCollection() {
            return tasks;
        }

        @Override
        protected String getSortKey() {
            // Tasks are picked in created_at order; the picking test shows the oldest created
            // comes first.
            return ExampleModels.CREATED_AT;
        }

        @Override
        protected Task toModel(Document document) {
            return Task.fromDocument(document);
        }

        @Override
        protected CompletionStage<Boolean> updateTaskById(String _id, Task task) {
            // Replaces the whole document and reports true only when exactly one document was
            // modified; a replacement identical to the stored document counts as zero modified.
            return CompletableFuture.completedFuture(
                    tasks.replaceOne(Filters.eq("_id", _id), task.toDocument()).getModifiedCount() == 1);
        }

        // the transformed data is stored with its task id
        @Override
        protected CompletionStage<ValidationRepresentations.Val<Unit>> fetchAndIngestData(Task task, Config config) {
            // The document inserted is the one transformData returned, with task_id appended to it
            // in place before insertion.
            return dataService.fetchTransformedData(config.getIntegrationConfig(), task).thenCompose(val -> val.mapF(document -> {
                data.insertOne(document.append("task_id", task.getTaskId()));
                return CompletableFuture.completedFuture(Unit.INSTANCE);
            }));
        }
    }

    // GETs the endpoint's url; only NO_AUTHENTICATION is answered
    class DataService extends DedicatedATDataRAndTService<String, ConfigId, Task, String, Document> {
        /**
         * One client is shared by every fetch this service makes.
         */
        private final HttpClient httpClient = HttpClient.newHttpClient();

        @Override
        protected CompletionStage<ATDataDTOs.AuthenticationResponse> authenticateRequest(APIIntegrationConfigDTOs.AuthenticationConfig authConfig) {
            if (authConfig.getAuthenticationType() == APIIntegrationConfigDTOs.AuthenticationType.NO_AUTHENTICATION) {
                return CompletableFuture.completedFuture(new ATDataDTOs.NoAuthenticationRequiredResponse());
            }
            // Any other authentication type fails the returned stage instead of returning a
            // response.
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Unsupported authentication: " + authConfig.getAuthenticationType()));
        }

        @Override
        protected CompletionStage<ValidationRepresentations.Val<String>> fetchDataFromExternalService(
                ATDataDTOs.AuthenticationResponse authResponse, APIIntegrationConfigDTOs.APIIntegrationConfig config, Task task) {
            // Only the URL is read from the endpoint config; the request uses the builder's
            // default GET whatever http_request_method says.
            final String url = config.getApiEndpointConfig().getUrl();
            // Any status other than 200 becomes a failed Val with the message "<url> answered
            // <status>"; a connection error instead completes the stage exceptionally.
            return httpClient.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> response.statusCode() == 200
                            ? ValidationRepresentations.Val.successResponse(response.body())
                            : ValidationRepresentations.Val.failedValResponse(url + " answered " + response.statusCode()));
        }

        @Override
        protected CompletionStage<Document> transformData(String data) {
            // Document.parse runs before the future is built, so a body that is not a JSON object
            // throws out of this method rather than failing the returned stage.
            return CompletableFuture.completedFuture(Document.parse(data));
        }
    }

    class Executor extends ATExecutor<String, ConfigId, Config, Task, ExecutorService> {
        public Executor(ExecutorService executorService, ATAdminAlertsService alertsService) {
            super(executorService, alertsService);
        }
    }

    class ExecutorProvider extends ATExecutorProvider<String, ConfigId, Config, Task, ExecutorService, Executor> {
        public ExecutorProvider(Executor executor, ActorSystem actorSystem) {
            super(executor, actorSystem);
        }
    }
}
