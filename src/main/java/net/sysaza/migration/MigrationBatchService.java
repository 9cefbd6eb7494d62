/*
 * Batch-job support for migrations, with the implementation loaded by class name at runtime and
 * found through a property on a context. getService creates the implementation reflectively,
 * setService stores an instance on a property context under CTX_KEY, and the static helpers fetch
 * it from there. When no service is stored, the helpers do nothing or return neutral values (empty
 * job id, null date, not terminated), so callers outside a batch job run unchanged.
 */
package net.sysaza.migration;

import java.lang.reflect.InvocationTargetException;
import java.time.ZonedDateTime;
import java.util.Collection;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.context.NwPropertyContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface MigrationBatchService {

	/**
	 * Property key made from an underscore plus the interface's canonical name.
	 */
	static final String CTX_KEY = "_" + MigrationBatchService.class.getCanonicalName();

	/**
	 * Builds a new instance on every call through the thread's context class loader and its public
	 * no-argument constructor; any reflective failure becomes an IllegalStateException.
	 */
	static MigrationBatchService getService() {
		try {
			final String IMPL_CLASS_NAME = "net.sysaza.migration.batch.MigrationBatchServiceImpl";
			final ClassLoader loader = Thread.currentThread().getContextClassLoader();
			@SuppressWarnings("unchecked")
			final Class<? extends MigrationBatchService> clazz = (Class<? extends MigrationBatchService>) loader
					.loadClass(IMPL_CLASS_NAME);
			return clazz.getConstructor().newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
				| InvocationTargetException ex) {
			throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
		}
	}

	@NonNull
	String queueMigrationBatchJob(@NonNull NwContext nwCtx, @NonNull String jobName, boolean forceRestart,
			Collection<String> ids, JCJobSubmissionParams params) throws NwException;

	void updateBatchProgress(@NonNull String progress);

	boolean checkJobContext();

	@NonNull
	String getJobId();

	@Nullable
	ZonedDateTime getCreatedDate();

	void updateBatchResults(@NonNull NwContext nwCtx, @NonNull String jobName, @NonNull Document results);

	/**
	 * Must be called on the context before the static helpers can find this service.
	 */
	default void setService(@NonNull NwPropertyContext nwCtx) {
		nwCtx.setProperty(MigrationBatchService.CTX_KEY, this);
	}

	static void updateBatchResultsFromContext(@NonNull NwContext nwCtx, @NonNull String jobName,
			@NonNull Document results) {
		final MigrationBatchService service = nwCtx.getProperty(MigrationBatchService.class,
				MigrationBatchService.CTX_KEY);
		if (service != null) {
			service.updateBatchResults(nwCtx, jobName, results);
		}
	}

	static void updateBatchProgressFromContext(@NonNull NwPropertyContext nwCtx, @NonNull String progress) {
		final MigrationBatchService service = nwCtx.getProperty(MigrationBatchService.class,
				MigrationBatchService.CTX_KEY);
		if (service != null) {
			service.updateBatchProgress(progress);
		}
	}

	/**
	 * Returns an empty string rather than null when no service is stored, keeping the non-null
	 * contract.
	 */
	static @NonNull String getJobId(@NonNull NwContext nwCtx) {

		final MigrationBatchService service = nwCtx.getProperty(MigrationBatchService.class,
				MigrationBatchService.CTX_KEY);
		if (service != null) {
			return service.getJobId();
		}
		return "";
	}

	static @Nullable ZonedDateTime getCreatedDate(@NonNull NwContext nwCtx) {

		final MigrationBatchService service = nwCtx.getProperty(MigrationBatchService.class,
				MigrationBatchService.CTX_KEY);
		if (service != null) {
			return service.getCreatedDate();
		}
		return null;
	}

	/**
	 * True only when a service is stored and its checkJobContext returns false.
	 */
	static boolean isBatchJobTerminated(@NonNull NwPropertyContext nwCtx) {
		final MigrationBatchService service = nwCtx.getProperty(MigrationBatchService.class,
				MigrationBatchService.CTX_KEY);
		if (service != null) {
			return !service.checkJobContext();
		}
		return false;
	}

}
