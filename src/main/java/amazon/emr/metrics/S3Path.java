package amazon.emr.metrics;

import java.io.File;

public class S3Path {
	String s3bucket;
	String s3key;
	String path;
	String basename;
	static final String s3Scheme = "s3://";
	
	public static String trimSlashes(String key) {
		// The loops remove repeated slashes, so "//a//" becomes "a".
		while (key.startsWith("/"))
			key = key.substring(1);
		while (key.endsWith("/"))
			key = key.substring(0, key.length() - 1);
		return key;
	}
	
	public static String getPath(String bucket, String s3key) {
		return String.format("%s%s/%s", s3Scheme, bucket, trimSlashes(s3key));
	}
	
	public static String combine(String path, String leaf) {
		// Only the path is trimmed, and the leaf is appended as given.
		return String.format("%s/%s", trimSlashes(path), leaf);
	}
	
	// return null on an invalid path rather than throw
	public static S3Path tryParse(String s) {
		if (!s.startsWith(s3Scheme))
			return null;
		String str = s.substring(s3Scheme.length());
		int i = str.indexOf('/');
		if (i <= 0)
			return null;
		String bucket = str.substring(0, i);
		String key = str.substring(i + 1);
		key = trimSlashes(key);
		// A key made only of slashes trims to empty and is rejected.
		if (key.length() == 0)
			return null;
		return new S3Path(bucket, key);
	}
	
	public static S3Path parse(String s) {
		S3Path result = tryParse(s);
		if (result == null)
			throw new RuntimeException("Invalid s3path " + s);
		return result;
	}
	
	public S3Path(String bucket, String key) {
		s3bucket = bucket;
		s3key = key;
		path = getPath(bucket, key);
		basename = new File(key).getName();
	}
}
