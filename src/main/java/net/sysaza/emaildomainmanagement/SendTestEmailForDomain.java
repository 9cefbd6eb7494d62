/*
 * Sends a test email to the address in the incoming document, after confirming that the caller
 * owns the domain the document names. The domain's current verification status picks the message.
 * A verified domain gets a message sent from, and replying to, no_reply at that domain. Any other
 * status gets a message saying verification is still pending, and that message goes out with the
 * builder's default sender. The input document is returned unchanged.
 */
package net.sysaza.emaildomainmanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Sends a test email for the customer's email domain.
 */
public class SendTestEmailForDomain implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        // Only one method type is registered for this class, so the list is sized for exactly one
        // entry.
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.SEND_TEST_EMAIL_FOR_DOMAIN);
        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        NwServerLogger.info(() -> "Domain management test email :: Beginning test email process..");
        // Ownership is checked before any field is read or any mail is built, so a failed check
        // sends nothing.
        EmailDomainManagementUtils.checkCustomerOwnsThisDomain(nwCtx, inDoc);
        NwServerLogger.info(() -> "Domain management test email :: Confirmed customer owns domain");
        String customerDomain = EmailDomainManagementUtils.getCustomerDomain(inDoc);
        String testEmail = EmailDomainManagementUtils.getVerificationEmailAddress(inDoc);
        NwServerLogger.info(() -> "Domain management test email :: customerDomain ["+customerDomain+"] and testEmail ["+testEmail+"]");

        // If there is no email specified, we need to throw an exception
        if ( StringUtils.isEmpty(testEmail) ) {
            // An empty or null address stops the process before the status lookup. The exception
            // is logged through writeToLog and then thrown, with the domain as its message
            // parameter.
            throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.NO_TEST_EMAIL_SPECIFIED, customerDomain).writeToLog();
        }
        String status = DomainVerificationStatus.getDomainVerificationStatus(nwCtx, customerDomain);
        NwServerLogger.info(() -> "Domain management test email :: Domain verification status = "+status);
        // The match ignores case, so a status that differs from the verified lookup value only in
        // letter case still takes the verified branch. A null status falls through to the else
        // branch.
        if ( StringUtils.equalsAnyIgnoreCase(status, DomainVerificationStatus.VERIFIED.getListLookupValue()) ) {
            String fromEmail = "no_reply@"+customerDomain;
            String replyToEmail = "no_reply@"+customerDomain;
            NwServerLogger.info(() -> "Domain management test email :: Sending email for verified domain to ["+testEmail+"] from ["+fromEmail+"]");
            new MailHandler.Builder(nwCtx, testEmail, "Verification Test Email from Examplesoft",
                    "Hello, if you have received this email in your inbox from an address from your new domain, you have successfully set up Email services with Examplesoft. " +
                            "Congratulations! The following domain is now registered: " + customerDomain)
                    .setFromEmail(fromEmail)
                    .setReplyToEmail(replyToEmail)
                    .build()
                    .sendEmail();
            NwServerLogger.info(() -> "Domain management test email :: Sent email for verified domain");
        }
        else {
            NwServerLogger.info(() -> "Domain management test email :: Sending email for unverified domain");
            // No sender or reply-to is set here, so whatever the builder uses by default applies.
            new MailHandler.Builder(nwCtx, testEmail, "Verification Test Email from Examplesoft",
                    "Hello, if you have received this email in your inbox from no_reply@examplesoft.example, then your domain has yet to be verified with Examplesoft. " +
                            "Please continue to finish the verification procedure for domain: " + customerDomain)
                    .build()
                    .sendEmail();
            NwServerLogger.info(() -> "Domain management test email :: Sent email for unverified domain");
        }
        return inDoc;
    }
}
