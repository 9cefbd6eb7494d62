package net.sysaza.utilities.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.AmazonAutoScalingClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.util.EC2MetadataUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The AWS clients (auto scaling and EC2) of the instance this server runs on, in the instance's
 * region, under the server's credentials. Close it when done.
 */
public final class AwsClient implements AutoCloseable {

    private final AmazonAutoScaling autoScaling;
    private final AmazonEC2 ec2;
    private String instanceId;

    AwsClient(@NonNull String authKey, @NonNull String authSecret) {
        final AWSStaticCredentialsProvider credentials =
                new AWSStaticCredentialsProvider(new BasicAWSCredentials(authKey, authSecret));
        // No region is set on either builder, so the SDK's default region lookup decides where
        // requests go.
        this.autoScaling = AmazonAutoScalingClientBuilder.standard().withCredentials(credentials).build();
        this.ec2 = AmazonEC2ClientBuilder.standard().withCredentials(credentials).build();
    }

    AmazonAutoScaling getAutoScaling() {
        return autoScaling;
    }

    AmazonEC2 getEc2() {
        return ec2;
    }

    /**
     * @return the id of this instance, read from the instance metadata
     */
    synchronized String getInstanceId() {
        // The id is read from the metadata once and cached. Synchronized, so concurrent callers
        // share one read. A null result is not cached and is read again on the next call.
        if (instanceId == null) {
            instanceId = EC2MetadataUtils.getInstanceId();
        }
        return instanceId;
    }

    @Override
    public void close() {
        // Shuts down both clients. The getters hand out unusable clients after close.
        autoScaling.shutdown();
        ec2.shutdown();
    }
}
