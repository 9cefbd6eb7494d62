/*
 * Stand-in for Amazon EC2 behind the client builder of com.amazonaws:aws-java-sdk-ec2 (the tags of
 * a cloud server's instance, and its termination): no EC2 is reachable here, so build() returns one
 * client shared by the process that keeps the tags of each instance in memory, and records a
 * termination (this process is not stopped by it). Each change is appended to ec2.log in the
 * folder of the setting StandInFolder (see net.sysaza.standins.StandInRecord). Credentials are
 * accepted and not used.
 */
package com.amazonaws.services.ec2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.CreateTagsResult;
import com.amazonaws.services.ec2.model.DeleteTagsRequest;
import com.amazonaws.services.ec2.model.DeleteTagsResult;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.TagDescription;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;

import net.sysaza.standins.StandInRecord;

public final class AmazonEC2ClientBuilder {

    private static final AmazonEC2 CLIENT = new LocalEc2();

    public static AmazonEC2ClientBuilder standard() {
        return new AmazonEC2ClientBuilder();
    }

    public AmazonEC2ClientBuilder withCredentials(AWSCredentialsProvider credentials) {
        return this;
    }

    public AmazonEC2 build() {
        return CLIENT;
    }

    private static final class LocalEc2 extends AbstractAmazonEC2 {

        /** The tags (key to value) by instance id. */
        private final Map<String, Map<String, String>> tags = new ConcurrentHashMap<>();

        private Map<String, String> tags(String instance) {
            return tags.computeIfAbsent(instance, id -> new ConcurrentHashMap<>());
        }

        @Override
        public CreateTagsResult createTags(CreateTagsRequest request) {
            request.getResources().forEach(id -> request.getTags().forEach(tag -> tags(id).put(tag.getKey(), tag.getValue())));
            StandInRecord.append("ec2.log", "CreateTags " + request.getResources() + " " + request.getTags());
            return new CreateTagsResult();
        }

        /** Deletes the tags of the keys given whose value is the one given (any value when none is). */
        @Override
        public DeleteTagsResult deleteTags(DeleteTagsRequest request) {
            request.getResources().forEach(id -> request.getTags().forEach(tag -> tags(id).computeIfPresent(tag.getKey(),
                    (key, value) -> tag.getValue() == null || tag.getValue().equals(value) ? null : value)));
            StandInRecord.append("ec2.log", "DeleteTags " + request.getResources() + " " + request.getTags());
            return new DeleteTagsResult();
        }

        /** The tags of the instances that the filter resource-id names. */
        @Override
        public DescribeTagsResult describeTags(DescribeTagsRequest request) {
            // Only resource-id filters are read. A request without filters gets no tags here,
            // where EC2 returns all tags.
            return new DescribeTagsResult().withTags(request.getFilters().stream().filter(filter -> filter.getName().equals("resource-id"))
                    .map(Filter::getValues).flatMap(ids -> ids.stream()).flatMap(id -> tags(id).entrySet().stream()
                            .map(tag -> new TagDescription().withResourceId(id).withResourceType("instance")
                                    .withKey(tag.getKey()).withValue(tag.getValue())))
                    .collect(Collectors.toList()));
        }

        @Override
        public TerminateInstancesResult terminateInstances(TerminateInstancesRequest request) {
            StandInRecord.append("ec2.log", "TerminateInstances " + request.getInstanceIds());
            return new TerminateInstancesResult();
        }

        @Override
        public void shutdown() {
            // The one client of the process stays.
        }
    }
}
