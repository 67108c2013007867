-- Schema of the PKI database (MariaDB). Loaded by db-setup.sh; the program creates no tables.

CREATE TABLE IF NOT EXISTS service_requests (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	process VARCHAR(100) NOT NULL,
	originatorId BIGINT,
	recipientId BIGINT,
	roleId BIGINT,
	lifeCycle INT NOT NULL DEFAULT 0,
	statusInfo VARCHAR(255),
	content LONGTEXT
);

CREATE TABLE IF NOT EXISTS subjects (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	type VARCHAR(100) NOT NULL,
	name VARCHAR(255) NOT NULL,
	serviceRequestId BIGINT,
	managedByRoleId BIGINT,
	content LONGTEXT,
	INDEX (name, type)
);

CREATE TABLE IF NOT EXISTS holders (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(100) NOT NULL,
	certificateType INT NOT NULL,
	subjectId BIGINT,
	parentId BIGINT,
	certificateId BIGINT,
	INDEX (subjectId),
	INDEX (parentId)
);

CREATE TABLE IF NOT EXISTS certificates (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	holderId BIGINT NOT NULL,
	serial VARCHAR(100) NOT NULL,
	keyId VARBINARY(64),
	linkDir INT NOT NULL DEFAULT 0,
	expiry BIGINT NOT NULL,
	status INT NOT NULL DEFAULT 0,
	serviceRequestId BIGINT,
	bytes BLOB NOT NULL,
	INDEX (keyId),
	INDEX (serviceRequestId)
);

CREATE TABLE IF NOT EXISTS signers (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	holderId BIGINT NOT NULL,
	name VARCHAR(255) NOT NULL,
	keyblob BLOB,
	content LONGTEXT,
	INDEX (holderId)
);

CREATE TABLE IF NOT EXISTS roles (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS assigned_roles (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	subjectId BIGINT NOT NULL,
	roleId BIGINT NOT NULL,
	serviceRequestId BIGINT
);

CREATE TABLE IF NOT EXISTS requests (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	bytes BLOB NOT NULL
);
