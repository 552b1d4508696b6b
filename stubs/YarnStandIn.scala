// Stand-in for YARN: the master "yarn" runs its executors inside the driver's JVM
package org.apache.spark.scheduler

import org.apache.spark.SparkContext
import org.apache.spark.scheduler.local.LocalSchedulerBackend

class YarnStandIn extends ExternalClusterManager {
  def canCreate(masterURL: String) = masterURL == "yarn"
  def createTaskScheduler(sc: SparkContext, masterURL: String) = new TaskSchedulerImpl(sc)
  def createSchedulerBackend(sc: SparkContext, masterURL: String, scheduler: TaskScheduler) =
    // Runs on two local cores in the driver; real YARN launches executor containers.
    new LocalSchedulerBackend(sc.getConf, scheduler.asInstanceOf[TaskSchedulerImpl], 2)
  def initialize(scheduler: TaskScheduler, backend: SchedulerBackend) =
    scheduler.asInstanceOf[TaskSchedulerImpl].initialize(backend)
}
