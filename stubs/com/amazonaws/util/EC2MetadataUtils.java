/*
 * Stand-in for the EC2 instance metadata service behind com.amazonaws:aws-java-sdk-core's
 * EC2MetadataUtils (a fixed link-local address on a cloud instance): this machine is no EC2
 * instance, so its instance id is "i-" and the hexadecimal hash of its host name, the same for
 * every server process on it. Only getInstanceId, which the server calls, is kept; the cloud
 * stand-ins (auto scaling and EC2) know this machine by that id.
 */
package com.amazonaws.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class EC2MetadataUtils {

    private EC2MetadataUtils() {
    }

    public static String getInstanceId() {
        try {
            return "i-" + Integer.toHexString(InetAddress.getLocalHost().getHostName().hashCode());
        } catch (UnknownHostException ex) {
            return "i-" + Integer.toHexString(InetAddress.getLoopbackAddress().getHostName().hashCode());
        }
    }
}
