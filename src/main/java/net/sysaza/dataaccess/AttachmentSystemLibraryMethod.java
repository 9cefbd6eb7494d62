/*
 * Routes attachment maintenance requests from the system library to AttachmentManagement or to an
 * AWS crawl, based on the method type. The same instance advertises its four supported types
 * through getTypes and then handles each one in execute.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.exceptions.NwSysAttachmentExceptions;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AttachmentSystemLibraryMethod implements SystemLibraryMethod {
  @Override
  public Collection<MethodType> getTypes() {
    List<MethodType> types = new ArrayList<>(1);
    types.add(MethodType.ATTACHEMNT_CLEAN);
    types.add(MethodType.ATTACHMENT_FIND_ORPHANS);
    types.add(MethodType.ATTACHMENT_MULTI_ZONE_DELETE);
    types.add(MethodType.ATTACHMENT_AWS_CRAWL);
    return types;
  }

  @Override
  public Document execute(MethodType type, NwContext nwCtx, Document inDoc)
      throws NwException {
    if (type == MethodType.ATTACHMENT_FIND_ORPHANS) {
      AttachmentManagement.findOrphanedAttachments(nwCtx);
    } else if (type == MethodType.ATTACHEMNT_CLEAN) {
      // With no time criteria, every cross-reference marked DeleteMark is purged, however recently
      // it was marked.
      AttachmentManagement.cleanAttachments(nwCtx, false, null, false);
    } else if (type == MethodType.ATTACHMENT_MULTI_ZONE_DELETE) {
      // Multi-zone purges run only from the base tenant; any other tenant fails here before any
      // zone is touched.
      if (!StringUtils.equals(nwCtx.getTenant(), nwCtx.getBaseTenant())) {
        throw new NwSysAttachmentExceptions(NwSysAttachmentExceptions.ErrorCode.CANNOT_RUN_FROM_TENANT);
      }
      AttachmentManagement.multiZoneAttachmentDelete(inDoc);
    } else if (type == MethodType.ATTACHMENT_AWS_CRAWL) {
      // If DraftMode is absent, it is read as true.
      boolean draftMode = inDoc.getBoolean("DraftMode", true);
      AttachmentAwsCrawl crawl = new AttachmentAwsCrawl();
      crawl.crawlAWSForAttachmentDelete(draftMode);
    }

    // The input document is returned unchanged for every type.
    return inDoc;
  }
}
