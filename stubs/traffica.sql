-- Stand-in for a Traffica solidDB node's tables (loaded into each H2 server that stands in for a node):
-- the time span of each CDR table, and the two CDR tables with the columns that the query makers name.
DROP SCHEMA IF EXISTS traffica CASCADE;
CREATE SCHEMA traffica;

-- zaltatec_oper reads columns 1-4: start date, start time, stop date, stop time
CREATE TABLE traffica.controlinfo (start_date VARCHAR(10), start_time VARCHAR(8), stop_date VARCHAR(10),
    stop_time VARCHAR(8), table_name VARCHAR(64));
INSERT INTO traffica.controlinfo VALUES
    ('2026-12-01', '00:00:00', '2026-12-02', '23:59:59', 'traffica.mme_cdr'),
    ('2026-12-01', '00:00:00', '2026-12-01', '23:59:59', 'traffica.sgsn_cdr');

CREATE TABLE traffica.mme_cdr (imsi BIGINT, msisdn BIGINT, report_time TIMESTAMP, cause_proc INT,
    internal_cause INT, emm_cause INT, esm_cause INT);
INSERT INTO traffica.mme_cdr VALUES
    (460001234567890, 8613800000001, '2026-12-01 10:00:00', 1, 0, 0, 0),
    (460001234567890, 8613800000001, '2026-12-01 11:00:00', 2, 5, 7, 0),
    (460001234567891, 8613800000002, '2026-12-01 12:00:00', 1, 0, 0, 1),
    (460001234567891, 8613800000002, '2026-12-01 13:00:00', 18, 3, 15, 0),
    (460001234567891, 8613800000002, '2026-12-01 22:00:00', 18, 3, 15, 0);
-- 2026-12-02, a busy day on the MME table only: more CDRs of one cause than zaltatec_oper's MAX_COUNT (30000)
INSERT INTO traffica.mme_cdr SELECT 460001234567892, 8613800000003, TIMESTAMP '2026-12-02 10:00:00', 1, 0, 0, 0
    FROM SYSTEM_RANGE(1, 30001);

CREATE TABLE traffica.sgsn_cdr (imsi BIGINT, msisdn BIGINT, report_time TIMESTAMP, cause_proc INT,
    cause_cause INT, ps_external_cause INT);
INSERT INTO traffica.sgsn_cdr VALUES
    (460001234567890, 8613800000001, '2026-12-01 10:30:00', 1, 0, 0),
    (460001234567891, 8613800000002, '2026-12-01 11:30:00', 3, 7, 0),
    (460001234567891, 8613800000002, '2026-12-01 12:30:00', 3, 7, 0);
