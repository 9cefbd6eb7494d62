/*
 * Unchecked exception carrying only a message; its package-private constructor limits creation to
 * this package.
 */
package net.sysaza.globalization;

public class AppLanguageRuntimeException extends RuntimeException{
    AppLanguageRuntimeException(String message){
        super(message);
    }
}
