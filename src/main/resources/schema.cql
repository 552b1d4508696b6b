CREATE KEYSPACE spark_db WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE spark_db.stock_matrix (record_id text PRIMARY KEY, start_time timestamp, end_time timestamp,
  total_buy double, total_sell double, broker_code text);
