/*
 * Fetches data from an external service for one task and transforms it into an internal DTO.
 * Authentication runs first, using the config's authentication settings, and then the
 * authenticated fetch runs. The fetched value is transformed through the Val's mapF.
 */
package galbevio.service;

import galbevio.APIIntegrationConfigDTOs;
import galbevio.ATDataDTOs;
import galbevio.ATSchedulerConfigDTOs;
import galbevio.models.ATModels;

import java.util.concurrent.CompletionStage;

import n_planning_tool_client.utils.api_handler.ValidationRepresentations;

public abstract class DedicatedATDataRAndTService<ID, CID extends ATSchedulerConfigDTOs.ConfigId, TASKMODEL extends ATModels.ATModel<ID, CID>, ExternalServiceResponseDTO, InternalAPIDTO> {

    protected abstract CompletionStage<ATDataDTOs.AuthenticationResponse> authenticateRequest(APIIntegrationConfigDTOs.AuthenticationConfig authConfig);

    protected abstract CompletionStage<ValidationRepresentations.Val<ExternalServiceResponseDTO>> fetchDataFromExternalService(ATDataDTOs.AuthenticationResponse authResponse, APIIntegrationConfigDTOs.APIIntegrationConfig config, TASKMODEL task);

    protected abstract CompletionStage<InternalAPIDTO> transformData(ExternalServiceResponseDTO data);

    public CompletionStage<ValidationRepresentations.Val<InternalAPIDTO>> fetchTransformedData(APIIntegrationConfigDTOs.APIIntegrationConfig config, TASKMODEL taskModel) {
        APIIntegrationConfigDTOs.AuthenticationConfig authConfig = config.getAuthenticationConfig();
        // A failed authentication stage skips the fetch and fails the returned stage, because
        // thenCompose passes the exception through.
        return authenticateRequest(authConfig).thenCompose(authResponse -> {
            return fetchDataFromExternalService(authResponse, config, taskModel).thenCompose(val -> {
                return val.mapF(this::transformData);
            });
        });
    }
}
