-- MariaDB database, user and table of config.properties db.cmts.*; loaded by stubs/services as root.
CREATE DATABASE IF NOT EXISTS netwatch_anshan;
CREATE USER IF NOT EXISTS 'nms3'@'%' IDENTIFIED BY 'netwatch_anshan';
GRANT ALL PRIVILEGES ON netwatch_anshan.* TO 'nms3'@'%';

CREATE TABLE IF NOT EXISTS netwatch_anshan.CMTS_UPPORT (
  NAME varchar(255),
  CMTS_IP varchar(64),
  IF_INDEX int
);
