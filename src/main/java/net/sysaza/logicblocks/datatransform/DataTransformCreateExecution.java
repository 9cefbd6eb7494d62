/*
 * Turns an execution plan record into a stored execution header plus one detail record for each
 * tenant-zone pair and transform name. execute converts the input document to a plan and runs
 * createExecution under the live record id, restoring the caller's id afterwards. createExecution
 * validates the plan, resolves tenant-zone pairs through getTenantZonePairs and getTenants, saves
 * the header, then saves the details. It looks up each transform through a per-instance cache.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/* *
 *
 * LB to create a data transform execution plan
 *
 */

public class DataTransformCreateExecution extends LogicBlockBase {

        /**
         * Loaded transforms by name, kept across calls on this instance, so a name repeated over
         * many tenant-zone pairs is loaded once.
         */
        private Map<String, DataTransform> transformMap = new HashMap<>();

        /**
         * method to store execution plan to data service
         *
         * @param plan execution plan
         * @throws NwException general exception thrown
         */
        void createExecution(DataTransformExecutionPlan plan) throws NwException {

                // A plan needs a non-empty name and at least one transform name; if either is
                // missing, MISSING_EXECUTION_NAME is raised before anything is saved.
                if (StringUtils.isEmpty(plan.getName())
                        || plan.getDataTransformNames() == null
                        || plan.getDataTransformNames().isEmpty()) {
                        throw new DataTransformException(DataTransformException.ErrorCode.MISSING_EXECUTION_NAME);
                }

                Set<Pair<String, String>> tenantZonePairs = getTenantZonePairs(plan.getZonesWithNoTenant());

                // Explicit tenant-zone pairs from the plan are merged into the derived ones, and
                // the set keeps a single copy of any pair found in both.
                tenantZonePairs.addAll(plan.getZonesWithTenant());

                // Fails with NO_MATCHING_TENANTS when neither source yields a pair, still before
                // the header is saved.
                if (tenantZonePairs.isEmpty()) {
                        throw new DataTransformException(DataTransformException.ErrorCode.NO_MATCHING_TENANTS);
                }

                //Build data transform execution header
                DataTransformExecutionHeader header = new DataTransformExecutionHeader(plan.getName());
                header.setRelease(plan.getRelease());
                header.setDraftMode(plan.getDraftMode());
                header.setBulkAudit(plan.isDisableAudit());
                header.setIncludeDependencies(plan.isIncludeDependencies());
                header.setLifecycle(getNwContext().getLifecycle());

                // The header must be saved first because its returned id links every detail record
                // to it.
                String headerId = header.save(getNwContext());

                //Build data transform execution Detail
                for (Pair<String, String> tenantZone : tenantZonePairs) {
                        for (String dataTransformName : plan.getDataTransformNames()) {
                                new DataTransformExecutionDetail(
                                        headerId,
                                        tenantZone.getLeft(),
                                        tenantZone.getRight(),
                                        dataTransformName,
                                        // if and only if both the transform and plan are flagged for bulk audit then bulk audit is on
                                        getTransform(dataTransformName).isBulkAuditEligible() && header.isBulkAudit()

                                ).save(getNwContext());
                        }
                }
        }


        /**
         * private method to figure out pairs of tenant and zones to process
         *
         * @return list a Pair of tenant and zone
         * @throws NwException exception thrown
         */
        private Set<Pair<String, String>> getTenantZonePairs(Set<String> zones) throws NwException {

                Set<Pair<String, String>> tenantZonePairList = new HashSet<>();

                // When the current tenant differs from the base tenant (ignoring case), only that
                // tenant is paired, with every requested zone and no check that it has the zone.
                // From the base tenant, each tenant from getTenants is paired only with those of
                // its own zones whose names were requested.
                if (!StringUtils.equalsIgnoreCase(getNwContext().getTenant(), getNwContext().getBaseTenant())) {

                        for (String zone : zones) {
                                tenantZonePairList.add(Pair.of(getNwContext().getTenant(), zone));
                        }
                } else {

                        List<String> tenants = getTenants();

                        for (String tenant : tenants) {

                                CloudTenants cTenant;
                                try {
                                        // A tenant that fails to load is logged at trace level and
                                        // skipped, so the remaining tenants are still processed.
                                        cTenant = CloudTenants.createTenants(tenant);
                                } catch (NwException ex) {
                                        NwServerLogger.trace(() -> String.format("Data Transform failed to load tenant record for tenantId %s", tenant), ex);
                                        continue;
                                }

                                // Test tenants are included only when running under the test
                                // configuration.
                                if (!cTenant.isTestTenant() || ConfigProperties.getIsTest()) {

                                        for (CloudZones zone : cTenant.getZoneMap().values()) {

                                                if (zones.contains(zone.getZoneName())) {
                                                        tenantZonePairList.add(Pair.of(tenant, zone.getZoneName()));
                                                }
                                        }
                                }
                        }
                }

                return tenantZonePairList;
        }

        /**
         * method to get the list of tenants to process
         *
         * @return the list of tenant to process
         * @throws NwException exception thrown
         */
        private static List<String> getTenants() throws NwException {
                // Under the test configuration, the _testTenant property narrows processing to
                // that one tenant. If it is absent, a warning is logged and all tenant ids are
                // used, as outside test.
                if (ConfigProperties.getIsTest()) {
                        String testTenant = ConfigProperties.getProperty(String.class, "_testTenant");
                        if (testTenant == null) {
                                NwServerLogger.warning("Data transform execution plan creation running as test but test tenant not specified");
                                return CloudTenants.getTenantIds();
                        } else {
                                return Collections.singletonList(testTenant);
                        }
                } else {
                        return CloudTenants.getTenantIds();
                }
        }

        /**
         * Get the NW data transform
         *
         * @param transformName data transform name
         */
        private DataTransform getTransform(String transformName) throws NwException {
                // Loads on a cache miss; a stored null also counts as a miss, so that name is
                // loaded again on the next call.
                if (transformMap.get(transformName) == null) {
                        transformMap.put(transformName,
                                DataTransform.loadViaName(DataTransform.class,
                                        getNwContext(),
                                        transformName)
                        );
                }
                return transformMap.get(transformName);
        }


        @NonNull
        @Override
        public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
                // The output record is the same input document, returned unchanged.
                Document doc = logicBlockInput.getInputRecordData();
                String nateId = getNwContext().getNateId();
                try {
                        // Plan records are written under the live id, and the finally block
                        // restores the caller's id even when createExecution throws.
                        getNwContext().setNateId(NateRecordType.LIVE_NATE_ID);
                        createExecution(NwDataUtils.documentToObject(DataTransformExecutionPlan.class, doc));
                } finally {
                        getNwContext().setNateId(nateId);
                }

                return new LogicBlockOutputDefault.Builder().setOutputRecordData(doc).build();
        }

}
