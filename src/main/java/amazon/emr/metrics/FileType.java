/*
 * Tells local file storage apart from HDFS storage.
 */
package amazon.emr.metrics;

enum FileType {
	LOCAL,
	HDFS,
}
