// Stand-in for the maker's notifications library, which is not served: the admin alert message.
package notifications.dtos.admin_email_alerts;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

import lombok.Value;

public interface AdminAlertsDTOs {

    // the application that raises the alert
    @Value
    class Source {
        @JsonValue
        String title;

        public static Source fromString(String title) {
            return new Source(title);
        }
    }

    @Value
    class AdminAlertsDTO {
        List<String> emails;
        String subject;
        String message;
        Source source;
    }
}
