/*
 * Defines the service that queues generation batch jobs for applications and logic blocks and
 * reports their progress. getService builds an implementation reflectively from a fixed class
 * name, so this interface needs no compile-time link to it. An implementation registers itself in
 * a property context with setService. Code holding only that context then reports progress through
 * updateBatchProgressFromContext, which finds the service under CTX_KEY.
 */
package net.sysaza.generationhandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import net.sysaza.context.NwPropertyContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface GenerationBatchService {

	/**
	 * The property key under which setService stores the service, for example
	 * "_net.sysaza.generationhandler.GenerationBatchService".
	 */
	public static final String CTX_KEY =
			"_" + GenerationBatchService.class.getCanonicalName();
	
	/**
	 * @return service loaded from the implementation class, obtained without the context.
	 */
	static GenerationBatchService getService() {
		
		// Each call loads the class through the current thread's context class loader and creates
		// a new instance with its public no-argument constructor. Any reflective failure is
		// rethrown as IllegalStateException carrying the original cause.
		try {

			final String IMPL_CLASS_NAME = "net.sysaza.generation.batch.GenerationBatchServiceImpl";
			
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			@SuppressWarnings("unchecked")
			Class<? extends GenerationBatchService> clazz =
					(Class<? extends GenerationBatchService>)loader.loadClass(IMPL_CLASS_NAME);
			return clazz.getConstructor().newInstance();

		} catch (
				ClassNotFoundException | NoSuchMethodException | InstantiationException
				| IllegalAccessException | InvocationTargetException ex) {
			throw new IllegalStateException(
					"Class path not configured correctly: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Queues the generation batch job for the specified application.
	 */
	@NonNull String queueApplicationGenerationBatchJob(@NonNull NwContext context, @NonNull String applicationName, boolean includeGen)
			throws NwException;
	
	/**
	 * Queues the generation batch job for the specified application.
	 */
	@NonNull String queueApplicationGenerationBatchJob(@NonNull NwContext context, @NonNull String applicationName, boolean includeGen, boolean enableSequencing)
			throws NwException;
	
	/**
	 * Queues the generation batch job for the specified logicBlock.
	 */
	@NonNull String queueLogicBlockGenerationBatchJob(@NonNull NwContext context, @NonNull String logicBlockName)
			throws NwException;
	
	/**
	 * Queues the generation batch job for the specified logicBlock.
	 */
	@NonNull String queueLogicBlockGenerationBatchJob(@NonNull NwContext context, @NonNull String logicBlockName, boolean includeGen)
			throws NwException;

	String queueApplicationGenerationAllBatchJob(@NonNull NwContext context, String tenants, Collection<String> applicationType, boolean inclGen, String lifecycleType, Collection<String> secGroups) throws NwException;

	String queueApplicationGenerationAllBatchJob(@NonNull NwContext context, String tenants, Collection<String> applicationType, String applicationName, boolean inclGen, String lifecycleType, Collection<String> secGroups) throws NwException;

	String queueLogicBlockGenerationAllBatchJob(@NonNull NwContext context, String tenants, Collection<String> applicationType, String lifecycleType,
			Collection<String> secGroups) throws NwException;

	String queueLogicBlockGenerationAllBatchJob(@NonNull NwContext context, String tenants, Collection<String> applicationType, String applicationName,
			String lifecycleType, Collection<String> secGroups) throws NwException;
	
	void updateBatchProgress(@NonNull String progressMessage);

	/**
	 * Must be called on a context before updateBatchProgressFromContext can report anything
	 * through it.
	 */
	default void setService(@NonNull NwPropertyContext nwCtx) {
		nwCtx.setProperty(CTX_KEY, this);
	}
	
	static void updateBatchProgressFromContext(
			@NonNull NwPropertyContext nwCtx, @NonNull String progressMessage) {
		GenerationBatchService service =
				nwCtx.getProperty(GenerationBatchService.class, CTX_KEY);
		// With no service registered, the progress message is silently dropped, so callers need
		// not check whether progress reporting is set up.
		if (service != null) {
			service.updateBatchProgress(progressMessage);
		}
	}
	
}
