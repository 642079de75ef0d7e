/*
 * Models repeating task schedules as JSON: a daily schedule lists hour and minute items, a monthly
 * one lists day-of-month, hour and minute items, and both carry a repetition_frequency tag.
 * Reading the abstract TaskSchedule goes through TaskScheduleDeserializer, which reads the tag and
 * converts the whole tree to the matching concrete class. Those classes are filled through their
 * Lombok builders, with snake_case keys and unknown keys ignored. Their one-argument constructors
 * set the tag from the subtype rather than from the input.
 */
package galbevio;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

public interface TaskScheduleDTOs {

    // static vars
    public static final String REPETITION_FREQUENCY = "repetition_frequency";

    // enumerations
    static public enum RepetitionFrequency {
        MONTHLY("MONTHLY"),
        DAILY("DAILY"),
        ;

        @JsonValue
        final String asString;

        RepetitionFrequency(String asString) {
            this.asString = asString;
        }

        @Override
        public String toString() {
            return asString;
        }
    }

    // base/abstract classes
    @JsonDeserialize(using = TaskScheduleDeserializer.class)
    static abstract class TaskSchedule {
        /**
         * Being a public field with this key, it is written out on serialization. On reading, the
         * builders have no slot for it and ignore it, so only the subclass constructors set it.
         */
        @JsonProperty(REPETITION_FREQUENCY)
        @NonNull
        public RepetitionFrequency repetitionFrequency;
    }

    // schedule item definitions
    @Value
    @Builder
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonDeserialize(builder = DailyScheduleItem.DailyScheduleItemBuilder.class)
    public static class DailyScheduleItem {
        /**
         * If hour or minute is missing from the JSON, the builder passes null and Lombok's check
         * in the constructor throws NullPointerException. Values are stored as given, with no
         * bounds applied here.
         */
        @NonNull
        Integer hour;

        @NonNull
        Integer minute;

        @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
        public static class DailyScheduleItemBuilder {
        }
    }

    @Value
    @Builder
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonDeserialize(builder = MonthlyScheduleItem.MonthlyScheduleItemBuilder.class)
    public static class MonthlyScheduleItem {
        /**
         * With snake_case naming this maps to the JSON key day_of_month.
         */
        @NonNull
        Integer dayOfMonth;

        @NonNull
        Integer hour;

        @NonNull
        Integer minute;

        @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
        public static class MonthlyScheduleItemBuilder {

        }
    }

    // DTOs
    @Value
    @EqualsAndHashCode(callSuper = true)
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonDeserialize(builder = DailySchedule.DailyScheduleBuilder.class)
    public static class DailySchedule extends TaskSchedule {
        /**
         * Fixes the tag to DAILY, so a DailySchedule never carries another frequency whatever the
         * input said.
         */
        public DailySchedule(List<DailyScheduleItem> dailyScheduleItems) {
            this.repetitionFrequency = RepetitionFrequency.DAILY;
            this.dailyScheduleItems = dailyScheduleItems;
        }

        @NonNull
        List<DailyScheduleItem> dailyScheduleItems;

        /**
         * The empty prefix makes builder methods match keys such as daily_schedule_items.
         * ignoreUnknown drops the repetition_frequency key, for which the builder has no method.
         */
        @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
        public static class DailyScheduleBuilder {
        }
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonDeserialize(builder = MonthlySchedule.MonthlyScheduleBuilder.class)
    public static class MonthlySchedule extends TaskSchedule {
        /**
         * Fixes the tag to MONTHLY, mirroring DailySchedule.
         */
        public MonthlySchedule(List<MonthlyScheduleItem> monthlyScheduleItems) {
            this.repetitionFrequency = RepetitionFrequency.MONTHLY;
            this.monthlyScheduleItems = monthlyScheduleItems;
        }

        @NonNull
        List<MonthlyScheduleItem> monthlyScheduleItems;

        @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
        public static class MonthlyScheduleBuilder {
        }
    }

    // custom deserializers
    public class TaskScheduleDeserializer extends JsonDeserializer<TaskSchedule> {
        /**
         * A plain mapper made per deserializer instance does the nested conversion with default
         * settings, not those of the mapper that invoked this deserializer.
         */
        ObjectMapper objectMapper = new ObjectMapper();

        @Override
        public TaskSchedule deserialize(JsonParser jsonParser, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            // Reading the whole object as a tree first lets the tag be inspected before the type
            // is chosen. The same tree is then converted, so the tag can appear anywhere among the
            // keys.
            JsonNode node = jsonParser.readValueAsTree();
            // An absent key makes node.get return null, and asText then throws
            // NullPointerException. valueOf matches constant names exactly, so "DAILY" works while
            // "daily" or an unknown value throws IllegalArgumentException.
            RepetitionFrequency repetitionFrequency = RepetitionFrequency.valueOf(
                    node.get(REPETITION_FREQUENCY).asText());

            switch (repetitionFrequency) {
                case DAILY: 
                    return objectMapper.convertValue(node, DailySchedule.class);
                case MONTHLY: 
                    return objectMapper.convertValue(node, MonthlySchedule.class);
                // Reached only if RepetitionFrequency gains a constant that has no case here.
                default:
                    throw new IllegalStateException("Unexpected value: " + repetitionFrequency);
            }
        }
    }
}
