package kd.tmc.tm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * Bank accounts of orgs.
 */
public class TcAccountHelper {

    /** The bank accounts (bd_accountbanks) the org holds. */
    public static QFilter getAccountBankFilterByOrg(Long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
