-- The sync state tables of the sys database (PostgreSQL), with the columns the entity-sync SQL
-- reads and writes. Entries of t_cbs_entitysynctable belong to their config row by fid.
CREATE TABLE IF NOT EXISTS t_cbs_entitysyncconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100) NOT NULL,
    fsourceroute VARCHAR(100) NOT NULL,
    ftargetroute VARCHAR(100) NOT NULL,
    fsyncstatus VARCHAR(20) NOT NULL DEFAULT 'PREPARE',
    fignorefail CHAR(1) NOT NULL DEFAULT '0',
    fenable CHAR(1) NOT NULL DEFAULT '1',
    fdatasource VARCHAR(20) NOT NULL DEFAULT 'BOS',
    fretrycount INT NOT NULL DEFAULT 0,
    ferrormsg VARCHAR(4000),
    fcreatetime TIMESTAMP NOT NULL DEFAULT now(),
    fupdatetime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_cbs_entitysynctable (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    ftable VARCHAR(100) NOT NULL,
    ftablesyncstatus VARCHAR(20) NOT NULL DEFAULT 'PREPARE',
    ftaskid VARCHAR(100),
    ffailmsg VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS t_cbs_tablesyncconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsourceroute VARCHAR(100) NOT NULL,
    ftargetroute VARCHAR(100) NOT NULL,
    ftable VARCHAR(100) NOT NULL,
    ftaskid VARCHAR(100),
    fsyncstatus VARCHAR(20) NOT NULL DEFAULT 'PREPARE',
    fdatasource VARCHAR(20) NOT NULL DEFAULT 'BOS',
    fretrycount INT NOT NULL DEFAULT 0,
    ferrormsg VARCHAR(4000),
    fcreatetime TIMESTAMP NOT NULL DEFAULT now(),
    fupdatetime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_cbs_cdc_conninfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    froute VARCHAR(100) NOT NULL,
    ftaskid VARCHAR(100),
    fdbtype INT NOT NULL,
    fstatus VARCHAR(20) NOT NULL,
    ferrorcode VARCHAR(200),
    ferrormsg VARCHAR(4000),
    fcreatetime TIMESTAMP NOT NULL,
    fupdatetime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_cbs_cdc_schemainfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    froute VARCHAR(100) NOT NULL,
    fconntaskid VARCHAR(100),
    ftaskid VARCHAR(100),
    fdbtype INT NOT NULL,
    fstate VARCHAR(20) NOT NULL,
    fenablefail CHAR(1) NOT NULL DEFAULT '0',
    ferrorcode VARCHAR(200),
    ferrormsg VARCHAR(4000),
    fcreatetime TIMESTAMP NOT NULL,
    fupdatetime TIMESTAMP
);
