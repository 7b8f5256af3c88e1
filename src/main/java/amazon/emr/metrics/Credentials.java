/*
 * Supplies the AWS access key and secret used to build the S3 client. newInstance reads them from
 * the fs.s3.awsAccessKeyId and fs.s3.awsSecretAccessKey properties of the Hadoop core-site.xml.
 * When that file is missing, it loads a JSON file through Gson using the SerializedName field
 * names, and it throws if neither file exists. The two AWSCredentials getters return accessId and
 * privateKey.
 */
package amazon.emr.metrics;

import com.amazonaws.auth.AWSCredentials;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Credentials implements AWSCredentials {
    static final String hadoopCoreSiteFile = "/home/hadoop/conf/core-site.xml";

    /**
     * The JSON names used by the fallback file; Gson fills the fields after building the object
     * with the no-argument constructor.
     */
    @SerializedName("access-id")
    public String accessId;
    @SerializedName("private-key")
    public String privateKey;
    @SerializedName("key-pair")
    public String keyPair;
    @SerializedName("key-pair-file")
    public String keyPairFile;
    @SerializedName("log-uri")
    public String logUri;

    @Override
    public String getAWSAccessKeyId() {
        return accessId;
    }

    @Override
    public String getAWSSecretKey() {
        return privateKey;
    }

    /**
     * The JSON fallback returns whatever fields the file holds, without the both-keys check that
     * the XML path applies.
     */
    public static Credentials newInstance() throws RuntimeException, IOException {
        if (!MetricsUtil.fileExists(hadoopCoreSiteFile)) {
            // Fallback for machines without a Hadoop configuration
            String testFileConf = "/home/devuser/emr/credentials.json";
            if (MetricsUtil.fileExists(testFileConf)) {
                String jsonContent = MetricsUtil.readFileAsString(testFileConf);
                Gson gson = new Gson();
                return gson.fromJson(jsonContent, Credentials.class);
            }
            throw new RuntimeException("credential file does NOT exist: " + hadoopCoreSiteFile);
        }
        try {
            String accessId = null;
            String privateKey = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Turning off external entities, external parameter entities, external DTD loading and
            // entity expansion keeps parsing limited to the content of the configuration file
            // itself.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(hadoopCoreSiteFile);
            Element node = doc.getDocumentElement();
            NodeList properties = node.getElementsByTagName("property");
            // For each property, only the first name child is compared and only the first value
            // child is read. If a name occurs twice, the later property overwrites the earlier
            // one.
            if (properties != null && properties.getLength() > 0) {
                for (int i = 0; i < properties.getLength(); i++) {
                    Element property = (Element) properties.item(i);
                    NodeList props = property.getElementsByTagName("name");
                    if (props != null) {
                        if (props.item(0).getTextContent().equals("fs.s3.awsAccessKeyId")) {
                            NodeList values = property.getElementsByTagName("value");
                            if (values != null) {
                                accessId = values.item(0).getTextContent();
                            }
                        }
                        if (props.item(0).getTextContent().equals("fs.s3.awsSecretAccessKey")) {
                            NodeList values = property.getElementsByTagName("value");
                            if (values != null) {
                                privateKey = values.item(0).getTextContent();
                            }
                        }
                    }
                }
            }
            // Both keys must be present; a file with only one of them is rejected.
            if (accessId == null || privateKey == null) {
                throw new RuntimeException("Expected security keys does NOT exist in " + hadoopCoreSiteFile);
            }
            return new Credentials(accessId, privateKey);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse credentials file " + e.getMessage());
        }
    }

    public Credentials(String accessId, String privateKey) {
        this.accessId = accessId;
        this.privateKey = privateKey;
    }

    /**
     * Needed by Gson when it reads the JSON fallback.
     */
    public Credentials() {
    }
}
