// Stand-in for cqlsh: runs a CQL file's statements through the Cassandra Java driver
import com.datastax.oss.driver.api.core.CqlSession

object Cqlsh {
  def main(args: Array[String]): Unit = {
    val session = CqlSession.builder().build()
    scala.io.Source.fromFile(args(0)).mkString.split(";").filter(_.trim.nonEmpty).foreach(session.execute(_))
    session.close()
  }
}
