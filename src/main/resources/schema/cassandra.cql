-- Cassandra tables the jobs read or write but don't create themselves; loaded by stubs/services.

CREATE KEYSPACE IF NOT EXISTS db_anshan WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

CREATE TABLE IF NOT EXISTS db_anshan.db_vendor (
  id int PRIMARY KEY,
  vendor_name text,
  vendor_oid text,
  amp_max int,
  nibble_type int
);

CREATE TABLE IF NOT EXISTS db_anshan.cm_raw_history (
  mac text,
  update_time text,
  cm_status int,
  online_status int,
  cmtsip text,
  up_ifindex int,
  up_freq float,
  up_mod int,
  up_width float,
  down_snr float,
  up_snr float,
  rx_power float,
  tx_power float,
  pre_data text,
  PRIMARY KEY (mac, update_time)
);

CREATE TABLE IF NOT EXISTS db_anshan.cm_upindex (
  mac text PRIMARY KEY,
  cm_ip text,
  cmtsip text,
  up_ifindex int,
  upchannel_name text,
  cm_status int,
  online_status int,
  vendor_id int,
  up_freq float,
  up_mod int,
  up_width float,
  update_time text,
  down_snr float,
  up_snr float,
  rx_power float,
  tx_power float,
  nmter float,
  mtr float,
  tdr int,
  mrlevel float,
  groupdelay int,
  vmer float
);

CREATE TABLE IF NOT EXISTS db_anshan.cm_upindex_pnm (
  mac text PRIMARY KEY,
  cmtsip text,
  up_ifindex int,
  update_time text,
  tap_num int,
  pre_fr text,
  pre_fi text,
  pre_fn text,
  fft_num int,
  icfr_x text,
  icfr_y text,
  groupdelay_y text,
  qam_num int,
  qam_x text,
  qam_y text
);

CREATE TABLE IF NOT EXISTS db_anshan.cm_upindex_history (
  mac text,
  update_time text,
  cmtsip text,
  up_ifindex int,
  down_snr float,
  up_snr float,
  rx_power float,
  tx_power float,
  nmter float,
  mtr float,
  tdr int,
  mrlevel float,
  groupdelay int,
  vmer float,
  tap_num int,
  pre_fr text,
  pre_fi text,
  pre_fn text,
  PRIMARY KEY (mac, update_time)
);

CREATE TABLE IF NOT EXISTS db_anshan.cm_pnm_filter (
  mac text PRIMARY KEY,
  cmtsip text,
  up_ifindex int,
  last_update_time text,
  pmean float,
  pvar float,
  pnum int
);

CREATE KEYSPACE IF NOT EXISTS netwatch WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

CREATE TABLE IF NOT EXISTS netwatch.h_cm_cablemodem_predata (
  mac_addr text,
  dts bigint,
  up_freq float,
  mtr double,
  up_snr float,
  update_time text,
  cmtsip text,
  grid_id bigint,
  ch_id int,
  ip_addr text,
  vendor_id text,
  pre_data text,
  cm_status int,
  PRIMARY KEY (mac_addr, dts)
) WITH CLUSTERING ORDER BY (dts DESC);
