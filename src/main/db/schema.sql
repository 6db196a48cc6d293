-- Standards database: schema and the bundled data (one transaction set, read from the TSV files
-- beside this script). Run by the build with H2's RunScript into target/classes/edistddb.mv.db.
DROP ALL OBJECTS;

CREATE TABLE transaction (
    ts_release VARCHAR(20) NOT NULL,
    ts_num     VARCHAR(10) NOT NULL,
    descr      VARCHAR(255),
    PRIMARY KEY (ts_release, ts_num)
);

CREATE TABLE segment (
    ts_release VARCHAR(20) NOT NULL,
    ts_num     VARCHAR(10) NOT NULL,
    segm_id    VARCHAR(10) NOT NULL,
    pos        INT NOT NULL,
    name       VARCHAR(255),
    req        VARCHAR(1),
    max_loop   VARCHAR(10),
    loop_id    INT,
    level      INT,
    loop_rpt   VARCHAR(10),
    loop_start INT,
    notes      VARCHAR(1000),
    PRIMARY KEY (ts_release, ts_num, pos)
);

CREATE TABLE element (
    ts_release  VARCHAR(20) NOT NULL,
    parent_id   VARCHAR(10) NOT NULL,
    elem_id     VARCHAR(10) NOT NULL,
    subelements BOOLEAN,
    pos         INT NOT NULL,
    name        VARCHAR(255),
    req         VARCHAR(1),
    typ         VARCHAR(5),
    min_size    INT,
    max_size    INT,
    notes       VARCHAR(1000),
    PRIMARY KEY (ts_release, parent_id, pos)
);

CREATE TABLE composite (
    ts_release  VARCHAR(20) NOT NULL,
    parent_id   VARCHAR(10) NOT NULL,
    elem_id     VARCHAR(10) NOT NULL,
    subelements BOOLEAN,
    pos         INT NOT NULL,
    name        VARCHAR(255),
    req         VARCHAR(1),
    typ         VARCHAR(5),
    min_size    INT,
    max_size    INT,
    notes       VARCHAR(1000),
    PRIMARY KEY (ts_release, parent_id, pos)
);

CREATE TABLE definition (
    ts_release VARCHAR(20) NOT NULL,
    uid        INT NOT NULL,
    elem_id    VARCHAR(10) NOT NULL,
    code       VARCHAR(20) NOT NULL,
    descr      VARCHAR(255),
    PRIMARY KEY (ts_release, uid)
);
CREATE INDEX definition_elem ON definition (ts_release, elem_id);

CREATE TABLE syntax_rule (
    ts_release   VARCHAR(20) NOT NULL,
    segm_elem_id VARCHAR(10) NOT NULL,
    pos1 INT, pos2 INT, pos3 INT, pos4 INT, pos5 INT, pos6 INT,
    either       BOOLEAN,
    require_all  BOOLEAN,
    require_one  BOOLEAN,
    only_one     BOOLEAN,
    at_least_one BOOLEAN
);

INSERT INTO transaction SELECT * FROM CSVREAD('transaction.tsv', NULL, 'charset=UTF-8 fieldSeparator=' || CHAR(9));
INSERT INTO segment     SELECT * FROM CSVREAD('segment.tsv', NULL, 'charset=UTF-8 fieldSeparator=' || CHAR(9));
INSERT INTO element     SELECT * FROM CSVREAD('element.tsv', NULL, 'charset=UTF-8 fieldSeparator=' || CHAR(9));
INSERT INTO composite   SELECT * FROM CSVREAD('composite.tsv', NULL, 'charset=UTF-8 fieldSeparator=' || CHAR(9));
INSERT INTO definition  SELECT * FROM CSVREAD('definition.tsv', NULL, 'charset=UTF-8 fieldSeparator=' || CHAR(9));
INSERT INTO syntax_rule SELECT * FROM CSVREAD('syntax_rule.tsv', NULL, 'charset=UTF-8 fieldSeparator=' || CHAR(9));
