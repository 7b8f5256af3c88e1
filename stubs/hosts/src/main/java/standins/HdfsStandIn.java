/*
 * Stand-in for the cluster's HDFS: a MiniDFSCluster from hadoop-minicluster with its namenode at
 * hdfs://localhost:8020 and one datanode, keeping its data under the folder given as the argument.
 * It runs until its process is stopped (stubs/stop.sh).
 */
package standins;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

public class HdfsStandIn {
  public static void main(String[] args) throws Exception {
    Configuration conf = new HdfsConfiguration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, args[0]);
    conf.setInt("dfs.replication", 1);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf)
        .nameNodePort(8020).numDataNodes(1).format(true).build();
    cluster.waitActive();
    System.out.println("stand-in up: HDFS at " + cluster.getURI());
    Thread.currentThread().join();
  }
}
