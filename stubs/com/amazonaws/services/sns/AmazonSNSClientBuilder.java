/*
 * Stand-in for Amazon SNS text messages behind the client builder of com.amazonaws:aws-java-sdk-sns
 * (AmazonSNSClient.builder(); the zone's SMS servers other than Plivo ones): no SNS is reachable
 * here, so build() returns one client shared by the process whose publish to a phone number appends
 * the message id, "sns", the number and the text to sms.log in the folder of the setting
 * StandInFolder (see net.sysaza.standins.StandInRecord), where the user reads the code that was
 * sent. Credentials and region are accepted and not used.
 */
package com.amazonaws.services.sns;

import java.util.UUID;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;

import net.sysaza.standins.StandInRecord;

public final class AmazonSNSClientBuilder {

    private static final AmazonSNS CLIENT = new AbstractAmazonSNS() {
        @Override
        public PublishResult publish(PublishRequest request) {
            final String id = UUID.randomUUID().toString();
            // Topic and target ARNs are ignored; without a phone number, null is logged.
            StandInRecord.append("sms.log", id + " sns " + request.getPhoneNumber() + " " + request.getMessage());
            return new PublishResult().withMessageId(id);
        }
    };

    public static AmazonSNSClientBuilder standard() {
        return new AmazonSNSClientBuilder();
    }

    public AmazonSNSClientBuilder withCredentials(AWSCredentialsProvider credentials) {
        return this;
    }

    public AmazonSNSClientBuilder withRegion(String region) {
        return this;
    }

    public AmazonSNS build() {
        return CLIENT;
    }
}
