/*
 * Names the hit policies that decide which matching decision rules are returned.
 */
package net.sysaza.decisions;

@SuppressWarnings("javadoc")
public enum DecisionHitPolicy {
    FIRST,
    UNIQUE,
    COLLECT
}
