/*
 * Defines the exception for runtime HD-structure failures, with a nested enum of error codes that
 * each carry a resource-bundle key and an optional log severity. Codes without their own severity
 * fall back to the class-wide INFO default, and the error type is taken from the enclosing class
 * name. Both constructors hand the code and arguments straight to NwSysException.
 */
package net.sysaza.dataaccess.logicblocks;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLBRunTimeHDStructureException extends NwSysException
{
	/**
	 * Severity applied to every code whose own severity is null.
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;
	
	public enum ErrorCode implements ErrorCodeBase 
	{
		/**
		 * The explicit null means DEFAULT also falls back to INFO, the same as the one-argument
		 * codes.
		 */
		DEFAULT("RTHDSE-00000", null),
		
		CONTEXT_NULL("RTHDSE-00001"),
		DETAIL_TABLE_SCHEMA_EMPTY("RTHDSE-00002"),
		NATE_RECORD_NULL("RTHDSE-00003"),
		HD_NATE_RECORD_NULL("RTHDSE-00004"),
		TEMP_HD_NULL("RTHDSE-00005"),
		SAVE_NEW_HD_NO_HEADER_PRESENT("RTHDSE-00006"),
		SAVE_TEMP_HD_NO_HEADER_PRESENT("RTHDSE-00007"),
		HDSTRUCTURE_HEADERDOC_NULL("RTHDSE-00008"),
		UNABLE_TO_FETCH_HEADER("RTHDSE-00009"),
		NO_HD_NATE_RECORD("RTHDSE-00010"),
		CANNOT_UPDATE_NONEXISTENT_DETAIL_RECORD("RTHDSE-00011"),
		CANNOT_INSERT_HEADER_TO_EXISTING_HD_STRUCT("RTHDSE-00012"),
		INVALID_HD_STRUCTURE_TYPE("RTHDSE-00013"), 
		FILTER_ON_HD_BUILT_OVER_TEMP_TABLES("RTHDSE-00014"),
		NON_DEFAULT_DISPOSITION_ON_TEMP_HD("RTHDSE-00015")
		;
		
		private String value;	
		private ErrorLogSeverity errorLogSeverity;
		
		ErrorCode(@NonNull String value)
		{
			this.value = value;
		}
		
		ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity)
		{
			this.value = value;
			this.errorLogSeverity = errorLogSeverity;
		}
		
		public @NonNull String getResourceBundleKey()
		{
			return this.value;
		}
		
		public @Nullable ErrorLogSeverity getErrorLogSeverity() 
		{
			// For example, CONTEXT_NULL is built without a severity, so this returns INFO.
			return (this.errorLogSeverity == null) ? NwSysLBRunTimeHDStructureException.errorLogSeverity : this.errorLogSeverity; 
		}

		@Override
		public @NonNull String getErrorType()
		{
			// The enum's declaring class is this exception, so every code yields
			// "nwsyslbruntimehdstructureexception".
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}
	
	
	public NwSysLBRunTimeHDStructureException(NwSysLBRunTimeHDStructureException.ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	
	/**
	 * Same as the other constructor, but also keeps the underlying cause.
	 */
	public NwSysLBRunTimeHDStructureException(@NonNull Throwable cause, NwSysLBRunTimeHDStructureException.ErrorCode errorCode, @Nullable String... args)
	{
		super(cause, errorCode, args);
	}
}
