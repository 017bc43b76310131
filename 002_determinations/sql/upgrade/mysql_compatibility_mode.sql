-- Compatibility mode (MySQL / MariaDB): deployments without a compatibility mode run in the current one (0).
UPDATE DEPLOYMENT SET compatibility_mode = 0 WHERE compatibility_mode IS NULL;
