-- Demo feature set (Oracle, a Velocity template): turns on every optional hub feature.
UPDATE ${username}CONFIG_PROPERTY SET config_property_int_value = 1 WHERE config_property_name IN ('feature_repository_enabled', 'feature_webservice_datasource', 'feature_mobile_enabled', 'feature_deployment_stats_enabled', 'feature_gse_operations_enabled', 'feature_compatibility_mode_enabled', 'feature_assess_api_enabled', 'feature_javascript_sessions_enabled');
COMMIT;
