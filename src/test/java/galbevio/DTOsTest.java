/*
 * Checks how the library's DTOs map to and from JSON through Play's Json. Polymorphic schedule,
 * authentication and credential types are chosen by a type field. The tests cover nested endpoint
 * configs, a token response, and a date range written as epoch millis. The read helper lets test
 * JSON use single quotes by swapping each one for a double quote before parsing, so a test string
 * cannot contain a literal single quote.
 */
package galbevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import galbevio.models.ATModels;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import play.libs.Json;

class DTOsTest {

    private static <T> T read(String json, Class<T> type) {
        return Json.fromJson(Json.parse(json.replace('\'', '"')), type);
    }

    @Test
    void readsDailyAndMonthlySchedules() {
        // repetition_frequency selects the subtype; the cast would fail if DAILY did not yield a
        // DailySchedule.
        TaskScheduleDTOs.DailySchedule daily = (TaskScheduleDTOs.DailySchedule) read(
                "{'repetition_frequency': 'DAILY', 'daily_schedule_items': [{'hour': 6, 'minute': 30}]}",
                TaskScheduleDTOs.TaskSchedule.class);
        assertEquals(new TaskScheduleDTOs.DailyScheduleItem(6, 30), daily.getDailyScheduleItems().get(0));

        TaskScheduleDTOs.MonthlySchedule monthly = (TaskScheduleDTOs.MonthlySchedule) read(
                "{'repetition_frequency': 'MONTHLY', 'monthly_schedule_items': [{'day_of_month': 3, 'hour': 6, 'minute': 30}]}",
                TaskScheduleDTOs.TaskSchedule.class);
        assertEquals(new TaskScheduleDTOs.MonthlyScheduleItem(3, 6, 30), monthly.getMonthlyScheduleItems().get(0));
    }

    @Test
    void readsAPIIntegrationConfig() {
        // A REST_BASED authentication config carries its own url and nested credentials, whose
        // credentials_type picks the credential class.
        APIIntegrationConfigDTOs.APIIntegrationConfig config = read("{'authentication_config': {'authentication_type': 'REST_BASED', "
                + "'url': 'http://auth', 'authentication_credentials': {'credentials_type': 'USERNAME_PASSWORD', 'username': 'u', 'password': 'p'}}, "
                + "'api_endpoint_config': {'url': 'http://data', 'http_request_method': 'POST'}}", APIIntegrationConfigDTOs.APIIntegrationConfig.class);

        APIIntegrationConfigDTOs.RESTAuthenticationConfig auth = (APIIntegrationConfigDTOs.RESTAuthenticationConfig) config.getAuthenticationConfig();
        assertEquals("http://auth", auth.getUrl());
        APIIntegrationConfigDTOs.UsernamePasswordCred credentials = (APIIntegrationConfigDTOs.UsernamePasswordCred) auth.getAuthenticationCredentials();
        assertEquals("u", credentials.getUsername());
        assertEquals("p", credentials.getPassword());
        // Compared by value, so url and method must both match.
        assertEquals(new APIIntegrationConfigDTOs.APIEndpointConfig("http://data", APIIntegrationConfigDTOs.HTTPRequestMethod.POST),
                config.getApiEndpointConfig());
    }

    @Test
    void readsAuthenticationHeaderResponse() {
        assertEquals("t", read("{'token': 't'}", ATDataDTOs.AuthenticationHeaderResponse.class).getToken());
    }

    @Test
    void writesDateTimeRangeAsEpochMillisAndReadsItBack() {
        // Instants of 1000 and 2000 ms are written as the plain numbers 1000 and 2000, without a
        // zone, and read back equal.
        ATModels.DateTimeRange range = new ATModels.DateTimeRange(new DateTime(1000L), new DateTime(2000L));
        JsonNode json = Json.toJson(range);

        assertEquals("{\"start\":1000,\"end\":2000}", json.toString());
        assertEquals(range, Json.fromJson(json, ATModels.DateTimeRange.class));
    }

    @Test
    void unknownTypesThrowAndCredentialsTypeComesFromTheClass() {
        // A missing type field and unknown type values each fail reading, for schedules,
        // authentication configs and credentials alike.
        assertThrows(RuntimeException.class, () -> read("{'daily_schedule_items': []}", TaskScheduleDTOs.TaskSchedule.class));
        assertThrows(RuntimeException.class, () -> read("{'repetition_frequency': 'WEEKLY'}", TaskScheduleDTOs.TaskSchedule.class));
        assertThrows(RuntimeException.class, () -> read("{'authentication_type': 'OAUTH'}", APIIntegrationConfigDTOs.AuthenticationConfig.class));
        assertThrows(RuntimeException.class, () -> read("{'credentials_type': 'KEY'}", APIIntegrationConfigDTOs.AuthenticationCredentials.class));

        APIIntegrationConfigDTOs.AuthenticationCredentials token = read(
                "{'credentials_type': 'TOKEN', 'token': 't'}", APIIntegrationConfigDTOs.AuthenticationCredentials.class);
        assertInstanceOf(APIIntegrationConfigDTOs.TokenCred.class, token);
        // Reading straight into TokenCred ignores the credentials_type in the JSON; the field
        // still comes out as TOKEN.
        APIIntegrationConfigDTOs.TokenCred mislabelled = read(
                "{'credentials_type': 'USERNAME_PASSWORD', 'token': 't'}", APIIntegrationConfigDTOs.TokenCred.class);
        assertEquals(APIIntegrationConfigDTOs.CredentialsType.TOKEN, mislabelled.credentialsType);
    }
}
