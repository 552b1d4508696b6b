/*
 * Reads JSON trade events from a Kafka topic and sums buy and sell amounts per broker over
 * 15-minute tumbling windows. It writes the totals to a Cassandra table once a minute. Each
 * message value is parsed with a fixed schema, split into Buy and Sell columns, then grouped by
 * broker and window. The result is renamed to the table's column names and given a record_id
 * before foreachBatch hands each micro-batch to writeToCassandra.
 */
import org.apache.spark.sql.functions.{col, from_json}
import org.apache.spark.sql.streaming.Trigger
import org.apache.spark.sql.{DataFrame, SparkSession, functions}
import org.apache.spark.sql.types.{FloatType, StringType, StructField, StructType}

object StockMatrix {
  // Appends each micro-batch to the Cassandra table and prints it
  def writeToCassandra = (targetDf: DataFrame, batchId: Long) => {

    targetDf
      .write
      .format("org.apache.spark.sql.cassandra")
      .option("keyspace", "spark_db")
      .option("table", "stock_matrix")
      .mode("append")
      .save()

    targetDf.show()

  }

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder()
      .master("yarn")
      .appName("StockMatrix")
      .config("spark.cassandra.connection.host", "localhost")
      .config("spark.cassandra.connection.port", "9042")
      .config("spark.sql.extensions", "com.datastax.spark.connector.CassandraSparkExtensions")
      .config("spark.sql.catalog.lh", "com.datastax.spark.connector.datasource.CassandraCatalog")
      .getOrCreate()

    val stockStreamDf = spark
      .readStream
      .format("kafka")
      .option("kafka.bootstrap.servers", "localhost:9092")
      .option("subscribe", "stock")
      .option("startingOffsets", "earliest")
      .load()

    // Layout of the JSON records in the Kafka message value
    val schema = StructType(Array(
      StructField("CreatedTime", StringType),
      StructField("Type", StringType),
      StructField("Amount", FloatType),
      StructField("BrokerCode", StringType)
    ))

    // A value that is not valid JSON for this schema yields a null struct, so its fields come out
    // null.
    val stockSchemaDf = stockStreamDf.select(from_json(col("value")
      .cast("string"), schema).alias("value"))

    stockSchemaDf.printSchema()

    val flattStockDf = stockSchemaDf.selectExpr("value.*")
      .withColumn("CreatedTime", functions.to_timestamp(col("CreatedTime"), "yyyy-MM-dd HH:mm:ss"))
      .withColumn("Buy", functions.expr("CASE WHEN Type == 'BUY' THEN AMOUNT ELSE 0 END "))
      .withColumn("Sell", functions.expr("CASE WHEN Type == 'SELL' THEN Amount ELSE 0 END"))

    flattStockDf.printSchema()

    flattStockDf.printSchema()

    val groupByTumblingAndBroker = flattStockDf
      .groupBy(col("BrokerCode"), functions.window(col("CreatedTime"), "15 minutes"))
      .agg(functions.sum(col("Buy"))
        .alias("TotalBuy"), functions.sum(col("Sell"))
        .alias("TotalSell"))

    groupByTumblingAndBroker.printSchema()

    val outputDf = groupByTumblingAndBroker.selectExpr(
      "window.start as start_time",
      "window.end as end_time",
      "TotalBuy as total_buy",
      "TotalSell as total_sell",
      "BrokerCode as broker_code")
      .withColumn(
        "record_id",
        functions.concat(
          functions.date_format(col("start_time"), "yyyyMMddHHmmss"), col("broker_code"))
      )

    outputDf.printSchema()

    val stockQueryWriter = outputDf.writeStream
      .foreachBatch(writeToCassandra)
      .outputMode("update")
      .option("checkpointLocation", "/home/sparkuser/checkpoint/stockMatrix1")
      .trigger(Trigger.ProcessingTime("1 minute"))
      .start()

    stockQueryWriter.awaitTermination()


  }
}
