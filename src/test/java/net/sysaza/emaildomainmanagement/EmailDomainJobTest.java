/*
 * Calls the email domain syslib endpoints in the order a tenant would: create the domain record,
 * generate DNS records, verify, send a test mail, have deletion refused, unregister, then delete.
 * A second test updates a user with a password reset. It then finds that user's mail among the
 * files written for sent mail and checks the temporary password against the stored hash.
 */
package net.sysaza.emaildomainmanagement;

import static net.sysaza.server.TestServer.error;
import static net.sysaza.server.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.PasswordHash;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mail through the zone's mail server (Amazon SES; its stand-in keeps each message sent as a file):
 * the tenant's email domain registered with its DNS records, verified, kept while verified and
 * unregistered; and the password reset mail of a user's update, with its new temporary password.
 */
class EmailDomainJobTest {

    /**
     * Base-36 nanosecond suffix that gives each run its own user name.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Order matters: the delete check fails while the domain is verified and passes only once it
     * has been unregistered.
     */
    @Test
    void theTenantsDomainIsRegisteredVerifiedAndUnregistered() throws Exception {
        final Document record = post("data/EmailDomainManagement", new Document("CustomerDomain", "localhost")
                .append("IsPrimaryCustomerDomain", true).append("VerificationEmailAddress", "ann@localhost"));
        post("syslib/sendtestemailfordomain", record); // unregistered: its status is looked up and kept
        final Document registered = post("syslib/genEmailDnsRecords", record);
        // The TXT value is the verification token in double quotes, and three DKIM CNAME records
        // are returned.
        assertEquals(List.of("Verified", "\"" + registered.getString("DomainVerificationTxtRecord") + "\"", 3),
                List.of(registered.getString("DomainVerificationStatus"), registered.getString("TXTRecordValueData"),
                        registered.getList("EasyDkimCnameRecordSubtable", Document.class).size()));
        // Reads the record back through the data API to show that the generated token was saved.
        final Document stored = TestServer.call(200, "GET", "data/EmailDomainManagement/" + record.getString("nwId"), null)
                .get("Data", Document.class);
        assertEquals(registered.getString("DomainVerificationTxtRecord"), stored.getString("DomainVerificationTxtRecord"));
        assertEquals("Verified", post("syslib/verifydomain", stored).getString("DomainVerificationStatus"));
        post("syslib/sendtestemailfordomain", stored); // sent from the verified domain
        // The error helper pulls the error code out of the 400 answer.
        assertEquals("CANNOT_DELETE_EMAIL_DOMAIN_MGMT_RECORD",
                error(TestServer.call(400, "POST", "syslib/validatedomainverificationstatus", stored.toJson())));

        final Document unregistered = post("syslib/unregisterdomain", stored);
        assertEquals("Unverified - Unregistered", unregistered.getString("DomainVerificationStatus"));
        post("syslib/validatedomainverificationstatus", unregistered);
        TestServer.call(200, "DELETE", "data/EmailDomainManagement/" + record.getString("nwId"), null);
        // After the delete, the same record with another domain is refused for this tenant.
        assertEquals("INVALID_DOMAIN_FOR_TENANT", error(TestServer.call(400, "POST", "syslib/genEmailDnsRecords",
                new Document(stored).append("CustomerDomain", "example.com").toJson())));
    }

    @Test
    void aPasswordResetMailsTheNewTemporaryPassword() throws Exception {
        final String user = "domainmail" + RUN;
        final Document inserted = post("syslib/znwusersinsert", new Document("UserName", user).append("EmailAddress", user + "@localhost")
                .append("DefaultZone", "local").append("DefaultLifecycle", "base"));
        // The record as read, less its password (which an update may not set).
        inserted.remove("Password");
        // The update sets a reset flag along with activation and a role. The reset is what
        // produces the mail read below.
        post("syslib/znwusersupdate", new Document(inserted).append("Active", true).append("PasswordReset", true)
                .append("AssignedRoles", List.of(new Document("Role", "Administrator"))));
        // Stays empty when no file is addressed to the user, so the subject assertion fails and
        // prints it. When several files match, the last one read wins.
        String mail = "";
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of("target/stand-ins/ses"))) {
            for (Path file : files) {
                final String text = Files.readString(file);
                mail = text.contains("To: " + user + "@localhost") ? text : mail;
            }
        }
        assertTrue(mail.contains("Subject: Nextworld Password Reset"), mail);
        // Takes the first whitespace-delimited word after the label. If the label is missing,
        // substringAfter returns "" and the password is empty.
        final String password = StringUtils.substringAfter(mail, "Temporary password: ").split("\\s")[0];
        // Checks the mailed plain password against the hash stored for that user name.
        assertTrue(PasswordHash.check(password, TestData.sql("SELECT nwData->>'Password' FROM cloudauth.znwusers"
                + " WHERE nwData->>'UserName' = ?", user)), "the mail holds the password the user now has");
    }
}
