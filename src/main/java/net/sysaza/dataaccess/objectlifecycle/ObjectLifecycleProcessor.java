/*
 * Dispatches the twelve object lifecycle method types. execute rejects a null context or document,
 * resolves the schema, builds the matching ObjectLifecycle handler with ObjectLifecycle.get and
 * runs it. It returns the same document object it was given.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ObjectLifecycleProcessor implements SystemLibraryMethod {

  /**
   * These are the method types reported by getTypes; each of them is routed to
   * ObjectLifecycle.get.
   */
  private final static List<MethodType> METHOD_TYPES = List.of(MethodType.OBJECT_LIFECYCLE_BRANCH,
      MethodType.OBJECT_LIFECYCLE_CHECKOUT, MethodType.OBJECT_LIFECYCLE_CHECKIN,
      MethodType.OBJECT_LIFECYCLE_COPY, MethodType.OBJECT_LIFECYCLE_CREATE,
      MethodType.OBJECT_LIFECYCLE_CUSTOMIZE, MethodType.OBJECT_LIFECYCLE_DELETE,
      MethodType.OBJECT_LIFECYCLE_LOCK, MethodType.OBJECT_LIFECYCLE_MERGE,
      MethodType.OBJECT_LIFECYCLE_UNLOCK, MethodType.OBJECT_LIFECYCLE_UPDATE,
      MethodType.OBJECT_LIFECYCLE_UPDATESTATUS);

  @Override
  public Collection<MethodType> getTypes() {
    return METHOD_TYPES;
  }

  @Override
  public Document execute(MethodType methodType, NwContext nwCtx, Document object)
      throws NwException {
    // Both null checks log the exception before throwing it, before any handler is built.
    if (nwCtx == null) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.NULL_CONTEXT).writeToLog();
    }
    if (object == null) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NULL_DOC)
          .writeToLog();
    }
    // An explicit trigger schema name takes priority; if it is empty or missing, the schema is
    // derived from the document itself.
    String schema = object.getString("nwTriggerSchemaName");
    if (StringUtils.isEmpty(schema)) {
      schema = OMMap.getSchema(object);
    }

    ObjectLifecycle objectLifecycle = ObjectLifecycle.get(methodType, nwCtx, schema, object);
    objectLifecycle.execute();
    return object;
  }

  /**
   * A static shortcut that runs a single request on a new processor. The class keeps no instance
   * state, so one instance per call is enough.
   */
  public static void processRequests(NwContext nwCtx, MethodType type, Document object)
      throws NwException {
    ObjectLifecycleProcessor objectLifecycleProcessor = new ObjectLifecycleProcessor();
    objectLifecycleProcessor.execute(type, nwCtx, object);
  }

}
