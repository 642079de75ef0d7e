// Stand-in for the maker's API-handler library, which is not served: a value or an error message.
package n_planning_tool_client.utils.api_handler;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

public interface ValidationRepresentations {

    class ValError {
        private final String message;

        public ValError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    class Either<L, R> {
        public final Optional<L> left;
        public final Optional<R> right;

        Either(Optional<L> left, Optional<R> right) {
            this.left = left;
            this.right = right;
        }
    }

    class Val<T> {
        private final Either<ValError, T> response;

        private Val(Either<ValError, T> response) {
            this.response = response;
        }

        public static <T> Val<T> successResponse(T value) {
            return new Val<>(new Either<>(Optional.empty(), Optional.ofNullable(value)));
        }

        public static <T> Val<T> failedValResponse(String message) {
            return new Val<>(new Either<>(Optional.of(new ValError(message)), Optional.empty()));
        }

        public boolean hasValError() {
            return response.left.isPresent();
        }

        public Either<ValError, T> getResponse() {
            return response;
        }

        public <U> CompletionStage<Val<U>> mapF(Function<T, CompletionStage<U>> f) {
            if (hasValError()) {
                return CompletableFuture.completedFuture(failedValResponse(response.left.get().getMessage()));
            }
            return f.apply(response.right.orElse(null)).thenApply(Val::successResponse);
        }
    }
}
