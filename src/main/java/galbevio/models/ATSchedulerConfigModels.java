/*
 * Declares the read-only contract a scheduler config exposes: its id, integration date, schedule,
 * retry limit, post-failure strategy, integration settings, enabled flag and timestamps.
 */
package galbevio.models;

import galbevio.APIIntegrationConfigDTOs;
import galbevio.ATSchedulerConfigDTOs;
import galbevio.TaskScheduleDTOs;

import org.joda.time.DateTime;

public interface ATSchedulerConfigModels {

    interface ATSchedulerConfigModel<CID extends ATSchedulerConfigDTOs.ConfigId> {
        CID getConfigId();
        DateTime getIntegrationDate();
        TaskScheduleDTOs.TaskSchedule getTaskSchedule();
        ATSchedulerConfigDTOs.TaskCreationStrategyAfterFailure getTaskCreationStrategyAfterFailure();
        int getMaxRetryCount();
        APIIntegrationConfigDTOs.APIIntegrationConfig getIntegrationConfig();
        /**
         * The boxed Boolean lets an implementation return null as well as true or false.
         */
        Boolean getEnabled();
        DateTime getCreatedAt();
        DateTime getUpdatedAt();
    }
}
