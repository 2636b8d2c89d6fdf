-- Schema of the rArc server database (MariaDB or MySQL).
-- Load it into an empty database: mysql rarc < src/main/resources/database/schema.sql

CREATE TABLE IF NOT EXISTS identifiers (
	id INT NOT NULL PRIMARY KEY,
	email VARCHAR(255) NOT NULL UNIQUE,
	offered_space BIGINT NOT NULL DEFAULT 0,
	number_capsules INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS capsules (
	name VARCHAR(255) NOT NULL PRIMARY KEY,
	length BIGINT NOT NULL,
	hash VARCHAR(64) NOT NULL,
	replications INT NOT NULL DEFAULT 0,
	restored BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS capsules_temporary (
	name VARCHAR(255) NOT NULL,
	email VARCHAR(255) NOT NULL,
	id INT NOT NULL,
	complete BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (name, email, id)
);
