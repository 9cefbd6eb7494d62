package net.sysaza.logicblocks.lbcaller;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A {@link LogicBlockOutput} that can receive additional error messages and have security enforced
 * on it.
 */
abstract class MutableLogicBlockOutput implements LogicBlockOutput {
	/**
	 * Adds the given messages to this output's errors; the collection must not be null.
	 */
	protected abstract void addAllErrorMessages(@NonNull Collection<FormattedErrorMessage> chpList);

	/**
	 * Applies the rules of the given security group to this output and may throw if they cannot be
	 * applied.
	 */
	protected abstract void enforceSecurity(@NonNull NwContext nwContext, @NonNull String securityGroup)
			throws NwException;
}
