/*
 * Defines immutable, Jackson-mapped settings for an API integration: an endpoint (URL plus HTTP
 * method) and authentication that is either none or REST-based with username/password or token
 * credentials. The two abstract bases are polymorphic. A custom deserializer reads each object as
 * a tree, checks a discriminator field ("authentication_type" or "credentials_type"), then
 * converts the same tree into the matching concrete class through that class's builder. Each
 * concrete constructor sets its own discriminator, so the stored tag follows the class chosen
 * rather than the raw input.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * A Data Transfer Object for an API Integration.
 * An API Integration defines the endpoint used to push and/or pull data, and the authentication mechanism if required.
 */
public interface APIIntegrationConfigDTOs {

    /**
     * JSON key that both marks the authentication kind when serializing and is read back by
     * AuthenticationConfigDeserializer to pick the concrete class.
     */
    String AUTHENTICATION_TYPE = "authentication_type";

    /**
     * JSON key that both marks the credentials kind when serializing and is read back by
     * AuthenticationCredentialsDeserializer to pick the concrete class.
     */
    String CREDENTIALS_TYPE = "credentials_type";

    enum HTTPRequestMethod {

        GET("GET"),
        POST("POST");

        @JsonValue
        final String asString;

        HTTPRequestMethod(String asString) { this.asString = asString; }

        @Override
        public String toString() { return this.asString; }
    }

    enum AuthenticationType {
        /**
         * The deserializer resolves the tag with valueOf, which matches constant names, so each
         * asString must stay equal to its constant name for written JSON to read back.
         */
        NO_AUTHENTICATION("NO_AUTHENTICATION"),
        REST_BASED("REST_BASED");

        @JsonValue
        final String asString;

        AuthenticationType(String asString) { this.asString = asString; }

        @Override
        public String toString() { return this.asString; }
    }

    enum CredentialsType {
        USERNAME_PASSWORD("USERNAME_PASSWORD"),
        TOKEN("TOKEN");

        @JsonValue
        final String asString;

        CredentialsType(String asString) { this.asString = asString; }

        @Override
        public String toString() { return this.asString; }
    }

    @JsonDeserialize(using = AuthenticationCredentialsDeserializer.class)
    abstract class AuthenticationCredentials {

        /**
         * Set only by subclass constructors; the builders have no such property, so the incoming
         * credentials_type serves dispatch only and is skipped by ignoreUnknown.
         */
        @JsonProperty(CREDENTIALS_TYPE)
        @NonNull
        CredentialsType credentialsType;
    }

    @Value
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonDeserialize(builder = UsernamePasswordCred.UsernamePasswordCredBuilder.class)
    @Builder @EqualsAndHashCode(callSuper = true)
    final class UsernamePasswordCred extends AuthenticationCredentials {

        @NonNull
        private final String username;

        @NonNull
        private final String password;

        UsernamePasswordCred(String username, String password) {

            this.credentialsType = CredentialsType.USERNAME_PASSWORD;
            this.username = username;
            this.password = password;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class UsernamePasswordCredBuilder {}
    }

    @Value
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonDeserialize(builder = TokenCred.TokenCredBuilder.class)
    @Builder @EqualsAndHashCode(callSuper = true)
    final class TokenCred extends AuthenticationCredentials {

        @NonNull
        private final String token;

        /**
         * Called by the builder as well, so every TokenCred carries the TOKEN tag whatever JSON it
         * came from.
         */
        TokenCred(String token) {

            this.credentialsType = CredentialsType.TOKEN;
            this.token = token;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class TokenCredBuilder {}
    }


    @JsonDeserialize(using = AuthenticationConfigDeserializer.class)
    abstract class AuthenticationConfig {

        /**
         * Serialized through this annotation under "authentication_type"; on input the builders
         * ignore it and only the deserializer reads it.
         */
        @JsonProperty(AUTHENTICATION_TYPE)
        @NonNull
        AuthenticationType authenticationType;

        public AuthenticationType getAuthenticationType() { return this.authenticationType; }
    }

    @Value
    @JsonIgnoreProperties(ignoreUnknown = true) // POJO deserializers ignore extra JSON fields
    @JsonDeserialize(builder = NoAuthenticationConfig.NoAuthenticationConfigBuilder.class)
    @Builder @EqualsAndHashCode(callSuper = true)
    final class NoAuthenticationConfig extends AuthenticationConfig {

        /**
         * The builder has no properties, so build() calls this constructor and the only state is
         * the NO_AUTHENTICATION tag.
         */
        public NoAuthenticationConfig() {

            this.authenticationType = AuthenticationType.NO_AUTHENTICATION;
        }


        @JsonIgnoreProperties(ignoreUnknown = true) // POJO deserializers ignore extra JSON fields
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class NoAuthenticationConfigBuilder {}
    }

    @Value
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonDeserialize(builder = RESTAuthenticationConfig.RESTAuthenticationConfigBuilder.class)
    @Builder @EqualsAndHashCode(callSuper = true)
    final class RESTAuthenticationConfig extends AuthenticationConfig {

        @NonNull
        private final String url;

        /**
         * Read from "authentication_credentials" (snake case) and resolved to a concrete class by
         * AuthenticationCredentialsDeserializer through the base type's annotation.
         */
        @NonNull
        private final AuthenticationCredentials authenticationCredentials;

        RESTAuthenticationConfig(String url, AuthenticationCredentials authenticationCredentials) {

            this.authenticationType = AuthenticationType.REST_BASED;
            this.url = url;
            this.authenticationCredentials = authenticationCredentials;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class RESTAuthenticationConfigBuilder {}
    }


    /**
     * Plain value type with no polymorphism; JSON keys are "url" and "http_request_method", the
     * latter matched against the enum's written strings.
     */
    @Value
    @JsonIgnoreProperties(ignoreUnknown = true) // POJO deserializers ignore extra JSON fields
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonDeserialize(builder = APIEndpointConfig.APIEndpointConfigBuilder.class)
    @Builder @EqualsAndHashCode @AllArgsConstructor
    final class APIEndpointConfig {

        @NonNull
        private final String url;

        @NonNull
        private final HTTPRequestMethod httpRequestMethod;

        @JsonIgnoreProperties(ignoreUnknown = true) // POJO deserializers ignore extra JSON fields
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class APIEndpointConfigBuilder {}
    }


    /**
     * Top-level object tying authentication to the endpoint; keys are "authentication_config" and
     * "api_endpoint_config", each deserialized by the mechanism of its declared type.
     */
    @Value
    @JsonIgnoreProperties(ignoreUnknown = true) // POJO deserializers ignore extra JSON fields
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonDeserialize(builder = APIIntegrationConfig.APIIntegrationConfigBuilder.class)
    @Builder @EqualsAndHashCode @AllArgsConstructor
    final class APIIntegrationConfig {

        @NonNull
        private final AuthenticationConfig authenticationConfig;

        @NonNull
        private final APIEndpointConfig apiEndpointConfig;


        @JsonIgnoreProperties(ignoreUnknown = true) // POJO deserializers ignore extra JSON fields
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class APIIntegrationConfigBuilder {}
    }

    class AuthenticationConfigDeserializer extends JsonDeserializer<AuthenticationConfig> {

        /**
         * A separate default-configured mapper, so features set on the caller's mapper do not
         * apply when the tree is converted into the concrete class.
         */
        ObjectMapper objectMapper = new ObjectMapper();

        @Override
        public AuthenticationConfig deserialize(JsonParser parser, DeserializationContext ctx) throws IOException, JsonProcessingException {
            // The whole object is buffered as a tree so its discriminator can be inspected before
            // the target class is known, then the same tree is converted.
            JsonNode node = parser.readValueAsTree();
            // For example
            // {"authentication_type":"REST_BASED","url":"u","authentication_credentials":{...}}
            // yields REST_BASED and a RESTAuthenticationConfig. A missing key makes node.get
            // return null and asText throw NullPointerException; an unknown name makes valueOf
            // throw IllegalArgumentException.
            AuthenticationType type = AuthenticationType.valueOf(node.get(AUTHENTICATION_TYPE).asText());
            switch (type) {
                case NO_AUTHENTICATION:
                    return objectMapper.convertValue(node, NoAuthenticationConfig.class);
                case REST_BASED:
                    return objectMapper.convertValue(node, RESTAuthenticationConfig.class);
                // Reached only if a constant is added to AuthenticationType without a matching
                // case here.
                default:
                    throw new IllegalStateException("Unexpected value of authenticationType: " + type);
            }
        }
    }

    class AuthenticationCredentialsDeserializer extends JsonDeserializer<AuthenticationCredentials> {

        /**
         * Same role as in AuthenticationConfigDeserializer: nested conversion uses default
         * settings, not the caller's.
         */
        ObjectMapper objectMapper = new ObjectMapper();

        @Override
        public AuthenticationCredentials deserialize(JsonParser parser, DeserializationContext ctx) throws IOException, JsonProcessingException {

            JsonNode node = parser.readValueAsTree();
            // For example {"credentials_type":"TOKEN","token":"t"} resolves to TOKEN and converts
            // to TokenCred, whose builder takes "token" and skips the tag. A missing key or
            // unrecognized name throws before any switch branch is taken.
            CredentialsType type = CredentialsType.valueOf(node.get(CREDENTIALS_TYPE).asText());
            switch (type) {
                case USERNAME_PASSWORD:
                    return objectMapper.convertValue(node, UsernamePasswordCred.class);
                case TOKEN:
                    return objectMapper.convertValue(node, TokenCred.class);
                // Reached only if a constant is added to CredentialsType without a matching case
                // here.
                default:
                    throw new IllegalStateException("Unexpected value of credentialsType: " + type);
            }
        }
    }
}
