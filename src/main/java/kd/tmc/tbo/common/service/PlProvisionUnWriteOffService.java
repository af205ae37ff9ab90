package kd.tmc.tbo.common.service;

import kd.tmc.tbo.common.enums.WriteOffStatusEnum;

/**
 * The server side of the operation "unwriteoff" of tbo_pl_provision: the chosen provision bills are set
 * back to not written off.
 */
public class PlProvisionUnWriteOffService extends PlProvisionWriteOffService {

    public PlProvisionUnWriteOffService() {
        super(WriteOffStatusEnum.UNWRITEOFF);
    }
}
