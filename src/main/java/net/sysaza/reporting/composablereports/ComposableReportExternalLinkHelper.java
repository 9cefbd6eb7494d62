package net.sysaza.reporting.composablereports;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Locale;

import net.sysaza.callouts.externaldocstore.ExternalDocumentStoreService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwComposableReportRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ComposableReportExternalLinkHelper {
    private ComposableReportExternalLinkHelper() {
        // prevent class instantiation
    }

    /**
     * Returns the body as a PDF stream, converting images to a PDF page first. Throws for links
     * that look like other file types, non 200 responses, a missing content type, or an
     * unsupported one.
     */
    public static InputStream downloadFromExternalLink(@NonNull NwContext nwContext, String link, String attachmentName) throws InterruptedException {
        // Check if link provided has some indication of not being a PDF or image (e.g. Google maps link)
        if (!isValidLink(link)) {
            throw new NwComposableReportRuntimeException(ComposableReportErrorCode.INVALID_EXTERNAL_LINK);
        }

        try {
            // try to access link by getting HTTP response
            ExternalDocumentStoreService externalDocStore = ExternalDocumentStoreService.getService();
            HttpResponse<InputStream> response = externalDocStore.fetchResponseFromExternalURL(nwContext, link);

            // check response ok
            if (response.statusCode() != 200) {
                throw new NwComposableReportRuntimeException(ComposableReportErrorCode.INVALID_RESPONSE_CODE_FROM_EXTERNAL_LINK, attachmentName, String.valueOf(response.statusCode()));
            }

            // check content type header is available
            if (!response.headers().map().containsKey("content-type") || response.headers().map().get("content-type").isEmpty()) {
                throw new NwComposableReportRuntimeException(ComposableReportErrorCode.MISSING_EXTERNAL_LINK_CONTENT_TYPE);
            }

            // check content-type header is a PDF or image type
            String contentType = response.headers().map().get("content-type").get(0);
            if (isImageType(contentType)) {
                return ImagePdfUtils.centerImageOnPDF(attachmentName, response.body());
            } else if (contentType.endsWith("pdf")) {
                return response.body();
            } else {
                throw new NwComposableReportRuntimeException(ComposableReportErrorCode.INVALID_EXTERNAL_LINK_CONTENT_TYPE, contentType);
            }
        } catch (IOException ex) {
            throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.ERROR_READING_EXTERNAL_LINK);
        }
    }

    /**
     * A short suffix after the last dot is treated as a file extension and must be a PDF or
     * supported image; a longer suffix or no dot at all lets the link through, leaving the content
     * type check to decide. For "a.com/x.docx" the suffix ".docx" has 5 characters and is
     * rejected.
     */
    private static boolean isValidLink(String link) {
        int extensionIndex = link.lastIndexOf('.');

        if (extensionIndex > -1) {
            String possibleExtension = link.substring(extensionIndex).toLowerCase(Locale.ROOT);

            // if a '.' is a part of the link, check to see if it has a valid file extension (at most 5 characters long, including the '.')
            if (possibleExtension.length() < 6) {
                return possibleExtension.equals(".pdf") || AttachmentResolver.getSupportedImageExtensions().contains(possibleExtension);
            }
        }

        return true;
    }

    /**
     * "image/png" gives ".png" and passes; "text/png" fails. A value without exactly one slash is
     * compared whole, so a type carrying parameters such as "image/png; charset=x" does not match.
     */
    private static boolean isImageType(String contentType) {
        // split content type by "/" (e.g. image/png) and check the first part is "image" and the type is a supported image extension
        String[] typeInfo = contentType.split("/");
        String imageType = typeInfo[0];

        if (typeInfo.length == 2) {
            if (typeInfo[0].equals("image")) {
                imageType = typeInfo[1];
            } else {
                return false;
            }
        }

        String imageExtension = "." + imageType;
        return AttachmentResolver.getSupportedImageExtensions().contains(imageExtension);
    }
}
