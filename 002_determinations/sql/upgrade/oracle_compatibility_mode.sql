-- Compatibility mode (Oracle, a Velocity template): deployments without a compatibility mode run in the current one (0).
UPDATE ${username}DEPLOYMENT SET compatibility_mode = 0 WHERE compatibility_mode IS NULL;
COMMIT;
