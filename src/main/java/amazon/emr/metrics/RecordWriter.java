/*
 * Appends length-delimited protobuf messages to one file, either on HDFS or on local disk
 * depending on the path's type. Each append call opens a stream, writes, and closes it in a
 * finally block, so every call reaches the file before it returns. At most one of the two stream
 * fields is non-null, and only between open and close.
 */
package amazon.emr.metrics;

import com.google.protobuf.AbstractMessage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordWriter<T extends AbstractMessage> {
	static final Logger logger = LoggerFactory.getLogger(RecordWriter.class);
	public final String filepath;
	// filepath either on local machine or on HDFS
	private FileOutputStream fileOutput;
	private FSDataOutputStream hdfsOutput;
	
	public RecordWriter(String filepath) {
		this.filepath = filepath;
		fileOutput = null;
		hdfsOutput = null;
	}
	
	public void appendAndFlush(T r) throws IOException {
		// A null record returns before any stream is opened.
		if (r == null)
			return;		
		OpenOutputStream();
		try {
			if (hdfsOutput != null)
				r.writeDelimitedTo(hdfsOutput);
			else
				r.writeDelimitedTo(fileOutput);
		} finally {
			CloseOutputStream();
		}
	}
		
	public void appendAndFlush(Vector<T> records) throws IOException {
		// nothing to write 
		if (records.size() == 0)
			return;

		OpenOutputStream();
		try {
			for (T r : records) {
				if (hdfsOutput != null)
					r.writeDelimitedTo(hdfsOutput);
				else 
					r.writeDelimitedTo(fileOutput);
			}
		} finally {
			CloseOutputStream();
		}
	}

	// determines stream output type from filepath automatically
	void OpenOutputStream() throws IOException {
		if (MetricsUtil.getFileType(filepath) == FileType.HDFS) {
			Configuration conf = new Configuration();
			FileSystem fs = FileSystem.get(conf);
			Path hdfsFile = new Path(filepath);
			// An existing HDFS file is appended to, and a missing one is created.
			if (fs.exists(hdfsFile))
			    hdfsOutput = fs.append(hdfsFile);
			else
			    hdfsOutput = fs.create(hdfsFile);
		} else {
			// The true argument opens the local file in append mode, creating it if absent.
			fileOutput = new FileOutputStream(filepath, true);
		}
	}

	void CloseOutputStream() throws IOException {
		if (hdfsOutput != null) {
			hdfsOutput.close();
			// Resetting the field to null keeps a later call from writing to a closed stream.
			hdfsOutput = null;
		} else if (fileOutput != null) {
			fileOutput.close();
			fileOutput = null;
		}
	}
}
