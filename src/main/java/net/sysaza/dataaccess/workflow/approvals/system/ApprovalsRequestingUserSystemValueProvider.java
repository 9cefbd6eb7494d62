/*
 * Supplies the approvals requesting-user system value, and only for the APPROVALS_REQUESTING_USER
 * key. The user is read from a WorkflowApprovalsSystemEngineContext, so callers must use the
 * three-argument getValue with that context.
 */
package net.sysaza.dataaccess.workflow.approvals.system;

import java.util.Collection;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemEngineContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ApprovalsRequestingUserSystemValueProvider implements SystemValueProvider<String> {

  @Override
  public Collection<SystemValueKey> getProvidedSystemValues() {
    return Set.of(SystemValueKey.APPROVALS_REQUESTING_USER);
  }

  @Override
  public String getValue(@NonNull final SystemValueKey systemValueKey, @NonNull final NwContext nwCtx) {
    // With no engine context there is nothing to read the user from, so this overload always
    // fails.
    throw new UnsupportedOperationException(
        "The Approvals Requesting User System Value can only be resolved when an Approvals System Engine Context is provided.");
  }

  @Override
  public String getValue(
      @NonNull final SystemValueKey systemValueKey,
      @NonNull final NwContext nwCtx,
      @Nullable final SystemEngineContext engineContext
  ) {
    if (engineContext == null) {
      // A null context goes to the two-argument overload, which throws
      // UnsupportedOperationException.
      return getValue(systemValueKey, nwCtx);
    }

    // Any non-null context is cast to the approvals context, so passing a different context type
    // throws ClassCastException.
    return ((WorkflowApprovalsSystemEngineContext) engineContext).getWorkflowTriggeringUser();
  }
}
