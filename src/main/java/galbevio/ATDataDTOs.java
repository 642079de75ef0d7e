/*
 * Holds the task status values and the authentication response types that travel as JSON. ATStatus
 * writes itself as its fixed string and names the statuses that can still be picked up.
 * AuthenticationResponse is the common base for a response carrying a token, which Jackson reads
 * through its Lombok builder, and for a response with no fields.
 */
package galbevio;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

public interface ATDataDTOs {

    // status/state of a task
    public enum ATStatus {
        PENDING("PENDING"),
        IN_PROGRESS("IN_PROGRESS"),
        SUCCESS("SUCCESS"),
        FAILED_WITH_RETRY_REMAINING("FAILED_WITH_RETRY_REMAINING"),
        FAILED_WITH_RETRY_EXHAUSTED("FAILED_WITH_RETRY_EXHAUSTED");

        @JsonValue
        final String asString;

        /**
         * Gives the string forms of every status except SUCCESS and FAILED_WITH_RETRY_EXHAUSTED,
         * in declaration order. Arrays.asList builds a new fixed-size list on each call.
         */
        public static List<String> getToBePickedStatusStrs() {
            return Arrays.asList(PENDING.toString(),
            IN_PROGRESS.toString(),
            FAILED_WITH_RETRY_REMAINING.toString()
            );
        }

        ATStatus(String asString) {
            this.asString = asString;
        }

        @Override
        public String toString() {
            return asString;
        }

        /**
         * Only FAILED_WITH_RETRY_EXHAUSTED counts as failed, so FAILED_WITH_RETRY_REMAINING gives
         * false.
         */
        public boolean isFailed() {
            return FAILED_WITH_RETRY_EXHAUSTED.equals(this);
        }
    }

    // Base/ Abstract classes
    public static abstract class AuthenticationResponse {}

    // DTOs
    @Value
    @Builder
    @AllArgsConstructor
    @EqualsAndHashCode(callSuper = true)
    @JsonDeserialize(builder = AuthenticationHeaderResponse.AuthenticationHeaderResponseBuilder.class)
    public static class AuthenticationHeaderResponse extends AuthenticationResponse {
        String token;

        /**
         * The empty prefix lets Jackson call the builder method token(...) for a JSON key named
         * token.
         */
        @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
        public static class AuthenticationHeaderResponseBuilder {}
    }

    public class NoAuthenticationRequiredResponse extends AuthenticationResponse {}
}
