/*
 * Declares the contract for fetching external data for one scheduled task and turning it into an
 * internal API response. The result is wrapped in a validation value, so failures are carried in
 * it rather than thrown.
 */
package galbevio.service;

import galbevio.ATSchedulerConfigDTOs;
import galbevio.models.ATModels;
import galbevio.models.ATSchedulerConfigModels;

import java.util.concurrent.CompletionStage;

import n_planning_tool_client.utils.api_handler.ValidationRepresentations;

public abstract class ATDataRAndTService<ID, CID extends ATSchedulerConfigDTOs.ConfigId, SCM extends ATSchedulerConfigModels.ATSchedulerConfigModel<CID>, ATM extends ATModels.ATModel<ID, CID>, InternalAPIResponseDTO> {

    public abstract CompletionStage<ValidationRepresentations.Val<InternalAPIResponseDTO>> fetchAndTransformData(SCM config, ATM atDetails);
}
