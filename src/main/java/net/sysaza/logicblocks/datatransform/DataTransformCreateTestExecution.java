/*
 * Creates or reuses an execution header for one test tenant and zone. It records a detail for the
 * requested transform and, when asked, for its dependency chain, commits, and then runs the plan
 * at once through DataTransformExecute. execute converts the input document to a test plan and
 * calls createTestExecution under the live record id, restoring the previous id afterwards.
 * addDetail recurses down the dependency chain so dependencies are recorded before the transforms
 * that need them.
 */
package net.sysaza.logicblocks.datatransform;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DataTransformCreateTestExecution extends LogicBlockBase {

        /**
         * Creates the test execution record and kicks off the run.
         *
         * @param testPlan the test execution plan
         */
        public void createTestExecution(@NonNull DataTransformTestExecutionPlan testPlan) throws NwException {

                // Tenant, zone, transform name and plan name must all be non-empty, or
                // MISSING_TEST_INPUT is raised.
                if (StringUtils.isAnyEmpty(testPlan.getTenantId(), testPlan.getZone(), testPlan.getDataTransformName(), testPlan.getName())) {
                        throw new DataTransformException(DataTransformException.ErrorCode.MISSING_TEST_INPUT);
                }

                CloudTenants cTenant = CloudTenants.createTenants(testPlan.getTenantId());

                // Runs only against a tenant flagged as a test tenant that has the requested zone;
                // anything else fails with INVALID_TENANT_ZONE.
                if (!cTenant.isTestTenant() || cTenant.getZoneMap().get(testPlan.getZone()) == null) {
                        throw new DataTransformException(DataTransformException.ErrorCode.INVALID_TENANT_ZONE);
                }

                // An existing header with the same name and release is reused; only a newly
                // created one is marked as a development test and given the release.
                DataTransformExecutionHeader header = DataTransformExecutionHeader.load(getNwContext(), testPlan.getName(), testPlan.getRelease());

                if (header == null) {
                        header = new DataTransformExecutionHeader(testPlan.getName());
                        header.setDevelopmentTest(true);
                        header.setRelease(testPlan.getRelease());
                }

                header.setLifecycle(testPlan.getLifecycle());
                header.setIncludeDependencies(testPlan.isIncludeDependencies());
                // Mark the header as processing before running the test
                header.resetStatus(DataTransformStatus.PROCESSING);
                header.save(getNwContext());

                // Add the detail for the requested transform, and its dependencies when included
                addDetail(testPlan.getTenantId(),
                        testPlan.getZone(),
                        testPlan.getDataTransformName(),
                        header,
                        0
                );

                // The saved header and details are committed before the plan is loaded and run
                // with the same context.
                getNwContext().commit();

                DataTransformExecute transformExecute = (DataTransformExecute) new LogicBlockBuilder(DataTransformExecute.class).setNwContext(getNwContext()).build();

                // loadPlan must run before executePlan on the same header.
                transformExecute.loadPlan(header);
                transformExecute.executePlan(header);
        }

        private void addDetail(
                @NonNull String tenant,
                String zone,
                String transformName,
                DataTransformExecutionHeader header,
                int depth
        ) throws NwException {
                // check for cycles in transform dependencies
                if (depth >= 15) {
                        // The root call has depth 0, so a chain of up to 15 transforms is accepted
                        // and the 16th raises. A cycle, such as A depending on B and B on A, keeps
                        // recursing until it reaches this limit.
                        throw new DataTransformException(DataTransformException.ErrorCode.EXCESSIVE_RECURSION_DEPTH);
                }

                DataTransform transform = DataTransform.loadViaName(
                        DataTransform.class,
                        getNwContext(),
                        transformName);

                // Recursing before this transform's detail is saved puts each dependency's detail
                // ahead of its dependent: for A depending on B depending on C, the saved order is
                // C, B, A.
                if (header.isIncludeDependencies() && !StringUtils.isEmpty(transform.getDependencyName())) {
                        addDetail(tenant,
                                zone,
                                transform.getDependencyName(),
                                header,
                                depth + 1);
                }

                DataTransformExecutionDetail detail = new DataTransformExecutionDetail(
                        header.getNwId(),
                        tenant,
                        zone,
                        transformName,
                        // if and only if both the transform and plan are flagged for bulk audit then bulk audit is on
                        transform.isBulkAuditEligible() && header.isBulkAudit()
                );
                detail.save(getNwContext());
        }

        /**
         * logicblock execute method
         *
         * @param logicBlockInput input
         * @return return outputs
         */
        @NonNull
        @Override
        public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
                Document doc = logicBlockInput.getInputRecordData();
                String nateId = getNwContext().getNateId();
                try {
                        // Records are written under the live id, and the finally block restores
                        // the caller's id even when createTestExecution throws.
                        getNwContext().setNateId(NateRecordType.LIVE_NATE_ID);
                        createTestExecution(NwDataUtils.documentToObject(DataTransformTestExecutionPlan.class, doc));
                } finally {
                        getNwContext().setNateId(nateId);
                }

                return new LogicBlockOutputDefault.Builder().setOutputRecordData(doc).build();
        }
}
