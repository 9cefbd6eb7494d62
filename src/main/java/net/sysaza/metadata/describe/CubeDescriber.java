/*
 * Cube describer: the description comes from CubeDescription, authorization from read access to
 * the "Cubes" BDM, and existence from whether the "Cubes" table has a row whose Cube equals the
 * key. Failures become NwMetadataRuntimeException.
 */
package net.sysaza.metadata.describe;

import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

class CubeDescriber extends MetadataDescriber {

    CubeDescriber(@NonNull final MetadataDescribeType type, @NonNull final String metadataUniqueKey, @NonNull final NwContext nwUserCtx) {
        super(type, metadataUniqueKey, nwUserCtx);
    }

    @Override
    MetadataDescription getDescriptionForType() {
        return CubeDescription.getDescriptionForType(this.nwCtx, this.metadataUniqueKey);
    }

    @Override
    public boolean isAuthorized() {
        try {
            // Processor built for the "Cubes" BDM, so the check is about read rights on cubes in
            // general, not on this key.
            final BdmProcessor bdm = BdmProcessor.createBdmProcessor(this.nwCtx, "Cubes");
            return this.nwCtx.getPermRole().hasAnyReadAccess(this.nwCtx, bdm);
        } catch (NwException ex) {
            throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNKNOWN_ERROR,
                    String.valueOf(this.type), this.metadataUniqueKey, this.nwCtx.getLifecycle());
        }
    }

    @Override
    public boolean objectExists() {
        try {
            final FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
            specBuilder.setTable("Cubes");
            // An $and holding a single condition, so it matches just the rows whose Cube equals
            // the key.
            specBuilder.setFilterCriteria(new Document("$and", List.of(new Document("Cube", this.metadataUniqueKey))));
            final FetchOperation fetch = NateService.getService().createFetchOperation(this.nwCtx, specBuilder.build());
            try (ResultSet resultSet = fetch.execute()) {
                // Only the presence of a first row is checked; the result set is closed
                // afterwards.
                return resultSet.hasNext();
            }
        } catch (NwException ex) {
            throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE,
                    this.metadataUniqueKey);
        }
    }
}
