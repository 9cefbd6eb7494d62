/*
 * Logic block that copies a branch lifecycle's design, stored as text in the WorkbenchDesign field
 * of its header, onto the merge request header as an HTML attachment. It loads the merge request
 * first, so a missing merge request fails before anything else. It then fetches the design and
 * uploads it only when it is non-empty, and returns the input record unchanged.
 */
package net.sysaza.dataaccess.objectlifecycle.workbench;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentDescriptor;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkbenchMergeRequestAttachDesign extends LogicBlockBase {
    private static final String WORKBENCH_DESIGN_ATTACHMENT_NAME = "Branch_Lifecycle_Design.html";

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document inDoc = logicBlockInput.getInputRecordData();
        NwContext nwCtx = this.getNwContext();

        String mergeRequestNwId = inDoc.getString("nwId");
        String branchLifecycleName = inDoc.getString("BranchLifecycle");
        // Besides failing early on a missing merge request, this supplies the merge request number
        // reported when the upload fails.
        Document mrRecord = WorkbenchMergeRequestPopulateFamilyModule.fetchMergeRequestRecord(nwCtx, mergeRequestNwId);
        String branchLifecycleDesign = fetchBranchLifecycleDesign(nwCtx, branchLifecycleName);
        // A null or empty design skips the upload without error.
        if (!StringUtils.isEmpty(branchLifecycleDesign)) {
            try {
                uploadAttachmentToMRRecord(nwCtx, mergeRequestNwId, branchLifecycleDesign);
            } catch (IOException e) {
                throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.FAILED_ATTACHMENT_UPLOAD,
                        mrRecord.getString("MergeRequestNumber"));
            }
        }

        return new LogicBlockOutputDefault.Builder().setOutputRecordData(inDoc).build();
    }

    /**
     * Takes the first header whose BranchLifecycle equals the given name and reads only
     * WorkbenchDesign; no matching header raises MISSING_WORKBENCH_RECORD.
     */
    private static String fetchBranchLifecycleDesign(NwContext nwContext, String branchLifecycleName) throws NwException {
        FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        specBuilder.setTable("WorkbenchLifecyclesHeader");
        specBuilder.setFilterCriteria(new Document("BranchLifecycle", branchLifecycleName));
        specBuilder.setFields(List.of("WorkbenchDesign"));

        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, specBuilder.build());

        try (ResultSet resultSet = fetchOp.execute()) {
            if (resultSet.hasNext()) {
                NateRecord result = resultSet.next();
                return result.getDataDocument().getString("WorkbenchDesign");
            } else {
                throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.MISSING_WORKBENCH_RECORD,
                        branchLifecycleName);
            }
        }
    }

    /**
     * The declared file size and the streamed content both come from getBytes() with the platform
     * default charset, so they agree. The attachment is owned by the merge request header record
     * and tagged with the context language.
     */
    private static void uploadAttachmentToMRRecord(NwContext nwCtx, String mergeRequestRecordNwId,
                                                    String branchLifecycleDesign) throws IOException, NwSysContextException {
        AttachmentDescriptor toUpload = new AttachmentCrossReference.Builder()
                .setAttachmentName(WORKBENCH_DESIGN_ATTACHMENT_NAME)
                .setOwningTable("WorkbenchMergeRequestHeader")
                .setOwningId(mergeRequestRecordNwId)
                .setFileSize(branchLifecycleDesign.getBytes().length)
                .setLanguageTag(nwCtx.getLanguageTag())
                .build();
        // The stream is closed by try-with-resources once the upload returns or fails.
        try (InputStream in = new ByteArrayInputStream(branchLifecycleDesign.getBytes())) {
            AttachmentService.getNateService().uploadAttachment(nwCtx, toUpload, in);
        }
    }

}
