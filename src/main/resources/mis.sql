-- MariaDB schema of the MIS cloud server: run as the database root user, e.g. mysql < src/main/resources/mis.sql
CREATE DATABASE IF NOT EXISTS mis DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'mis'@'localhost' IDENTIFIED BY 'mis';
CREATE USER IF NOT EXISTS 'mis'@'127.0.0.1' IDENTIFIED BY 'mis';
GRANT ALL PRIVILEGES ON mis.* TO 'mis'@'localhost';
GRANT ALL PRIVILEGES ON mis.* TO 'mis'@'127.0.0.1';

CREATE TABLE IF NOT EXISTS mis.mis_feed_back (
    feedback TEXT,
    username VARCHAR(255),
    submittime VARCHAR(32),
    score INT
);
