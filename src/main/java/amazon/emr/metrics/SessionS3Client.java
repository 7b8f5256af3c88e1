package amazon.emr.metrics;

import amazon.emr.metrics.InstanceControllerRpcClient.GetPolicyResponse;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.Statement.Effect;
import com.amazonaws.auth.policy.actions.S3Actions;
import com.amazonaws.auth.policy.conditions.StringCondition;
import com.amazonaws.auth.policy.conditions.StringCondition.StringComparisonType;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.GetFederationTokenRequest;

import java.io.IOException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionS3Client {

	final static Logger logger = LoggerFactory.getLogger(SessionS3Client.class);

	public GetPolicyResponse policy = null;

	InstanceControllerRpcClient client = null;

	Credentials credentials = null;

	private String bucket;
	private String prefix;

	private AmazonS3Client s3client = null;
	private String s3ClientToken = "";

	/**
	 * Initialize SessionS3Client with temporary credentials from
	 * InstanceController
	 */
	public SessionS3Client() {
		updateToken();
		bucket = policy.bucket;
		prefix = policy.keyPrefix;
	}

	/**
	 * Initialize SessionS3Client with user provided credentials
	 * 
	 * @param credentialspath
	 *            Path to a local file with the user's credentials
	 * @param bucket
	 *            The bucket user wants to write, e.g. my-bucket-name
	 * @param prefix
	 *            The key prefix for all files the user wants to write, e.g.
	 *            mypath. All files under my-bucket-name/mypath can only be read
	 *            and write with this client
	 */
	public SessionS3Client(String credentialspath, String bucket, String prefix)
			throws RuntimeException, IOException {
		credentials = Credentials.newInstance(credentialspath);
		this.bucket = bucket;
		this.prefix = prefix;
	}

	/**
	 * @return bucket this client allows users to access
	 */
	public String getBucket() {
		return bucket;
	}

	/**
	 * @return prefix this client allows users to access
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @return session credentials of the current policy, return null if not
	 *         available
	 */
	public BasicSessionCredentials getBasicSessionCredentials() {
		ensureToken();
		if (policy == null)
			return null;
		else
			return new BasicSessionCredentials(policy.accessKeyId,
					policy.secretAccessKey, policy.sessionToken);
	}

	/**
	 * @return an AmazonS3Client with temporary credentials and essential
	 *         permissions, return null if not available
	 */
	public AmazonS3Client s3Client() {
		ensureToken();
		if (policy == null) {
			logger.info("return null AmazonS3Client due to no session token");
			return null;
		}
		else {
			// Reuse the client as long as the session token is unchanged.
			if (s3ClientToken.equals(policy.sessionToken)) {
				return s3client;
			} else {
				logger.info("create AmazonS3Client with token {}", trimSecret(
						policy.sessionToken, 16));
				s3client = new AmazonS3Client(new BasicSessionCredentials(
						policy.accessKeyId, policy.secretAccessKey,
						policy.sessionToken));
				s3ClientToken = policy.sessionToken;
				return s3client;
			}
		}
	}

	/**
	 * Ensure current token is valid, if not, refresh the token, when:
	 * <p>
	 * 1) it's null; 2) expirationTime is in 1 minutes; 3) it's expired already
	 * </p>
	 */
	private void ensureToken() {
		// Get a new token when the old one expires in 1min.
		if (policy == null
				|| policy.expirationTime - 60 * 1000 < new DateTime()
						.getMillis()) {
			updateToken();
		}
		// Don't use a policy that we know is expired.
		if (policy == null || expired()) {
			policy = null;
		}
	}

	/**
	 * Communicate with InstanceController or AWS STS service to get a new token
	 */
	private void updateToken() {
		try {
			// If user provide credentials, call AWS STS service
			if (credentials != null) {
				policy = requestSessionToken();
			} else {
				// otherwise, ask InstanceController
				if (client == null) {
					client = new InstanceControllerRpcClient();
				}
				policy = client.getPolicy();
			}
			// get token and print trace message
			logger.info("get {}", getTraceStr(policy));
		} catch (Exception e) {
			logger.info("could NOT get policy {}", e);
		}
	}

	/**
	 * @return true if current policy is not valid
	 */
	private boolean expired() {
		if (policy == null) {
			return true;
		} else {
			return policy.expirationTime < new DateTime().getMillis();
		}
	}

	/**
	 * Depend on AWS STS service to provide a temporary credentials with
	 * essential permissions:<br>
	 * 1) READ/WRITE/DELETE to all files under s3://bucket/prefix/ <br>
	 * 2) LIST all files under s3://bucket/prefix/
	 * 
	 * @return Temporary credentials
	 */
	private GetPolicyResponse requestSessionToken() throws RuntimeException,
			IOException {
		// set up AWS credentials for the credentials
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(
				credentials.accessId, credentials.privateKey);
		// Create client
		AWSSecurityTokenServiceClient stsClient = new AWSSecurityTokenServiceClient(
				awsCredentials);

		// Policy to create/get/delete all files under prefix
		Resource statement1_rs1 = new Resource(String.format(
				"arn:aws:s3:::%s/%s", bucket, prefix));
		Resource statement1_rs2 = new Resource(String.format(
				"arn:aws:s3:::%s/%s*", bucket, prefix));

		Statement statement1 = new Statement(Effect.Allow)
				.withActions(
						S3Actions.DeleteObject, S3Actions.DeleteObjectVersion,
						S3Actions.GetObject, S3Actions.GetObjectVersion,
						S3Actions.PutObject).withResources(statement1_rs1,
						statement1_rs2);

		// Policy to list all files under a prefix
		Resource statement2_rs = new Resource(
				String.format("arn:aws:s3:::%s", bucket));
		StringCondition statement2_cond = new StringCondition(
				StringComparisonType.StringLike, "s3:prefix", prefix + "*");

		Statement statement2 = new Statement(Effect.Allow)
				.withActions(S3Actions.ListObjects)
				.withConditions(statement2_cond).withResources(statement2_rs);

		Policy policy = new Policy().withStatements(statement1, statement2);

		logger.info("Serialized policy {}", policy.toJson());

		com.amazonaws.services.securitytoken.model.Credentials cred;
		try {
			cred = stsClient
					.getFederationToken(
							new GetFederationTokenRequest().withDurationSeconds(3600)
									.withName(MetricsUtil.getHostName()).withPolicy(policy.toJson()))
					.getCredentials();
		} finally {
			stsClient.shutdown();
		}

		GetPolicyResponse pol = new GetPolicyResponse();
		pol.accessKeyId = cred.getAccessKeyId();
		pol.secretAccessKey = cred.getSecretAccessKey();
		pol.sessionToken = cred.getSessionToken();
		pol.expirationTime = 1000 * 3600 + new DateTime().getMillis();
		
		// Don't support multiple buckets using a single client for now.
		pol.bucket = bucket;
		pol.keyPrefix = prefix;
		return pol;
	}

	/**
	 * Print trace message without showing full credentials
	 * 
	 * @return Credentials trace string
	 */
	public String getTraceStr(
			InstanceControllerRpcClient.GetPolicyResponse policy) {
		StringBuilder sb = new StringBuilder(256);
		sb.append("Policy accessKeyId: " + policy.accessKeyId);
		sb.append(" secretAccessKey: " + trimSecret(policy.secretAccessKey, 4));
		sb.append(" sessionToken " + trimSecret(policy.sessionToken, 16));
		sb.append(" bucket: " + policy.bucket);
		sb.append(" prefix: " + policy.keyPrefix);
		sb.append(" expiration: "
				+ MetricsUtil.getTimeStr(policy.expirationTime));

		return sb.toString();
	}

	/**
	 * @return Secret string with substring starts at position 0
	 */
	private static String trimSecret(String secret, int length) {
		if (secret.length() > length) {
			return secret.substring(0, length) + "****";
		} else {
			return "****";
		}
	}
}
