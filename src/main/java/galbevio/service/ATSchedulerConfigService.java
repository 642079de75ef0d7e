/*
 * Loads a scheduler config model by its config ID, asynchronously. ATExecutorService turns a
 * failed stage from this lookup into a validation error.
 */
package galbevio.service;

import galbevio.ATSchedulerConfigDTOs;
import galbevio.models.ATSchedulerConfigModels;

import java.util.concurrent.CompletionStage;

public interface ATSchedulerConfigService<CID extends ATSchedulerConfigDTOs.ConfigId, SCM extends ATSchedulerConfigModels.ATSchedulerConfigModel<CID>> {

    CompletionStage<SCM> getSchedulerConfigById(CID configId);
}
