-- Hub schema 12.2.9 (MySQL / MariaDB): the tables the hub's storage layer reads and writes.
-- Identifiers are AUTO_INCREMENT; large Base64 data is split into LONGTEXT chunks.
-- The same script is the schema part of the upgrade 12.2.8 -> 12.2.9
-- (upgrade/mysql_12.2.8_to_12.2.9_common.sql links here): it creates any table the database lacks
-- and leaves the tables that exist as they are.

CREATE TABLE IF NOT EXISTS AUTHENTICATION (
  authentication_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_name VARCHAR(255) NOT NULL,
  full_name VARCHAR(255),
  email VARCHAR(255),
  status INT NOT NULL DEFAULT 0,
  hub_admin INT NOT NULL DEFAULT 0,
  user_type INT NOT NULL DEFAULT 0,
  invalid_logins INT NOT NULL DEFAULT 0,
  change_password INT NOT NULL DEFAULT 0,
  last_login_timestamp DATETIME,
  UNIQUE KEY authentication_user_name (user_name)
);

CREATE TABLE IF NOT EXISTS AUTHENTICATION_PWD (
  authentication_pwd_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  authentication_id INT NOT NULL,
  password VARCHAR(512) NOT NULL,
  created_date DATETIME NOT NULL,
  status INT NOT NULL DEFAULT 1,
  KEY authentication_pwd_auth (authentication_id)
);

CREATE TABLE IF NOT EXISTS ROLE (
  role_id INT NOT NULL PRIMARY KEY,
  role_name VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS COLLECTION (
  collection_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  collection_name VARCHAR(255) NOT NULL,
  collection_status INT NOT NULL DEFAULT 0,
  collection_description VARCHAR(1024),
  deleted_timestamp DATETIME
);

CREATE TABLE IF NOT EXISTS AUTH_ROLE_COLL (
  authentication_id INT NOT NULL,
  role_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (authentication_id, role_id, collection_id)
);

CREATE TABLE IF NOT EXISTS CLIENT_ROLE_COLL (
  client_id INT NOT NULL,
  role_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (client_id, role_id, collection_id)
);

CREATE TABLE IF NOT EXISTS CONFIG_PROPERTY (
  config_property_name VARCHAR(255) NOT NULL PRIMARY KEY,
  config_property_type INT NOT NULL DEFAULT 0,
  config_property_int_value INT,
  config_property_str_value TEXT,
  config_property_public INT NOT NULL DEFAULT 0,
  config_property_description VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS DATA_SERVICE (
  data_service_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  service_name VARCHAR(255) NOT NULL,
  service_type VARCHAR(32) NOT NULL,
  version VARCHAR(32),
  url VARCHAR(2048),
  cx_site_name VARCHAR(255),
  last_updated DATETIME,
  service_user VARCHAR(255),
  service_pass VARCHAR(1024),
  shared_secret VARCHAR(1024),
  rn_shared_secret VARCHAR(1024),
  status INT NOT NULL DEFAULT 0,
  soap_action_pattern VARCHAR(255),
  bearer_token_param VARCHAR(255),
  use_wss INT NOT NULL DEFAULT 0,
  wss_use_timestamp INT NOT NULL DEFAULT 0,
  metadata LONGTEXT,
  use_trust_store INT NOT NULL DEFAULT 0,
  UNIQUE KEY data_service_name (service_name)
);

CREATE TABLE IF NOT EXISTS DATA_SERVICE_COLL (
  data_service_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (data_service_id, collection_id)
);

CREATE TABLE IF NOT EXISTS DEPLOYMENT (
  deployment_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_name VARCHAR(255) NOT NULL,
  deployment_description VARCHAR(1024),
  last_updated DATETIME,
  deleted_timestamp DATETIME,
  compatibility_mode INT NOT NULL DEFAULT 0,
  activated_version_id INT,
  activated_interview INT NOT NULL DEFAULT 0,
  activated_webservice INT NOT NULL DEFAULT 0,
  activated_javascript_sessions INT NOT NULL DEFAULT 0,
  activated_mobile INT NOT NULL DEFAULT 0,
  user_name VARCHAR(255),
  KEY deployment_name_key (deployment_name)
);

CREATE TABLE IF NOT EXISTS DEPLOYMENT_COLL (
  deployment_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (deployment_id, collection_id)
);

CREATE TABLE IF NOT EXISTS DEPLOYMENT_VERSION (
  deployment_version_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  deployment_version INT NOT NULL,
  snapshot_id INT,
  user_name VARCHAR(255),
  opa_version VARCHAR(32),
  description VARCHAR(1024),
  activatable INT NOT NULL DEFAULT 0,
  snapshot_date DATETIME,
  mapping_type VARCHAR(64),
  data_service_id INT,
  data_service_used INT NOT NULL DEFAULT 0,
  snapshot_deleted_timestamp DATETIME,
  KEY deployment_version_deployment (deployment_id)
);

CREATE TABLE IF NOT EXISTS DEPLOYMENT_ACTIVATION_HISTORY (
  deployment_activation_history_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  deployment_version_id INT NOT NULL,
  user_name VARCHAR(255),
  activation_date DATETIME,
  status_webservice INT NOT NULL DEFAULT 0,
  status_interview INT NOT NULL DEFAULT 0,
  status_javascript_sessions INT NOT NULL DEFAULT 0,
  status_mobile INT NOT NULL DEFAULT 0,
  KEY activation_history_deployment (deployment_id)
);

CREATE TABLE IF NOT EXISTS DEPLOYMENT_CHANNEL_DEFAULT (
  channel_default_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  collection_id INT NOT NULL,
  default_interview INT NOT NULL DEFAULT 0,
  default_webservice INT NOT NULL DEFAULT 0,
  default_mobile INT NOT NULL DEFAULT 0,
  default_javascript_sessions INT NOT NULL DEFAULT 0,
  defaults_can_override INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS DEPLOYMENT_RULEBASE_REPOS (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_version_id INT NOT NULL,
  chunk_sequence INT NOT NULL,
  chunk_slice LONGTEXT,
  uploaded_date DATETIME,
  KEY rulebase_repos_version (deployment_version_id)
);

CREATE TABLE IF NOT EXISTS SNAPSHOT (
  snapshot_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  uploaded_date DATETIME
);

CREATE TABLE IF NOT EXISTS SNAPSHOT_CHUNK (
  snapshot_id INT NOT NULL,
  chunk_sequence INT NOT NULL,
  chunk_slice LONGTEXT,
  PRIMARY KEY (snapshot_id, chunk_sequence)
);

CREATE TABLE IF NOT EXISTS PROJECT (
  project_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_name VARCHAR(255) NOT NULL,
  project_description VARCHAR(1024),
  last_updated DATETIME,
  latest_version INT,
  deleted_timestamp DATETIME
);

CREATE TABLE IF NOT EXISTS PROJECT_COLL (
  project_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (project_id, collection_id)
);

CREATE TABLE IF NOT EXISTS PROJECT_VERSION (
  project_version_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL,
  project_version INT NOT NULL,
  project_snapshot_id INT,
  user_name VARCHAR(255),
  opa_version VARCHAR(32),
  description VARCHAR(1024),
  creation_date DATETIME,
  deleted_timestamp DATETIME,
  KEY project_version_project (project_id)
);

CREATE TABLE IF NOT EXISTS PROJECT_VERSION_CHANGE (
  project_version_change_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_version_id INT NOT NULL,
  object_name VARCHAR(1024) NOT NULL,
  change_type INT NOT NULL
);

CREATE TABLE IF NOT EXISTS PROJECT_OBJECT_STATUS (
  project_object_status_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL,
  object_name VARCHAR(1024) NOT NULL,
  lock_machine VARCHAR(255),
  lock_folder VARCHAR(1024),
  lock_user INT,
  lock_timestamp DATETIME
);

CREATE TABLE IF NOT EXISTS SECURITY_TOKEN (
  security_token_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  authentication_id INT,
  token_value VARCHAR(255) NOT NULL,
  issue_date DATETIME NOT NULL,
  verified_date DATETIME NOT NULL,
  is_long_term TINYINT NOT NULL DEFAULT 0,
  KEY security_token_value (token_value)
);

CREATE TABLE IF NOT EXISTS LOG_ENTRY (
  log_entry_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  entry_timestamp DATETIME NOT NULL,
  entry_type VARCHAR(64),
  code VARCHAR(64),
  origin VARCHAR(255),
  message VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS SSL_PUBLIC_CERTIFICATE (
  ssl_certificate_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cert_alias VARCHAR(255) NOT NULL,
  certificate TEXT NOT NULL,
  last_updated DATETIME,
  fingerprint_sha256 VARCHAR(128),
  fingerprint_sha1 VARCHAR(64),
  issuer VARCHAR(1024),
  subject VARCHAR(1024),
  valid_from DATETIME,
  valid_to DATETIME
);

CREATE TABLE IF NOT EXISTS STATISTICS_CHART (
  statistics_chart_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  chart_type VARCHAR(64) NOT NULL,
  chart_data TEXT
);

CREATE TABLE IF NOT EXISTS OVERVIEW_STATS_CHART (
  overview_stats_chart_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  statistics_chart_id INT NOT NULL,
  chart_number INT NOT NULL
);

CREATE TABLE IF NOT EXISTS DEPLOYMENT_STATS_CHART (
  deployment_stats_chart_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  statistics_chart_id INT NOT NULL,
  deployment_id INT NOT NULL,
  chart_number INT NOT NULL
);

CREATE TABLE IF NOT EXISTS SESSION_STATS_TEMPLATE (
  session_stats_template_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  deployment_version_id INT NOT NULL,
  KEY stats_template_version (deployment_version_id)
);

CREATE TABLE IF NOT EXISTS SESSION_SCREEN_TEMPLATE (
  session_screen_template_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_stats_template_id INT NOT NULL,
  screen_id VARCHAR(255) NOT NULL,
  screen_title VARCHAR(1024),
  screen_action_code INT NOT NULL,
  screen_order INT NOT NULL
);

CREATE TABLE IF NOT EXISTS SESSION_STATS_LOG (
  session_stats_log_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_stats_template_id INT,
  deployment_id INT,
  deployment_version_id INT,
  product_code INT,
  product_version VARCHAR(64),
  product_function_code INT,
  created_timestamp DATETIME,
  created_year BIGINT,
  created_month BIGINT,
  created_day BIGINT,
  created_hour BIGINT,
  last_modified_timestamp DATETIME,
  last_modified_year BIGINT,
  last_modified_month BIGINT,
  last_modified_day BIGINT,
  last_modified_hour BIGINT,
  duration_millis BIGINT,
  duration_sec BIGINT,
  duration_min BIGINT,
  auth_id VARBINARY(255),
  authenticated INT NOT NULL DEFAULT 0,
  completed INT NOT NULL DEFAULT 0,
  screens_visited INT NOT NULL DEFAULT 0,
  KEY stats_log_deployment (deployment_id)
);

CREATE TABLE IF NOT EXISTS SESSION_SCREEN_LOG (
  session_screen_log_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_stats_log_id BIGINT NOT NULL,
  session_stats_template_id INT,
  deployment_id INT,
  deployment_version_id INT,
  product_code INT,
  product_version VARCHAR(64),
  product_function_code INT,
  session_created_timestamp DATETIME,
  auth_id VARBINARY(255),
  authenticated INT NOT NULL DEFAULT 0,
  screen_id VARCHAR(255),
  screen_order INT,
  screen_action_code INT,
  screen_sequence INT,
  entry_transition_code INT,
  entry_timestamp DATETIME,
  submit_timestamp DATETIME,
  exit_transition_code INT,
  exit_timestamp DATETIME,
  duration_millis BIGINT,
  duration_sec BIGINT,
  duration_min BIGINT,
  KEY screen_log_session (session_stats_log_id)
);

-- Usage log kept by releases before session statistics; read for the statistics of that time.
CREATE TABLE IF NOT EXISTS DEPLOYMENT_ACTION_LOG (
  deployment_action_log_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_name VARCHAR(255),
  session_id VARCHAR(255),
  user_id VARCHAR(255),
  subject VARCHAR(64),
  verb VARCHAR(64),
  action_year BIGINT,
  action_month BIGINT,
  action_day BIGINT,
  action_hour BIGINT
);
