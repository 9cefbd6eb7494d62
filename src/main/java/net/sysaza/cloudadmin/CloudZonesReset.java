/*
 * Writes the current time as a regeneration marker on each zone listed in a document's
 * znwServerZones list. The block flag picks ZoneGenBlockStamp, otherwise ZoneGenStamp is used;
 * CloudZones later parses these into its block and app stamps.
 */
package net.sysaza.cloudadmin;

import java.util.List;

import net.sysaza.dataaccess.NwUpdate;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class CloudZonesReset {

	private CloudZonesReset() {
	}

	public static void reset(final NwContext nwCtx, final Document doc, final boolean blockReset) throws NwException {
		final List<Document> zones = doc.getDocumentList("znwServerZones");
		if (zones == null) {
			return;
		}
		for (final Document entry : zones) {
			final String zone = entry.getString("Zone");
			// Entries without a zone name are skipped, and a missing list returns without any
			// update.
			if (StringUtils.isEmpty(zone)) {
				continue;
			}
			final Document newDoc = new Document();
			if (blockReset) {
				newDoc.put("ZoneGenBlockStamp", NwDateUtils.toISODateTimeNow());
			} else {
				newDoc.put("ZoneGenStamp", NwDateUtils.toISODateTimeNow());
			}

			// Each zone gets its own update filtered on the Zone field; if one update throws,
			// earlier zones keep their new stamp and later ones are left unchanged.
			final NwUpdate update = new NwUpdate(nwCtx, CloudZones.getTableName(), new QueryGenerator(nwCtx, new Document(CloudZones.ZONE_KEY, zone), null, null, 0, 1),
					newDoc);
			update.update();
		}
	}

}
