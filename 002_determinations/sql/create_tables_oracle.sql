-- Hub schema 12.2.9 (Oracle), a Velocity template: $username is the schema owner followed by a dot
-- and $tablespace the TABLESPACE clause (or nothing). Identifiers come from the sequences below.

CREATE TABLE ${username}AUTHENTICATION (
  authentication_id NUMBER(10) NOT NULL PRIMARY KEY,
  user_name VARCHAR2(255) NOT NULL,
  full_name VARCHAR2(255),
  email VARCHAR2(255),
  status NUMBER(10) DEFAULT 0 NOT NULL,
  hub_admin NUMBER(10) DEFAULT 0 NOT NULL,
  user_type NUMBER(10) DEFAULT 0 NOT NULL,
  invalid_logins NUMBER(10) DEFAULT 0 NOT NULL,
  change_password NUMBER(10) DEFAULT 0 NOT NULL,
  last_login_timestamp TIMESTAMP,
  CONSTRAINT authentication_user_name UNIQUE (user_name)
) $tablespace;
CREATE SEQUENCE ${username}authentication_seq START WITH 100;

CREATE TABLE ${username}AUTHENTICATION_PWD (
  authentication_pwd_id NUMBER(10) NOT NULL PRIMARY KEY,
  authentication_id NUMBER(10) NOT NULL,
  password VARCHAR2(512) NOT NULL,
  created_date TIMESTAMP NOT NULL,
  status NUMBER(10) DEFAULT 1 NOT NULL
) $tablespace;
CREATE INDEX ${username}authentication_pwd_auth ON ${username}AUTHENTICATION_PWD (authentication_id) $tablespace;
CREATE SEQUENCE ${username}authentication_pwd_seq START WITH 100;

CREATE TABLE ${username}ROLE (
  role_id NUMBER(10) NOT NULL PRIMARY KEY,
  role_name VARCHAR2(64) NOT NULL
) $tablespace;

CREATE TABLE ${username}COLLECTION (
  collection_id NUMBER(10) NOT NULL PRIMARY KEY,
  collection_name VARCHAR2(255) NOT NULL,
  collection_status NUMBER(10) DEFAULT 0 NOT NULL,
  collection_description VARCHAR2(1024),
  deleted_timestamp TIMESTAMP
) $tablespace;
CREATE SEQUENCE ${username}collection_seq START WITH 100;

CREATE TABLE ${username}AUTH_ROLE_COLL (
  authentication_id NUMBER(10) NOT NULL,
  role_id NUMBER(10) NOT NULL,
  collection_id NUMBER(10) NOT NULL,
  PRIMARY KEY (authentication_id, role_id, collection_id)
) $tablespace;

CREATE TABLE ${username}CLIENT_ROLE_COLL (
  client_id NUMBER(10) NOT NULL,
  role_id NUMBER(10) NOT NULL,
  collection_id NUMBER(10) NOT NULL,
  PRIMARY KEY (client_id, role_id, collection_id)
) $tablespace;

CREATE TABLE ${username}CONFIG_PROPERTY (
  config_property_name VARCHAR2(255) NOT NULL PRIMARY KEY,
  config_property_type NUMBER(10) DEFAULT 0 NOT NULL,
  config_property_int_value NUMBER(10),
  config_property_str_value CLOB,
  config_property_public NUMBER(10) DEFAULT 0 NOT NULL,
  config_property_description VARCHAR2(1024)
) $tablespace;

CREATE TABLE ${username}DATA_SERVICE (
  data_service_id NUMBER(10) NOT NULL PRIMARY KEY,
  service_name VARCHAR2(255) NOT NULL,
  service_type VARCHAR2(32) NOT NULL,
  version VARCHAR2(32),
  url VARCHAR2(2048),
  cx_site_name VARCHAR2(255),
  last_updated TIMESTAMP,
  service_user VARCHAR2(255),
  service_pass VARCHAR2(1024),
  shared_secret VARCHAR2(1024),
  rn_shared_secret VARCHAR2(1024),
  status NUMBER(10) DEFAULT 0 NOT NULL,
  soap_action_pattern VARCHAR2(255),
  bearer_token_param VARCHAR2(255),
  use_wss NUMBER(10) DEFAULT 0 NOT NULL,
  wss_use_timestamp NUMBER(10) DEFAULT 0 NOT NULL,
  metadata CLOB,
  use_trust_store NUMBER(10) DEFAULT 0 NOT NULL,
  CONSTRAINT data_service_name UNIQUE (service_name)
) $tablespace;
CREATE SEQUENCE ${username}data_service_seq START WITH 100;

CREATE TABLE ${username}DATA_SERVICE_COLL (
  data_service_id NUMBER(10) NOT NULL,
  collection_id NUMBER(10) NOT NULL,
  PRIMARY KEY (data_service_id, collection_id)
) $tablespace;

CREATE TABLE ${username}DEPLOYMENT (
  deployment_id NUMBER(10) NOT NULL PRIMARY KEY,
  deployment_name VARCHAR2(255) NOT NULL,
  deployment_description VARCHAR2(1024),
  last_updated TIMESTAMP,
  deleted_timestamp TIMESTAMP,
  compatibility_mode NUMBER(10) DEFAULT 0 NOT NULL,
  activated_version_id NUMBER(10),
  activated_interview NUMBER(10) DEFAULT 0 NOT NULL,
  activated_webservice NUMBER(10) DEFAULT 0 NOT NULL,
  activated_javascript_sessions NUMBER(10) DEFAULT 0 NOT NULL,
  activated_mobile NUMBER(10) DEFAULT 0 NOT NULL,
  user_name VARCHAR2(255)
) $tablespace;
CREATE INDEX ${username}deployment_name_key ON ${username}DEPLOYMENT (deployment_name) $tablespace;
CREATE SEQUENCE ${username}deployment_seq START WITH 100;

CREATE TABLE ${username}DEPLOYMENT_COLL (
  deployment_id NUMBER(10) NOT NULL,
  collection_id NUMBER(10) NOT NULL,
  PRIMARY KEY (deployment_id, collection_id)
) $tablespace;

CREATE TABLE ${username}DEPLOYMENT_VERSION (
  deployment_version_id NUMBER(10) NOT NULL PRIMARY KEY,
  deployment_id NUMBER(10) NOT NULL,
  deployment_version NUMBER(10) NOT NULL,
  snapshot_id NUMBER(10),
  user_name VARCHAR2(255),
  opa_version VARCHAR2(32),
  description VARCHAR2(1024),
  activatable NUMBER(10) DEFAULT 0 NOT NULL,
  snapshot_date TIMESTAMP,
  mapping_type VARCHAR2(64),
  data_service_id NUMBER(10),
  data_service_used NUMBER(10) DEFAULT 0 NOT NULL,
  snapshot_deleted_timestamp TIMESTAMP
) $tablespace;
CREATE INDEX ${username}deployment_version_deployment ON ${username}DEPLOYMENT_VERSION (deployment_id) $tablespace;
CREATE SEQUENCE ${username}deployment_version_seq START WITH 100;

CREATE TABLE ${username}DEPLOYMENT_ACTIVATION_HISTORY (
  deployment_activation_hist_id NUMBER(10) NOT NULL PRIMARY KEY,
  deployment_id NUMBER(10) NOT NULL,
  deployment_version_id NUMBER(10) NOT NULL,
  user_name VARCHAR2(255),
  activation_date TIMESTAMP,
  status_webservice NUMBER(10) DEFAULT 0 NOT NULL,
  status_interview NUMBER(10) DEFAULT 0 NOT NULL,
  status_javascript_sessions NUMBER(10) DEFAULT 0 NOT NULL,
  status_mobile NUMBER(10) DEFAULT 0 NOT NULL
) $tablespace;
CREATE INDEX ${username}activation_history_deployment ON ${username}DEPLOYMENT_ACTIVATION_HISTORY (deployment_id) $tablespace;
CREATE SEQUENCE ${username}deployment_activation_hist_seq START WITH 100;

CREATE TABLE ${username}DEPLOYMENT_CHANNEL_DEFAULT (
  channel_default_id NUMBER(10) NOT NULL PRIMARY KEY,
  collection_id NUMBER(10) NOT NULL,
  default_interview NUMBER(10) DEFAULT 0 NOT NULL,
  default_webservice NUMBER(10) DEFAULT 0 NOT NULL,
  default_mobile NUMBER(10) DEFAULT 0 NOT NULL,
  default_javascript_sessions NUMBER(10) DEFAULT 0 NOT NULL,
  defaults_can_override NUMBER(10) DEFAULT 1 NOT NULL
) $tablespace;
CREATE SEQUENCE ${username}deployment_channel_default_seq START WITH 100;

CREATE TABLE ${username}DEPLOYMENT_RULEBASE_REPOS (
  id NUMBER(10) NOT NULL PRIMARY KEY,
  deployment_version_id NUMBER(10) NOT NULL,
  chunk_sequence NUMBER(10) NOT NULL,
  chunk_slice CLOB,
  uploaded_date TIMESTAMP
) $tablespace;
CREATE INDEX ${username}rulebase_repos_version ON ${username}DEPLOYMENT_RULEBASE_REPOS (deployment_version_id) $tablespace;
CREATE SEQUENCE ${username}deployment_rulebase_repos_seq START WITH 100;

CREATE TABLE ${username}SNAPSHOT (
  snapshot_id NUMBER(10) NOT NULL PRIMARY KEY,
  uploaded_date TIMESTAMP
) $tablespace;
CREATE SEQUENCE ${username}snapshot_seq START WITH 100;

CREATE TABLE ${username}SNAPSHOT_CHUNK (
  snapshot_id NUMBER(10) NOT NULL,
  chunk_sequence NUMBER(10) NOT NULL,
  chunk_slice CLOB,
  PRIMARY KEY (snapshot_id, chunk_sequence)
) $tablespace;

CREATE TABLE ${username}PROJECT (
  project_id NUMBER(10) NOT NULL PRIMARY KEY,
  project_name VARCHAR2(255) NOT NULL,
  project_description VARCHAR2(1024),
  last_updated TIMESTAMP,
  latest_version NUMBER(10),
  deleted_timestamp TIMESTAMP
) $tablespace;
CREATE SEQUENCE ${username}project_seq START WITH 100;

CREATE TABLE ${username}PROJECT_COLL (
  project_id NUMBER(10) NOT NULL,
  collection_id NUMBER(10) NOT NULL,
  PRIMARY KEY (project_id, collection_id)
) $tablespace;

CREATE TABLE ${username}PROJECT_VERSION (
  project_version_id NUMBER(10) NOT NULL PRIMARY KEY,
  project_id NUMBER(10) NOT NULL,
  project_version NUMBER(10) NOT NULL,
  project_snapshot_id NUMBER(10),
  user_name VARCHAR2(255),
  opa_version VARCHAR2(32),
  description VARCHAR2(1024),
  creation_date TIMESTAMP,
  deleted_timestamp TIMESTAMP
) $tablespace;
CREATE INDEX ${username}project_version_project ON ${username}PROJECT_VERSION (project_id) $tablespace;
CREATE SEQUENCE ${username}project_version_seq START WITH 100;

CREATE TABLE ${username}PROJECT_VERSION_CHANGE (
  project_version_change_id NUMBER(10) NOT NULL PRIMARY KEY,
  project_version_id NUMBER(10) NOT NULL,
  object_name VARCHAR2(1024) NOT NULL,
  change_type NUMBER(10) NOT NULL
) $tablespace;
CREATE SEQUENCE ${username}project_change_seq START WITH 100;

CREATE TABLE ${username}PROJECT_OBJECT_STATUS (
  project_object_status_id NUMBER(10) NOT NULL PRIMARY KEY,
  project_id NUMBER(10) NOT NULL,
  object_name VARCHAR2(1024) NOT NULL,
  lock_machine VARCHAR2(255),
  lock_folder VARCHAR2(1024),
  lock_user NUMBER(10),
  lock_timestamp TIMESTAMP
) $tablespace;
CREATE SEQUENCE ${username}project_object_status_seq START WITH 100;

CREATE TABLE ${username}SECURITY_TOKEN (
  security_token_id NUMBER(10) NOT NULL PRIMARY KEY,
  authentication_id NUMBER(10),
  token_value VARCHAR2(255) NOT NULL,
  issue_date TIMESTAMP NOT NULL,
  verified_date TIMESTAMP NOT NULL,
  is_long_term NUMBER(3) DEFAULT 0 NOT NULL
) $tablespace;
CREATE INDEX ${username}security_token_value ON ${username}SECURITY_TOKEN (token_value) $tablespace;
CREATE SEQUENCE ${username}security_token_seq START WITH 100;

CREATE TABLE ${username}LOG_ENTRY (
  log_entry_id NUMBER(10) NOT NULL PRIMARY KEY,
  entry_timestamp TIMESTAMP NOT NULL,
  entry_type VARCHAR2(64),
  code VARCHAR2(64),
  origin VARCHAR2(255),
  message VARCHAR2(4000)
) $tablespace;
CREATE SEQUENCE ${username}log_entry_seq START WITH 100;

CREATE TABLE ${username}SSL_PUBLIC_CERTIFICATE (
  ssl_certificate_id NUMBER(10) NOT NULL PRIMARY KEY,
  cert_alias VARCHAR2(255) NOT NULL,
  certificate CLOB NOT NULL,
  last_updated TIMESTAMP,
  fingerprint_sha256 VARCHAR2(128),
  fingerprint_sha1 VARCHAR2(64),
  issuer VARCHAR2(1024),
  subject VARCHAR2(1024),
  valid_from TIMESTAMP,
  valid_to TIMESTAMP
) $tablespace;
CREATE SEQUENCE ${username}ssl_certificate_seq START WITH 100;

CREATE TABLE ${username}STATISTICS_CHART (
  statistics_chart_id NUMBER(10) NOT NULL PRIMARY KEY,
  chart_type VARCHAR2(64) NOT NULL,
  chart_data CLOB
) $tablespace;
CREATE SEQUENCE ${username}statistics_chart_seq START WITH 100;

CREATE TABLE ${username}OVERVIEW_STATS_CHART (
  overview_stats_chart_id NUMBER(10) NOT NULL PRIMARY KEY,
  statistics_chart_id NUMBER(10) NOT NULL,
  chart_number NUMBER(10) NOT NULL
) $tablespace;
CREATE SEQUENCE ${username}overview_stats_chart_seq START WITH 100;

CREATE TABLE ${username}DEPLOYMENT_STATS_CHART (
  deployment_stats_chart_id NUMBER(10) NOT NULL PRIMARY KEY,
  statistics_chart_id NUMBER(10) NOT NULL,
  deployment_id NUMBER(10) NOT NULL,
  chart_number NUMBER(10) NOT NULL
) $tablespace;
CREATE SEQUENCE ${username}deployment_stats_chart_seq START WITH 100;

CREATE TABLE ${username}SESSION_STATS_TEMPLATE (
  session_stats_template_id NUMBER(10) NOT NULL PRIMARY KEY,
  deployment_id NUMBER(10) NOT NULL,
  deployment_version_id NUMBER(10) NOT NULL
) $tablespace;
CREATE INDEX ${username}stats_template_version ON ${username}SESSION_STATS_TEMPLATE (deployment_version_id) $tablespace;
CREATE SEQUENCE ${username}session_stats_template_seq START WITH 100;

CREATE TABLE ${username}SESSION_SCREEN_TEMPLATE (
  session_screen_template_id NUMBER(10) NOT NULL PRIMARY KEY,
  session_stats_template_id NUMBER(10) NOT NULL,
  screen_id VARCHAR2(255) NOT NULL,
  screen_title VARCHAR2(1024),
  screen_action_code NUMBER(10) NOT NULL,
  screen_order NUMBER(10) NOT NULL
) $tablespace;
CREATE SEQUENCE ${username}session_screen_template_seq START WITH 100;

CREATE TABLE ${username}SESSION_STATS_LOG (
  session_stats_log_id NUMBER(19) NOT NULL PRIMARY KEY,
  session_stats_template_id NUMBER(10),
  deployment_id NUMBER(10),
  deployment_version_id NUMBER(10),
  product_code NUMBER(10),
  product_version VARCHAR2(64),
  product_function_code NUMBER(10),
  created_timestamp TIMESTAMP,
  created_year NUMBER(19),
  created_month NUMBER(19),
  created_day NUMBER(19),
  created_hour NUMBER(19),
  last_modified_timestamp TIMESTAMP,
  last_modified_year NUMBER(19),
  last_modified_month NUMBER(19),
  last_modified_day NUMBER(19),
  last_modified_hour NUMBER(19),
  duration_millis NUMBER(19),
  duration_sec NUMBER(19),
  duration_min NUMBER(19),
  auth_id RAW(255),
  authenticated NUMBER(10) DEFAULT 0 NOT NULL,
  completed NUMBER(10) DEFAULT 0 NOT NULL,
  screens_visited NUMBER(10) DEFAULT 0 NOT NULL
) $tablespace;
CREATE INDEX ${username}stats_log_deployment ON ${username}SESSION_STATS_LOG (deployment_id) $tablespace;
CREATE SEQUENCE ${username}session_stats_log_seq START WITH 100;

CREATE TABLE ${username}SESSION_SCREEN_LOG (
  session_screen_log_id NUMBER(19) NOT NULL PRIMARY KEY,
  session_stats_log_id NUMBER(19) NOT NULL,
  session_stats_template_id NUMBER(10),
  deployment_id NUMBER(10),
  deployment_version_id NUMBER(10),
  product_code NUMBER(10),
  product_version VARCHAR2(64),
  product_function_code NUMBER(10),
  session_created_timestamp TIMESTAMP,
  auth_id RAW(255),
  authenticated NUMBER(10) DEFAULT 0 NOT NULL,
  screen_id VARCHAR2(255),
  screen_order NUMBER(10),
  screen_action_code NUMBER(10),
  screen_sequence NUMBER(10),
  entry_transition_code NUMBER(10),
  entry_timestamp TIMESTAMP,
  submit_timestamp TIMESTAMP,
  exit_transition_code NUMBER(10),
  exit_timestamp TIMESTAMP,
  duration_millis NUMBER(19),
  duration_sec NUMBER(19),
  duration_min NUMBER(19)
) $tablespace;
CREATE INDEX ${username}screen_log_session ON ${username}SESSION_SCREEN_LOG (session_stats_log_id) $tablespace;
CREATE SEQUENCE ${username}session_screen_log_seq START WITH 100;

CREATE TABLE ${username}DEPLOYMENT_ACTION_LOG (
  deployment_action_log_id NUMBER(19) NOT NULL PRIMARY KEY,
  deployment_name VARCHAR2(255),
  session_id VARCHAR2(255),
  user_id VARCHAR2(255),
  subject VARCHAR2(64),
  verb VARCHAR2(64),
  action_year NUMBER(19),
  action_month NUMBER(19),
  action_day NUMBER(19),
  action_hour NUMBER(19)
) $tablespace;
