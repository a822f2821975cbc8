-- Schema of the bots: one MariaDB database that serves the central, local and proxy roles.
-- Load with: mysql < src/main/sql/bots.sql
CREATE DATABASE IF NOT EXISTS bots DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'bots'@'localhost' IDENTIFIED BY 'bots';
CREATE USER IF NOT EXISTS 'bots'@'127.0.0.1' IDENTIFIED BY 'bots';
GRANT ALL PRIVILEGES ON bots.* TO 'bots'@'localhost';
GRANT ALL PRIVILEGES ON bots.* TO 'bots'@'127.0.0.1';
-- The JDBC driver reads the procedures' parameter types from mysql.proc.
GRANT SELECT ON mysql.proc TO 'bots'@'localhost';
GRANT SELECT ON mysql.proc TO 'bots'@'127.0.0.1';
USE bots;

-- Central: runs, task status and events.
CREATE TABLE IF NOT EXISTS runs_rns (
  rns_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  rns_bot_id BIGINT NOT NULL,
  rns_job_id BIGINT NOT NULL,
  rns_task_id BIGINT NOT NULL,
  rns_server_id BIGINT NOT NULL,
  rns_start DATETIME NOT NULL,
  rns_end DATETIME NULL,
  rns_duration_hours DOUBLE NULL,
  rns_status INT NOT NULL COMMENT 'BotRunStatus ordinal'
);

CREATE TABLE IF NOT EXISTS tasks_tsk (
  tsk_bot_id BIGINT NOT NULL,
  tsk_job_id BIGINT NOT NULL,
  tsk_task_id BIGINT NOT NULL,
  tsk_server_id BIGINT NOT NULL,
  tsk_running BOOLEAN NOT NULL,
  PRIMARY KEY (tsk_bot_id, tsk_job_id, tsk_task_id, tsk_server_id)
);

CREATE TABLE IF NOT EXISTS events_evt (
  evt_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  evt_bot_id BIGINT NOT NULL,
  evt_job_id BIGINT NOT NULL,
  evt_task_id BIGINT NOT NULL,
  evt_rns_id BIGINT NOT NULL,
  evt_time DATETIME(3) NOT NULL,
  evt_subject VARCHAR(1024) NULL,
  evt_detail TEXT NULL,
  evt_severity INT NOT NULL COMMENT 'BotEventSeverity ordinal'
);

-- Local: bot runs, web statistics and the QA tables of bot 1, job 1.
CREATE TABLE IF NOT EXISTS bot_runs_btrns (
  btrns_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  btrns_bot_id BIGINT NOT NULL,
  btrns_job_id BIGINT NOT NULL,
  btrns_task_id BIGINT NOT NULL,
  btrns_rns_id BIGINT NOT NULL,
  btrns_rns_start DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS web_statistics_wst (
  wst_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  wst_btrns_id BIGINT NOT NULL,
  wst_is_resume BOOLEAN NOT NULL,
  wst_start DATETIME NOT NULL,
  wst_end DATETIME NOT NULL,
  wst_duration_hours DOUBLE NOT NULL,
  wst_web_hours DOUBLE NOT NULL,
  wst_page_hits BIGINT NOT NULL,
  wst_kilobytes BIGINT NOT NULL,
  wst_request_kilobytes BIGINT NOT NULL,
  wst_request_header_bytes BIGINT NOT NULL,
  wst_request_content_bytes BIGINT NOT NULL,
  wst_response_header_bytes BIGINT NOT NULL,
  wst_response_content_bytes BIGINT NOT NULL,
  wst_max_page_hits_per_hour INT NOT NULL,
  wst_max_kilobytes_per_hour INT NOT NULL,
  wst_web_threads INT NOT NULL
);

CREATE TABLE IF NOT EXISTS qa_constrains_1_qcns (
  qcns_id INT NOT NULL PRIMARY KEY,
  qcns_column VARCHAR(256) NOT NULL,
  qcns_cnst_id INT NOT NULL,
  qcns_clm_2 VARCHAR(256) NULL,
  qcns_clm_3 VARCHAR(256) NULL,
  qcns_clm_4 VARCHAR(256) NULL,
  qcns_clm_5 VARCHAR(256) NULL,
  qcns_cnsmt_id INT NULL,
  qcns_value DOUBLE NULL,
  qcns_id_c INT NULL,
  qcns_id_r INT NULL
);

CREATE TABLE IF NOT EXISTS qa_comparators_1_qcmp (
  qcmp_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  qcmp_qcns_id INT NOT NULL,
  qcmp_cmpvt_id INT NOT NULL,
  qcmp_cmpmt_id INT NOT NULL,
  qcmp_cmpcn_id INT NOT NULL,
  qcmp_cmpcnvt_id INT NOT NULL,
  qcmp_cmprp_id INT NOT NULL,
  qcmp_value DOUBLE NOT NULL
);

CREATE TABLE IF NOT EXISTS qa_statistic_1_1_qst (
  qst_btrns_id BIGINT NOT NULL PRIMARY KEY,
  qst_is_valid BOOLEAN NOT NULL
);

-- Proxy: the pool and the outcome of each use.
CREATE TABLE IF NOT EXISTS proxies_prx (
  prx_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  prx_server VARCHAR(256) NOT NULL,
  prx_port INT NOT NULL,
  prx_scheme VARCHAR(16) NOT NULL,
  prx_user VARCHAR(256) NULL,
  prx_password VARCHAR(256) NULL,
  prx_type INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS proxy_marks_prm (
  prm_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  prm_prx_id BIGINT NOT NULL,
  prm_restriction INT NOT NULL,
  prm_good BOOLEAN NOT NULL,
  prm_time DATETIME NOT NULL
);

DROP PROCEDURE IF EXISTS insert_run;
DROP PROCEDURE IF EXISTS update_run;
DROP PROCEDURE IF EXISTS get_task_status;
DROP PROCEDURE IF EXISTS update_task_status;
DROP PROCEDURE IF EXISTS insert_event;
DROP PROCEDURE IF EXISTS get_resumed_run;
DROP PROCEDURE IF EXISTS insert_bot_run;
DROP PROCEDURE IF EXISTS insert_web_statistic;
DROP PROCEDURE IF EXISTS get_proxies;
DROP PROCEDURE IF EXISTS mark_proxy;

DELIMITER //
CREATE PROCEDURE insert_run(IN p_bot BIGINT, IN p_job BIGINT, IN p_task BIGINT, IN p_start DATETIME, IN p_server BIGINT)
BEGIN
  INSERT INTO runs_rns (rns_bot_id, rns_job_id, rns_task_id, rns_server_id, rns_start, rns_status)
  VALUES (p_bot, p_job, p_task, p_server, p_start, 2);
  SELECT LAST_INSERT_ID();
END //

CREATE PROCEDURE update_run(IN p_bot BIGINT, IN p_job BIGINT, IN p_task BIGINT, IN p_run BIGINT, IN p_end DATETIME, IN p_duration DOUBLE, IN p_status INT)
BEGIN
  UPDATE runs_rns SET rns_end = p_end, rns_duration_hours = p_duration, rns_status = p_status
  WHERE rns_id = p_run AND rns_bot_id = p_bot AND rns_job_id = p_job AND rns_task_id = p_task;
END //

CREATE PROCEDURE get_task_status(IN p_bot BIGINT, IN p_job BIGINT, IN p_task BIGINT)
BEGIN
  SELECT tsk_running, tsk_server_id FROM tasks_tsk
  WHERE tsk_bot_id = p_bot AND tsk_job_id = p_job AND tsk_task_id = p_task;
END //

CREATE PROCEDURE update_task_status(IN p_bot BIGINT, IN p_job BIGINT, IN p_task BIGINT, IN p_running BOOLEAN, IN p_server BIGINT)
BEGIN
  INSERT INTO tasks_tsk (tsk_bot_id, tsk_job_id, tsk_task_id, tsk_server_id, tsk_running)
  VALUES (p_bot, p_job, p_task, p_server, p_running)
  ON DUPLICATE KEY UPDATE tsk_running = p_running;
END //

CREATE PROCEDURE insert_event(IN p_bot BIGINT, IN p_job BIGINT, IN p_task BIGINT, IN p_run BIGINT, IN p_time DATETIME(3), IN p_subject VARCHAR(1024), IN p_detail TEXT, IN p_severity INT)
BEGIN
  INSERT INTO events_evt (evt_bot_id, evt_job_id, evt_task_id, evt_rns_id, evt_time, evt_subject, evt_detail, evt_severity)
  VALUES (p_bot, p_job, p_task, p_run, p_time, p_subject, p_detail, p_severity);
END //

CREATE PROCEDURE get_resumed_run(IN p_bot BIGINT, IN p_job BIGINT, IN p_task BIGINT)
BEGIN
  SELECT btrns_id, btrns_rns_id, btrns_rns_start FROM bot_runs_btrns
  WHERE btrns_bot_id = p_bot AND btrns_job_id = p_job AND btrns_task_id = p_task
  ORDER BY btrns_id DESC LIMIT 1;
END //

CREATE PROCEDURE insert_bot_run(IN p_bot BIGINT, IN p_job BIGINT, IN p_task BIGINT, IN p_run BIGINT, IN p_start DATETIME)
BEGIN
  INSERT INTO bot_runs_btrns (btrns_bot_id, btrns_job_id, btrns_task_id, btrns_rns_id, btrns_rns_start)
  VALUES (p_bot, p_job, p_task, p_run, p_start);
  SELECT LAST_INSERT_ID();
END //

CREATE PROCEDURE insert_web_statistic(IN p_btrns BIGINT, IN p_is_resume BOOLEAN, IN p_start DATETIME, IN p_end DATETIME,
  IN p_duration DOUBLE, IN p_web_hours DOUBLE, IN p_page_hits BIGINT, IN p_kilobytes BIGINT, IN p_request_kilobytes BIGINT,
  IN p_request_header BIGINT, IN p_request_content BIGINT, IN p_response_header BIGINT, IN p_response_content BIGINT,
  IN p_max_page_hits INT, IN p_max_kilobytes INT, IN p_web_threads INT)
BEGIN
  INSERT INTO web_statistics_wst (wst_btrns_id, wst_is_resume, wst_start, wst_end, wst_duration_hours, wst_web_hours,
    wst_page_hits, wst_kilobytes, wst_request_kilobytes, wst_request_header_bytes, wst_request_content_bytes,
    wst_response_header_bytes, wst_response_content_bytes, wst_max_page_hits_per_hour, wst_max_kilobytes_per_hour, wst_web_threads)
  VALUES (p_btrns, p_is_resume, p_start, p_end, p_duration, p_web_hours, p_page_hits, p_kilobytes, p_request_kilobytes,
    p_request_header, p_request_content, p_response_header, p_response_content, p_max_page_hits, p_max_kilobytes, p_web_threads);
END //

CREATE PROCEDURE get_proxies(IN p_restriction INT, IN p_type INT, IN p_size INT)
BEGIN
  SELECT prx_id, prx_server, prx_port, prx_scheme, prx_user, prx_password FROM proxies_prx
  WHERE prx_type = p_type ORDER BY prx_id LIMIT p_size;
END //

CREATE PROCEDURE mark_proxy(IN p_id BIGINT, IN p_restriction INT, IN p_good BOOLEAN, IN p_time DATETIME)
BEGIN
  INSERT INTO proxy_marks_prm (prm_prx_id, prm_restriction, prm_good, prm_time) VALUES (p_id, p_restriction, p_good, p_time);
END //
DELIMITER ;
