-- Tables of the model's database (H2). Run by SBdb when the tables are missing.
-- Audit columns: creator, created, modifier, modified (Audit.sqlFieldString()).
CREATE TABLE IF NOT EXISTS userdef (usr_id INT PRIMARY KEY, abr VARCHAR(12) NOT NULL, name VARCHAR(80));
CREATE TABLE IF NOT EXISTS pref_user (user_id INT NOT NULL, pref_key VARCHAR(12) NOT NULL, pref_value VARCHAR(255),
    PRIMARY KEY (user_id, pref_key));
CREATE TABLE IF NOT EXISTS wells (well_id INT PRIMARY KEY, well_name VARCHAR(80), well_code VARCHAR(30), units CHAR(1),
    sect_type CHAR(1), td DOUBLE);
CREATE TABLE IF NOT EXISTS sample (well_id INT NOT NULL, samp_id INT NOT NULL, top_depth DOUBLE, base_depth DOUBLE,
    samp_type VARCHAR(4), label VARCHAR(40), PRIMARY KEY (well_id, samp_id));
CREATE TABLE IF NOT EXISTS analy_hdr (well_id INT NOT NULL, analy_id INT NOT NULL, usr_id INT, disc CHAR(1), analy_no INT,
    envsch_id INT, abnsch_id INT, creator INT, created TIMESTAMP, modifier INT, modified TIMESTAMP,
    PRIMARY KEY (well_id, analy_id));
CREATE TABLE IF NOT EXISTS smpdtl (well_id INT NOT NULL, samp_id INT NOT NULL, analy_id INT NOT NULL, notes VARCHAR(4000),
    proximal INT, distal INT, creator INT, created TIMESTAMP, modifier INT, modified TIMESTAMP,
    PRIMARY KEY (well_id, samp_id, analy_id));
CREATE TABLE IF NOT EXISTS species (spec_id INT PRIMARY KEY, gen_id INT, taxon_name VARCHAR(120));
CREATE TABLE IF NOT EXISTS taxonocc (well_id INT NOT NULL, samp_id INT NOT NULL, analy_id INT NOT NULL, spec_id INT NOT NULL,
    image_set_id INT);
CREATE TABLE IF NOT EXISTS tximage (spec_id INT NOT NULL, image_set_id INT NOT NULL, type CHAR(1));
CREATE TABLE IF NOT EXISTS specimen (specimen_id INT PRIMARY KEY, spec_id INT, slidecell_id INT);
CREATE TABLE IF NOT EXISTS specimen_image (specimen_image_id INT PRIMARY KEY, specimen_id INT, comments VARCHAR(255));
CREATE TABLE IF NOT EXISTS env_sch (envsch_id INT PRIMARY KEY, name VARCHAR(60), acm INT DEFAULT 0,
    creator INT, created TIMESTAMP, modifier INT, modified TIMESTAMP);
CREATE TABLE IF NOT EXISTS envschmbr (envsch_id INT NOT NULL, term_no INT NOT NULL, term VARCHAR(60), colour VARCHAR(20),
    comments VARCHAR(255), PRIMARY KEY (envsch_id, term_no));
CREATE TABLE IF NOT EXISTS env_sch_acl (envsch_id INT NOT NULL, usr_id INT NOT NULL, can_write CHAR(1),
    PRIMARY KEY (envsch_id, usr_id));
CREATE TABLE IF NOT EXISTS igd_env (well_id INT NOT NULL, envsch_id INT NOT NULL, top_samp INT, base_samp INT,
    up INT, ud INT, lp INT, ld INT, qual INT, creator INT, created TIMESTAMP, modifier INT, modified TIMESTAMP);
CREATE TABLE IF NOT EXISTS chtpanl (panel_id INT PRIMARY KEY, envsch_id INT,
    creator INT, created TIMESTAMP, modifier INT, modified TIMESTAMP);
CREATE TABLE IF NOT EXISTS casing (well_id INT NOT NULL, depth DOUBLE NOT NULL, diam VARCHAR(20),
    creator INT, created TIMESTAMP, modifier INT, modified TIMESTAMP);
CREATE TABLE IF NOT EXISTS lithdict (lith_id INT PRIMARY KEY, descr VARCHAR(60));
CREATE TABLE IF NOT EXISTS sbilith (well_id INT NOT NULL, top_depth DOUBLE, base_depth DOUBLE, lith_id INT);
CREATE TABLE IF NOT EXISTS ws_servers (id INT PRIMARY KEY, type VARCHAR(30), name VARCHAR(80), url VARCHAR(255),
    authority VARCHAR(255), client VARCHAR(255), scope VARCHAR(255), credentials BOOLEAN, proxy BOOLEAN);
MERGE INTO lithdict KEY (lith_id) VALUES (1005, 'Silt'), (1008, 'Sand'), (1030, 'Limestone'), (1043, 'Anhydrite'),
    (1053, 'Marl'), (1055, 'Shale'), (1058, 'Siltstone'), (1064, 'Sandstone'), (1901, 'Cement');
