-- Tables of the host's database that the given SQL reads (the run's "tables" fill them).
CREATE TABLE T_Tbd_Default (FPriceRuleId BIGINT);
