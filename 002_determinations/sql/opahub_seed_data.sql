-- Hub seed data for schema 12.2.9 (MySQL / MariaDB): roles, the default collection, the admin
-- user (its password is set by install_database) and the configuration properties.

INSERT INTO ROLE (role_id, role_name) VALUES (1, 'Project Author');
INSERT INTO ROLE (role_id, role_name) VALUES (2, 'Project Admin');
INSERT INTO ROLE (role_id, role_name) VALUES (3, 'Hub Admin');
INSERT INTO ROLE (role_id, role_name) VALUES (4, 'Web Service API');
INSERT INTO ROLE (role_id, role_name) VALUES (5, 'Mobile User');

INSERT INTO COLLECTION (collection_id, collection_name, collection_status, collection_description) VALUES (1, 'Default Collection', 0, 'Default Collection');

INSERT INTO AUTHENTICATION (authentication_id, user_name, full_name, email, status, hub_admin, user_type, invalid_logins, change_password) VALUES (1, 'admin', 'Administrator', NULL, 0, 1, 0, 0, 0);
INSERT INTO AUTH_ROLE_COLL (authentication_id, role_id, collection_id) VALUES (1, 1, 1);
INSERT INTO AUTH_ROLE_COLL (authentication_id, role_id, collection_id) VALUES (1, 2, 1);
INSERT INTO AUTH_ROLE_COLL (authentication_id, role_id, collection_id) VALUES (1, 4, 1);
INSERT INTO AUTH_ROLE_COLL (authentication_id, role_id, collection_id) VALUES (1, 5, 1);

-- string properties (type 0)
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('schema_version', 0, '12.2.9', 0, 'Hub schema version');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_level', 0, 'WARN', 1, 'Runtime log level');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('memcached_serverList', 0, NULL, 0, 'Memcached servers (host:port, space separated)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('memcached_keyPrefix', 0, NULL, 0, 'Memcached key prefix');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_billingId', 0, NULL, 0, 'Action capture billing id');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_instanceId', 0, NULL, 0, 'Action capture instance id');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_trackingHost', 0, NULL, 0, 'Action capture tracking host');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('det_server_soap_action_pattern', 0, NULL, 1, 'SOAP action pattern of the determinations server');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('det_server_cors_whitelist', 0, '', 1, 'Origins allowed to call the determinations server');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('interview_cors_whitelist', 0, '', 1, 'Origins allowed to embed interviews');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('hub_cors_whitelist', 0, '', 1, 'Origins allowed to call the hub');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('osvc_connect_api_version', 0, 'v1_3', 1, 'CRM connect API version');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('opa_help_url', 0, NULL, 1, 'Help URL');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('hub_news_url', 0, NULL, 1, 'News feed URL');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('external_logout_url', 0, NULL, 0, 'Logout URL of the external identity provider');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('idcs_url', 0, NULL, 0, 'Identity provider URL');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('idcs_client_id', 0, NULL, 0, 'Identity provider client id');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('idcs_client_sec', 0, NULL, 0, 'Identity provider client secret');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('idcs_audience', 0, NULL, 0, 'Identity provider audience');

-- integer properties (type 1)
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('runtime_disabled_for_sessions', 1, 0, 0, 'Runtime disabled for sessions');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('runtime_disabled_for_users', 1, 0, 0, 'Runtime disabled for users');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('runtime_enabled_for_employees', 1, 0, 0, 'Runtime enabled for employees');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('memcached_enabled', 1, 0, 0, 'Memcached enabled');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('web_service_api_status', 1, 1, 1, 'Web service API access: 0 anonymous for compatibility, 1 restricted, 2 anonymous');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('det_server_request_validation', 1, 0, 1, 'Validate determinations server requests');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('det_server_response_validation', 1, 0, 1, 'Validate determinations server responses');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('det_server_batch_request_max_mb', 1, 10, 1, 'Largest batch request (MB)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('file_attach_max_mb_single', 1, 10, 1, 'Largest single attachment (MB)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('file_attach_max_mb_total', 1, 50, 1, 'Largest total of attachments (MB)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('file_attach_name_max_chars', 1, 100, 1, 'Longest attachment name');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('interview_timeout_warning_enabled', 1, 1, 1, 'Warn interview users before their session times out');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('deployment_stats_logging_interval', 1, 60, 1, 'Seconds between writes of usage statistics');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('deployment_stats_batch_cases_per_session', 1, 100, 1, 'Batch cases counted as one session');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('wsc_req_timeout_for_metadata', 1, 60, 1, 'Web service connector metadata timeout (s)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('osvc_req_timeout_for_metadata', 1, 60, 1, 'CRM metadata timeout (s)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('osvc_req_timeout_for_enum_values', 1, 60, 1, 'CRM enumeration timeout (s)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('osvc_max_enum_list_length', 1, 1000, 1, 'Longest CRM enumeration');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('externally_managed_identity', 1, 0, 0, 'Identity management: 0 hub, 1 external, 2 identity provider');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('max_active_deployments', 1, 0, 1, 'Most activations at once (0 no limit)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('deployment_max_size_mb', 1, 64, 1, 'Largest deployment (MB)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('deployment_model', 1, 1, 0, 'Deployment model: 1 production, 2 test');

-- features
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public) VALUES ('feature_repository_enabled', 1, 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public) VALUES ('feature_webservice_datasource', 1, 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public) VALUES ('feature_mobile_enabled', 1, 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public) VALUES ('feature_deployment_stats_enabled', 1, 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public) VALUES ('feature_gse_operations_enabled', 1, 0, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public) VALUES ('feature_compatibility_mode_enabled', 1, 0, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public) VALUES ('feature_assess_api_enabled', 1, 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public) VALUES ('feature_javascript_sessions_enabled', 1, 1, 0);

-- password policy (see ConfigPropertyServiceImpl)
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_invalid_logins', 1, 5);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_expire_interval_days', 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_expire_grace_days', 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_expire_warn_days', 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_min_length', 1, 8);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_max_char_repetitions', 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_max_char_occurrences', 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_min_lowercase_chars', 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_min_uppercase_chars', 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_min_special_chars', 1, 0);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_min_numbers_and_special_chars', 1, 1);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES ('pwd_previous_passwords_no_repeat', 1, 0);
