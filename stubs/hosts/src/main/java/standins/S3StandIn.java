/*
 * Stand-in for S3: S3Proxy over jclouds' in-memory ("transient") store, at http://127.0.0.1:PORT,
 * taking requests signed with AWS v2 or v4 and the key pair it is given, with the buckets it is
 * given already made. Arguments: port accessKey secretKey bucket...
 * It runs until its process is stopped (stubs/stop.sh); what it stores goes with it.
 */
package standins;

import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

public class S3StandIn {
  public static void main(String[] args) throws Exception {
    BlobStore store = ContextBuilder.newBuilder("transient")
        .credentials("identity", "credential")
        .build(BlobStoreContext.class).getBlobStore();
    for (int i = 3; i < args.length; i++) {
      store.createContainerInLocation(null, args[i]);
    }
    S3Proxy proxy = S3Proxy.builder()
        .blobStore(store)
        .endpoint(URI.create("http://127.0.0.1:" + args[0]))
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, args[1], args[2])
        .build();
    proxy.start();
    while (!"STARTED".equals(proxy.getState())) {
      Thread.sleep(100);
    }
    System.out.println("stand-in up: S3 at http://127.0.0.1:" + proxy.getPort());
    Thread.currentThread().join();
  }
}
