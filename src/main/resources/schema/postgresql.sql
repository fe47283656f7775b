-- PostgreSQL role, database and tables of config.properties db.default.*; loaded by stubs/services as postgres.
DO $$
BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'app_user') THEN
    CREATE ROLE app_user LOGIN PASSWORD 'devnetwatch';
  END IF;
END
$$;
SELECT 'CREATE DATABASE devnetwatch OWNER app_user'
WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'devnetwatch') \gexec

\connect devnetwatch
SET ROLE app_user;

CREATE TABLE IF NOT EXISTS cm_mtr_data (
  task_id integer,
  mac text,
  up_freq text,
  update_time_start text,
  update_time_end text,
  snr_avg real,
  snr_var real,
  mtr_avg real,
  mtr_var real,
  mtr_snr_cor real,
  tcm integer,
  vcm integer,
  grid_id bigint,
  dts bigint
);

CREATE TABLE IF NOT EXISTS cm_mtr_report (
  task_id integer,
  task_notes text,
  start_time text,
  run_time bigint,
  cm_total bigint,
  cm_mtr_bad bigint,
  rec_num integer,
  mtr_min real,
  mtr_var real,
  dts bigint
);
