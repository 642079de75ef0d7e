/*
 * Sends an email alert to the configured admin recipients by building an AdminAlertsDTO and
 * handing it to a Kafka producer. The recipient list and the application title are read from
 * configuration once, when the class loads, and every call shares them. The returned stage
 * completes with true after the producer reports the offset of the message.
 */
package galbevio.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;

import notifications.client.admin_alerts.kafka.AdminAlertsKafkaProducer;
import notifications.dtos.admin_email_alerts.AdminAlertsDTOs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;

import scala.collection.JavaConverters;
import scala.compat.java8.OptionConverters;

import util.Configurations;

@Singleton
public class ATAdminAlertsService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final AdminAlertsKafkaProducer adminAlertsKafkaProducer;

    /**
     * If the "admin-alerts-emails" setting is missing, the recipient list is empty rather than the
     * load failing. The Scala Option is converted to a Java Optional and the Scala Seq to a Java
     * List.
     */
    private static final List<String> adminEmails = OptionConverters.toJava(Configurations.getStringSeqOpt("admin-alerts-emails"))
            .map(JavaConverters::seqAsJavaList).orElse(Collections.emptyList());

    private static final String applicationTitle = Configurations.getString("application-title");

    @Inject
    public ATAdminAlertsService(AdminAlertsKafkaProducer adminAlertsKafkaProducer) {
        this.adminAlertsKafkaProducer = adminAlertsKafkaProducer;
    }

    public CompletionStage<Boolean> sendAdminAlerts(String subject, String message) {

        final AdminAlertsDTOs.Source source = AdminAlertsDTOs.Source.fromString(applicationTitle);

        final AdminAlertsDTOs.AdminAlertsDTO dto = new AdminAlertsDTOs.AdminAlertsDTO(adminEmails, subject, message, source);

        // A failed send comes back as an exceptional stage. This method only ever completes with
        // true, and only after the producer's metadata arrives.
        return adminAlertsKafkaProducer.sendAdminAlertsEmail(dto).thenApply(metadata -> {
            logger.info("[sendAdminAlerts] Admin alerts kafka producer produced a message: {} with offset: {}",
                    Json.toJson(dto), metadata.offset());
            return true;
        });
    }
}
