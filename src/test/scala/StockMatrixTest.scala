/*
 * Publishes five trades and one malformed message to the Kafka topic stock, runs StockMatrix.main
 * on a background thread, waits for a first streaming progress report, then checks the per-broker
 * window totals in stock_matrix.
 */
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.reflect.io.Directory

class StockMatrixTest {
  @Test
  def writesWindowTotalsPerBroker(): Unit = {
    Directory("/home/sparkuser/checkpoint/stockMatrix1").deleteRecursively()
    val producer = new KafkaProducer(Map[String, Object]("bootstrap.servers" -> "localhost:9092").asJava,
      new StringSerializer, new StringSerializer)
    val json = """{"CreatedTime":"2026-12-15 %s:00","Type":"%s","Amount":%s,"BrokerCode":"%s"}"""
    // The expected rows imply 15-minute windows: AB's 10:07 buy and 10:12 sell share the 10:00
    // window, 10:20 falls in 10:15, and CD's HOLD still yields an all-zero row.
    val trades = Seq("10:07,BUY,500,AB", "10:12,SELL,200,AB", "10:20,BUY,300,AB", "10:03,SELL,100,CD", "10:16,HOLD,50,CD")
    (trades.map(trade => json.format(trade.split(","): _*)) :+ "not json")
      .foreach(value => producer.send(new ProducerRecord("stock", value)))
    producer.close()

    val main = new Thread(() => StockMatrix.main(Array()))
    main.start()
    def queries = SparkSession.getDefaultSession.toSeq.flatMap(_.streams.active)
    // Polls every second until any active query has reported progress or the main thread has
    // exited.
    while (main.isAlive && queries.forall(_.lastProgress == null)) Thread.sleep(1000)

    val rows = SparkSession.active.sql("SELECT record_id, total_buy, total_sell FROM lh.spark_db.stock_matrix")
    queries.foreach(_.stop())
    assertEquals(Set("[20261215100000AB,500.0,200.0]", "[20261215101500AB,300.0,0.0]", "[20261215100000CD,0.0,100.0]",
      "[20261215101500CD,0.0,0.0]"), rows.collect().map(_.toString).toSet)
  }
}
