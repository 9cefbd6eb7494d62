package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.utilities.exceptions.MessageCode;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Enumerates the four transaction kinds as message codes. Each constant's resource-bundle key is
 * its own name string, and its message type is the enum's simple class name.
 */
public enum DatabaseTransactionType implements MessageCode
{

   INSERT("INSERT"), UPDATE("UPDATE"), QUERY("QUERY"), DELETE("DELETE");

   private String value;

   DatabaseTransactionType(@NonNull String value)
   {
      this.value = value;
   }

   @Override
   public @NonNull String getResourceBundleKey()
   {
      return value;
   }

   @Override
   public @NonNull String getMessageType()
   {
      return getDeclaringClass().getSimpleName();
   }

}
