package net.sysaza.systemvalues.framework;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A System Value Provider acts as the logic component of a normal System Value to retrieve the value at runtime, or
 * override the stored default value (which can also be used by the implementation if necessary).
 * <p>
 * Providers must be registered by the implementing module using the Java SPI service loader as the file
 * {@code services/net.sysaza.systemvalues.framework.SystemValueProvider} inside the {@code META-INF} directory of
 * the module's classes within its JAR file. Its contents for each line contain the fully-qualified class name of the
 * implementation and, optionally, the comment character # and anything after that to the end of the line (indicating a
 * comment).
 * <p>
 * Each System Value Provider may be used to provide a list of System Values, as overriding their default values (if
 * present) with the logic implemented by the provider.
 */

public interface SystemValueProvider<T> {
	
	/**
	 * Every returned key must be claimed by no other provider, or loading the manager fails.
	 */
	public Collection<SystemValueKey> getProvidedSystemValues();

	/**
	 * The method to get the value of the System Value from that provider.
	 * 
	 * @param sysValKey The key of the System Value to retrieve.
	 * @param nwCtx The context which can be utilized during the execution of the retrieval logic.
	 * @return The value of the System Value.
	 * @throws NwException Any exceptions related to the execution of the retrieval logic.
	 */

	public T getValue(@NonNull SystemValueKey sysValKey, @NonNull NwContext nwCtx) throws NwException;
	
	/**
	 * @see #getValue(SystemValueKey, NwContext)
	 */

	public default T getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwCtx,
			@Nullable SystemEngineContext engineContext) throws NwException {
		return getValue(systemValueKey, nwCtx);
	}
}
