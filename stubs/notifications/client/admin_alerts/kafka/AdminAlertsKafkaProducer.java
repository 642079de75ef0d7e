// Stand-in for the maker's admin-alerts Kafka client, which is not served. No Kafka broker is here:
// it sends through kafka-clients' MockProducer, from which the sent records can be read back.
package notifications.client.admin_alerts.kafka;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import notifications.dtos.admin_email_alerts.AdminAlertsDTOs;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

import play.libs.Json;

@Singleton
public class AdminAlertsKafkaProducer {

    public static final String TOPIC = "admin-alerts";

    private final MockProducer<String, String> producer =
            new MockProducer<>(true, null, new StringSerializer(), new StringSerializer());

    public CompletionStage<RecordMetadata> sendAdminAlertsEmail(AdminAlertsDTOs.AdminAlertsDTO dto) {
        final CompletableFuture<RecordMetadata> result = new CompletableFuture<>();
        producer.send(new ProducerRecord<>(TOPIC, Json.toJson(dto).toString()), (metadata, e) -> {
            if (e != null) {
                result.completeExceptionally(e);
            } else {
                result.complete(metadata);
            }
        });
        return result;
    }

    public List<ProducerRecord<String, String>> history() {
        return producer.history();
    }
}
