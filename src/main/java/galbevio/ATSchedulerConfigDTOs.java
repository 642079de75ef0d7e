/*
 * Defines the choices for task creation after a failure, each written to JSON as its own string,
 * and a base type for configuration ids whose equals hands off to a value comparison.
 */
package galbevio;

import com.fasterxml.jackson.annotation.JsonValue;

public interface ATSchedulerConfigDTOs {
    static public enum TaskCreationStrategyAfterFailure {
        STOP_TASK_CREATION("STOP_TASK_CREATION"),
        INCLUDE_LAST_FAILED_TASK_TIME("INCLUDE_LAST_FAILED_TASK_TIME"),
        EXCLUDE_LAST_FAILED_TASK_TIME("EXCLUDE_LAST_FAILED_TASK_TIME"),
        ;

        @JsonValue
        final String asString;

        TaskCreationStrategyAfterFailure(String asString) {
            this.asString = asString;
        }

        @Override
        public String toString() {
            return asString;
        }
    }

    // base/abstract classes
    static abstract class ConfigId {
        public abstract Boolean isEqualByValue(ConfigId configId);

        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            // Requiring the exact same runtime class means that two different subclasses never
            // compare equal. It also means isEqualByValue only receives an argument of its own
            // class, so subclasses can cast it without checking.
            if(obj == null || getClass() != obj.getClass()) {
                return false;
            }

            return isEqualByValue((ConfigId) obj);
        }
    }
}
